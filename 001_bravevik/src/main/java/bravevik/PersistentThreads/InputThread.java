package bravevik.PersistentThreads;

import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import bravevik.MouseHelper;

import org.lwjgl.input.Mouse;

public class InputThread implements Runnable
{
  // Singleton.
  
  private static InputThread instance;

  public static InputThread getInstance()
  {
    if(instance == null)
      instance = new InputThread();
    
    return instance;
  }

  // Fields.
  
  private Thread inputThread;
  /**
   * Used to flip LWJGL's bottom-up Mouse Y into top-down screen Y. With 600, a Mouse Y of 0
   * becomes 600.
   */
  private int screenHeight;
  private boolean isMouseLeftButtonDown;
  /**
   * Volatile so the write in Stop is seen by the loop on the input thread.
   */
  private volatile boolean isRunning;
  
  private Semaphore processInputSemaphore;
  private Semaphore stoppedSemaphore;

  // Public interface.
  
  public void Init(int screenHeight)
  {
    this.screenHeight = screenHeight;
        
    isMouseLeftButtonDown = false;
    isRunning = true;
    
    // Setup our semaphores.
    
    processInputSemaphore = new Semaphore(0);
    // Both start with no permits, so the thread blocks until the first PollInput and
    // WaitUntilStopped blocks until run ends.
    stoppedSemaphore = new Semaphore(0);
    
    // Create and Start the thread.
    
    inputThread = new Thread(this);
    inputThread.setName("MLI Input Thread");
    inputThread.setPriority(Thread.NORM_PRIORITY);
    inputThread.start();
  }
  
  /**
   * The permit check folds polls that arrive while the thread is busy into one pending pass
   * instead of queuing a pass per call.
   */
  public void PollInput()
  {
    // We release the thread by giving the processInputSemaphore a permit, if it has none,
    // so that the thread can begin processing input asynchronously.
    
    if(processInputSemaphore.availablePermits() == 0)
      processInputSemaphore.release();
  }
  
  public void Stop()
  {
    // Set before releasing, so the woken thread makes one last input pass and then leaves the
    // loop.
    isRunning = false;
    
    // Always release the processInputSemaphore, in case the thread is stuck waiting
    // for the permit, so that the thread always terminates.
    
    processInputSemaphore.release();
  }
  
  /**
   * Returns only after run has ended, so Init and Stop must have been called first, or this blocks
   * forever.
   */
  public void WaitUntilStopped()
  {
    // The input thread releases the stoppedSemaphore when it terminates, so we wait
    // for this permit (synchronously).
    
    try
    {
      stoppedSemaphore.acquire();
    }
    catch (InterruptedException ex)
    {
      Logger.getLogger(InputThread.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
  
  // Interface implementation (Runnable).
  
  @Override
  public void run()
  {
    while(isRunning)
    {
      // processInputSemaphore is released (synchronously) and then we begin 
      // processing the input (asynchronously).
      
      try
      {
        // On interrupt the error is logged and input is still processed for this pass.
        processInputSemaphore.acquire();
      }
      catch (InterruptedException ex)
      {
        Logger.getLogger(InputThread.class.getName()).log(Level.SEVERE, null, ex);
      }
      
      // Process the queue of input events.
      
      while(Mouse.next())
      {
        if(Mouse.getEventButton() == 0) //If the event's button is the left-mouse button.
        {
          isMouseLeftButtonDown = Mouse.getEventButtonState();
        }
      }
      
      // Update the Mouse Helper with the current input state.
      
      MouseHelper.Update(isMouseLeftButtonDown, Mouse.getX(), screenHeight-Mouse.getY());
    }
    
    // We signal that the thread has now terminated, by releasing the stoppedSemaphore.
    stoppedSemaphore.release();
  }
}

package bravevik.PersistentThreads;

import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import bravevik.CaseInformation.Case;
import bravevik.Confrontation;
import bravevik.Dialog;
import bravevik.Encounter;
import bravevik.EvidenceSelector;
import bravevik.Game;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.Button;
import bravevik.GameUi.ButtonArray;
import bravevik.GameUi.GameUiLoader;
import bravevik.GameUi.PartnerInformation;
import bravevik.GameUi.Tab;
import bravevik.Notification;
import bravevik.Settings;
import bravevik.Utils;

import org.telrara.jvirtualstream.VirtualFileSystem;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.Drawable;
import org.lwjgl.opengl.PixelFormat;
import org.newdawn.slick.BigImage;
import org.newdawn.slick.Color;
import org.newdawn.slick.Font;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.opengl.PNGImageData;
import org.newdawn.slick.opengl.renderer.Renderer;
import org.newdawn.slick.opengl.renderer.SGL;
import org.newdawn.slick.util.Log;

public class RenderThread implements Runnable
{
    private static SGL GL = Renderer.get();
    private static RenderThread instance = null;
    
    /**
     * Returns the singleton instance of the render thread, creating it if needed.
     */
    public static RenderThread getInstance()
    {
        // Created on the first call and reused afterwards.
        if (instance == null)
        {
            instance = new RenderThread();
        }
        
        return instance;
    }
    
    private static Drawable sharedContext;
    public static Drawable getSharedContext()
    {
        return GameContainer.getSharedContext();
    }
    
    private Thread renderThread;
    private Graphics defaultGraphics;
    private Graphics graphics;
    private Graphics offscreenGraphics;
    private Font defaultFont;
    private Game game;
    private int screenWidth;
    private int screenHeight;
    /**
     * These flags are read from other threads. doneLoadingImages is only cleared by Init, so after
     * the first load pass it stays true.
     */
    private volatile boolean isInitialized;
    private volatile boolean isRunning;
    private volatile boolean doneLoadingImages;
    private int recordedFps;
    private Queue<DrawableObject> renderQueue;
    private Queue<DrawableObject> loadingQueue;
    private Queue<DrawableObject> finalizedRenderQueue;
    private Queue<DrawableObject> finalizedLoadingQueue;
    private Queue<DrawableObject> inProgressRenderQueue;
    
    private final Object finalizedRenderQueueSyncObject = new Object();
    private final Object finalizedLoadingQueueSyncObject = new Object();
    
    /**
     * All start with zero permits. The frame loop waits on the first one before each frame. The
     * last two order the shutdown between the render thread and the caller.
     */
    private Semaphore finalizedRenderQueueSemaphore;
    private Semaphore finalizedRenderQueuePickedUpSemaphore;
    private Semaphore destroyWaitSemaphore;
    private Semaphore afterDestroyWaitSemaphore;
    
    
    /**
     * Instantiates a new instance of the render thread.
     */
    private RenderThread()
    {
        // The queues are created here rather than in Init, so commands can be queued before Init
        // and survive it.
        this.renderQueue = new LinkedList<DrawableObject>();
        this.loadingQueue = new LinkedList<DrawableObject>();
        this.isInitialized = false;
    }
            
    /**
     * Initializes the render thread and starts it.
     * 
     * @param game The game instance this thread should operate on.
     */
    public void Init(Game game, int screenWidth, int screenHeight)
    {
        // These fields are written before start(), so the new thread sees them. Every semaphore is
        // recreated with zero permits on each Init.
        this.game = game;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.isInitialized = false;
        this.isRunning = true;
        this.doneLoadingImages = false;
        
        this.finalizedRenderQueueSemaphore = new Semaphore(0);
        this.finalizedRenderQueuePickedUpSemaphore = new Semaphore(0);
        this.destroyWaitSemaphore = new Semaphore(0);
        this.afterDestroyWaitSemaphore = new Semaphore(0);
        
        this.renderThread = new Thread(this);
        this.renderThread.setName("MLI Render Thread");
        this.renderThread.setPriority(Thread.NORM_PRIORITY);
        this.renderThread.start();
    } 
    
    /**
     * A reference needs to be saved once initializing graphics from the parent 
     * container.
     * 
     * @param g The default graphics instance.
     */
    public void InitGraphics(Graphics g)
    {
        // run() overwrites both fields once the display exists, so this value only holds until
        // then.
        this.defaultGraphics = g;
        this.graphics = g;
    }
    
    /**
     * Indicates whether the render thread has been initialized.
     * 
     * @return True if the render thread is initialized, otherwise false.
     */
    public boolean IsReady()
    {
        return this.isInitialized;
    }
    
    /**
     * Indicates whether the render thread has been closed.
     * 
     * @return True if closed, otherwise false.
     */
    public boolean IsClosed()
    {
        return !this.isRunning;
    }
    
    /**
     * Indicates whether image loading has been completed since the GameUI load 
     * has been queued. 
     * 
     * @return True if image loading has been finished for the GameUI, otherwise
     *         false.
     */
    public boolean DoneLoadingImages()
    {
        return this.doneLoadingImages;
    }
    
    /**
     * Loads the user interface for the game.
     */
    public void LoadGameUi()
    {
        // Runs only after FinalizeImagesToLoad hands the loading queue over and that queue is
        // drawn.
        this.loadingQueue.add(new GameUiToLoad());
    }
    
    public void LoadImage(String textureId, String filePath)
    {
        this.loadingQueue.add(new DrawableImageForLoad(textureId, filePath));
    }
    
    public void LoadImage(Image image)
    {
        // The load happens by drawing the image once at the origin of the current target.
        this.loadingQueue.add(new DrawableImageToBeLoaded(image));
    }
    
    /**
     * Adds the specified image to the render queue with opaque white as mask.
     * 
     * @param image The image to render.
     * @param x The x position.
     * @param y The y position.
     */
    public void AddImageToRenderQueue(Image image, float x, float y)
    {
        // A white mask leaves the image colors unchanged.
        this.AddImageToRenderQueue(image, x, y, Color.white);
    }
    
    /**
     * Adds the specified image to the render queue. 
     * 
     * @param image The image to render.
     * @param x The x position.
     * @param y The y position.
     * @param color The color mask to use for rendering.
     */
    public void AddImageToRenderQueue(Image image, float x, float y, Color color)
    {
        this.renderQueue.add(new DrawableImage(image, x, y, color));
    }
    
    /**
     * Adds the specified image to the render queue with flipping applied.
     * 
     * @param image The image to render.
     * @param x The x position.
     * @param y The y position.
     * @param color The color mask to use for rendering.
     * @param flipHorizontally Indicates whether to flip horizontally.
     * @param flipVertically Indicates whether to flip vertically.
     */
    public void AddImageToRenderQueue(Image image, float x, float y, Color color, boolean flipHorizontally, boolean flipVertically)
    {
        this.renderQueue.add(new DrawableFlippedImage(image, x, y, color, flipHorizontally, flipVertically));
    }
    
    /**
     * Adds the specified image to the render queue with clipping and flipping 
     * applied.
     * 
     * @param image The image to render.
     * @param x The x position.
     * @param y The y position.
     * @param clipRectX The beginning x of the sub-image to render.
     * @param clipRectY The beginning y of the sub-image to render.
     * @param clipRectWidth The width of the sub-image to render.
     * @param clipRectHeight The height of the sub-image to render.
     * @param flipHorizontally Indicates whether to flip horizontally.
     * @param flipVertically Indicates whether to flip vertically.
     * @param scale The scale used when rendering the image.
     * @param color The color mask used when rendering the image.
     */
    public void AddImageToRenderQueue(Image image, float x, float y, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight, boolean flipHorizontally, boolean flipVertically, float scale, Color color)
    {
        this.renderQueue.add(new DrawableManipulatedImage(image, x, y, clipRectX, clipRectY, clipRectWidth, clipRectHeight, flipHorizontally, flipVertically, scale, color));
    }
    
    /**
     * Adds a string with white as mask to the render queue.
     * 
     * @param font The font to use when rendering the string.
     * @param x The x position.
     * @param y The y position.
     * @param s The string to render.
     */
    public void AddStringToRenderQueue(Font font, float x, float y, String s)
    {
        this.AddStringToRenderQueue(font, x, y, s, Color.white);
    }
    
    /**
     * Adds a string to the render queue with a custom color mask.
     * 
     * @param font The font to use when rendering the string.
     * @param x The x position.
     * @param y The y position.
     * @param s The string to render.
     * @param color The color mask to use when rendering the string.
     */
    public void AddStringToRenderQueue(Font font, float x, float y, String s, Color color)
    {
        this.renderQueue.add(new DrawableString(font, x, y, s, color));
    }
    
    /**
     * Adds a polygon to the render queue.
     * 
     * @param polygon The polygon to render.
     * @param color The color mask to use when rendering the polygon.
     */
    public void AddPolygonToRenderQueue(Polygon polygon, Color color)
    {
        this.renderQueue.add(new DrawablePolygon(polygon, color));
    }
    
    /**
     * Adds an action to the render queue that indicates the following render 
     * operations are to be done in the specified intermediate render target.
     * 
     * This can be done as many times per frame as needed.
     * 
     * @param intermediateRenderTarget The intermediate render target to redirect 
     *                                 rendering to the next time the thread 
     *                                 executes.
     */
    public void UseIntermediateRenderTarget(Graphics intermediateRenderTarget)
    {
        this.renderQueue.add(new UseIntermediateRenderTarget(intermediateRenderTarget));
    }
    
    /**
     * Adds an action to the render queue to indicate that all future render 
     * operations are to be redirected back to the default render target of 
     * the game window.
     */
    public void FinishUsingIntermediateRenderTarget()
    {
        this.renderQueue.add(new FinishUsingIntermediateRenderTarget());
    }
    
    /**
     * Indicates that drawing commands have been stored and rendering of the 
     * drawing commands should commence when the render thread is ready.
     */
    public void FinalizeRenderQueue()
    {
        synchronized(this.finalizedRenderQueueSyncObject)
        {
            // Hands the whole list over and gives the caller a fresh one, so the caller never
            // appends to a list that is being drawn. A finalized queue that has not been picked up
            // yet is replaced, and its commands are never drawn.
            this.finalizedRenderQueue = this.renderQueue;
            this.renderQueue = new LinkedList<DrawableObject>();
        }
        
        // Wakes the render loop, which runs only between Init and its end.
        if (this.isRunning)
        {
            this.finalizedRenderQueueSemaphore.release();
        }
    }
    
    /**
     * Indicates that all queued loading commands can be executed within the 
     * thread that creates resources.
     */
    public void FinalizeImagesToLoad()
    {   
        // Appended last so the clear runs after every queued load has drawn at the origin. In
        // DrawEverything the loading commands come before the frame's render commands, so the
        // clear also comes before them.
        this.loadingQueue.add(new ScreenClearAfterLoading());
        synchronized(this.finalizedLoadingQueueSyncObject)
        {
            this.finalizedLoadingQueue = this.loadingQueue;
            this.loadingQueue = new LinkedList<DrawableObject>();
        }
    }
    
    /**
     * Updates the number of frames drawn since this method was last called.
     * 
     * @param fps The number of frames rendered since the last call of this 
     *            method.
     */
    public void SetFps(int fps)
    {
        this.recordedFps = fps;
    }
    
    /**
     * Allows the render thread to destroy the display.
     */
    public void NotifyDestroyAllowed()
    {
        this.destroyWaitSemaphore.release();
    }
    
    /**
     * Waits for the render thread to finish clean-up.
     */
    public void WaitForDestroy()
    {
        // Wait for the display to be destroyed.
        try
        {
            this.afterDestroyWaitSemaphore.acquire();
        }
        catch (InterruptedException ex)
        {
            Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Draws a stack of all the frame drawing commands.
     */
    public void DrawEverything()
    {
        // Copy everything needed to draw a frame to an inprogress queue, under the locks that
        // FinalizeImagesToLoad and FinalizeRenderQueue hand their queues over with.
        synchronized(this.finalizedLoadingQueueSyncObject)
        {
        synchronized(this.finalizedRenderQueueSyncObject)
        {
            // Loading commands are copied ahead of render commands, so images load and the screen
            // is cleared before the frame is drawn. Both finalized queues are nulled so each batch
            // is drawn at most once.
            this.inProgressRenderQueue = new LinkedList<DrawableObject>();
            if (this.finalizedLoadingQueue != null)
            { 
                this.inProgressRenderQueue.addAll(this.finalizedLoadingQueue);
            }
            if (this.finalizedRenderQueue != null)
            {
                this.inProgressRenderQueue.addAll(this.finalizedRenderQueue);
            }
            
            this.finalizedLoadingQueue = null;
            this.finalizedRenderQueue = null;
        }
        }
        
        // Issue commands to render frame.
        if (this.inProgressRenderQueue != null)
        {
            boolean imageLoadingInProgress = false;
            for (DrawableObject drawableObject : this.inProgressRenderQueue)
            {
                // Runs on the calling thread, not inside the render loop, so that thread must have
                // a current GL context.
                drawableObject.Draw(this);
                
                // Only the two image load types count. A batch holding only GameUiToLoad leaves
                // doneLoadingImages unchanged.
                if (drawableObject instanceof DrawableImageToBeLoaded || drawableObject instanceof DrawableImageForLoad)
                {
                    imageLoadingInProgress = true;
                }
            }
            
            if (imageLoadingInProgress)
            {
                this.doneLoadingImages = true;
            }
        }
    }
    
    /**
     * Sets up OpenGL and sits idle until commanded to start rendering.
     */
    @Override
    public void run()
    {
        try
        {
            // Init OpenGl
            Display.setDisplayMode(new DisplayMode(this.screenWidth, this.screenHeight));
            Display.setFullscreen(false);
            Display.setTitle(game.getTitle());
            
            // Runs display creation with this class's own permissions, so it works even when
            // callers further up the stack lack them.
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    try
                    {
                        // Asks for 8 bits each of alpha, depth and stencil and no multisampling.
                        // The context is shared with the game container's, so textures created
                        // here can be used there.
                        Display.create(new PixelFormat(8, 8, 8, 0), RenderThread.getSharedContext());
                    }
                    catch (Exception e)
                    {
                        // Any partly created display is torn down before retrying with the default
                        // pixel format. A second failure is only logged, and the isCreated check
                        // below turns it into an exception.
                        Display.destroy();
                        try
                        {
                            Display.create(new PixelFormat(), RenderThread.getSharedContext());
                        }
                        catch (Exception e2)
                        {
                            Log.error(e2);
                        }
                    }

                    return null;
                }
            });

            if (!Display.isCreated())
            {
                throw new SlickException("Failed to initialise the LWJGL display");
            }

            GL.initDisplay(this.screenWidth, this.screenHeight);
            // Replaces whatever InitGraphics stored. The default target from here on is a
            // window-sized Graphics created on this thread.
            this.graphics = new Graphics(this.screenWidth, this.screenHeight);
            this.offscreenGraphics = new Graphics(2048, 2048);
            
            this.defaultGraphics = graphics;
            this.defaultFont = graphics.getFont();
            
            // Uses an orthographic projection of the window size, so draw coordinates map
            // one-to-one onto window pixels.
            GL.enterOrtho(screenWidth, screenHeight);
            
            // Load fonts.
            try
            {
                // Create general UI font.
                InputStream fontStream = VirtualFileSystem.getInstance().getInputStream("fonts/ArchitectsDaughter.ttf");
                java.awt.Font architectsDaughterFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontStream);
                fontStream.close();

                // The fonts are built after the GL context exists and before isInitialized is set.
                // This lets GameUiToLoad read them once IsReady is true. If a font file fails to
                // load, the error is only logged and those font fields stay unset.
                GameUiLoader.getInstance().dialogFont = Utils.getUnicodeFont(architectsDaughterFont, 18, true, false);
                GameUiLoader.getInstance().evidenceSelectorFont = Utils.getUnicodeFont(architectsDaughterFont, 9, true, false);
                GameUiLoader.getInstance().partnerInformationFont = Utils.getUnicodeFont(architectsDaughterFont, 7, true, false);

                // Create confrontation numbering and tab fonts.
                fontStream = VirtualFileSystem.getInstance().getInputStream("fonts/CelestiaMediumRedux1.5.ttf");
                java.awt.Font confrontationNumberingFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, fontStream);
                fontStream.close();
                GameUiLoader.getInstance().confrontationNumberingFont = Utils.getUnicodeFont(confrontationNumberingFont, 100, false, false);
                GameUiLoader.getInstance().tabFont = Utils.getUnicodeFont(confrontationNumberingFont, 16, false, false);
            }
            catch (FontFormatException ex)
            {
                Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (IOException ex)
            {
                Logger.getLogger(Game.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Set only after the display and fonts are set up, so IsReady means both attempts have
            // finished.
            this.isInitialized = true; // Render thread is initialized.
            
            // Perform render thread operations until the game exits.
            while (this.isRunning)
            {
                // Wait until next frame is ready to be drawn.
                try
                {
                    this.finalizedRenderQueueSemaphore.acquire();
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                // If the wait was interrupted, this may be null, and the frame is then skipped
                // with the previous picture left on screen.
                synchronized(this.finalizedRenderQueueSyncObject)
                {
                    this.inProgressRenderQueue = this.finalizedRenderQueue;
                    this.finalizedRenderQueue = null;
                }
                
                // Keeps at most one pickup permit, so several frames picked up with no one waiting
                // still leave a single permit.
                if (this.finalizedRenderQueuePickedUpSemaphore.availablePermits() == 0)
                {
                    this.finalizedRenderQueuePickedUpSemaphore.release();
                }
                
                // Render a frame.
                if (this.inProgressRenderQueue != null)
                {
                    boolean imageLoadingInProgress = false;

                    GL.glClear(SGL.GL_COLOR_BUFFER_BIT | SGL.GL_DEPTH_BUFFER_BIT);
                    GL.glLoadIdentity();

                    // Transform, font, line width and anti-aliasing can be changed by the previous
                    // frame's commands, so they are reset before each frame. Color is not reset
                    // here.
                    this.graphics.resetTransform();
                    this.graphics.resetFont();
                    this.graphics.resetLineWidth();
                    this.graphics.setAntiAlias(false);

                    // Paint all images that need to be loaded.
                    // Issue commands to render frame.
                    for (DrawableObject drawableObject : this.inProgressRenderQueue)
                    {
                        drawableObject.Draw(this);

                        if (drawableObject instanceof DrawableImageToBeLoaded || drawableObject instanceof DrawableImageForLoad)
                        {
                            imageLoadingInProgress = true;
                        }
                    }

                    // Update screen and handle the input.
                    this.graphics.resetTransform();

                    GL.flush();
                    Display.update();
                    
                    // Input is polled on the thread that owns the display, right after update has
                    // processed window messages.
                    InputThread.getInstance().PollInput();
                    
                    // The window closes only if the game agrees. The loop then ends after this
                    // frame, and the finally block runs.
                    if (Display.isCloseRequested() && this.game.closeRequested())
                    {
                        this.isRunning = false;
                    }
                    
                    if (imageLoadingInProgress)
                    {
                        this.doneLoadingImages = true;
                    }
                }
            }
        }
        catch (LWJGLException ex)
        {
            Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SlickException ex)
        {
            Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // Runs on both normal exit and failure, so IsClosed reports true even when the display
            // could not be created. Every permit is released so anything waiting on a frame pickup
            // can never block again.
            this.isRunning = false;
            this.finalizedRenderQueuePickedUpSemaphore.release(Integer.MAX_VALUE - this.finalizedRenderQueuePickedUpSemaphore.availablePermits());
            
            // Wait until destroying the display is allowed.
            try
            {
                // Shutdown order is fixed: the display is destroyed only after
                // NotifyDestroyAllowed, and only then is WaitForDestroy released. Calling
                // WaitForDestroy before NotifyDestroyAllowed from the same thread blocks forever.
                this.destroyWaitSemaphore.acquire();
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Release rest of the OpenGL/LWJGl resources.
            Display.destroy();
            
            // Signal completion of destroy process.
            this.afterDestroyWaitSemaphore.release();
        }
    }
    
    /**
     * One queued command. Draw runs on the thread that draws the queue, in queue order, against
     * the current render target.
     */
    private interface DrawableObject
    {
        public void Draw(RenderThread renderThread);
    }
    
    /**
     * Represents the user interface arrows and button images. This is a 
     * helper class for executing the image loading commands in the render 
     * thread that creates the images.
     */
    private class GameUiToLoad implements DrawableObject
    {
        /**
         * Instantiates a new instance of the game UI load command.
         */
        public GameUiToLoad()
        {}
        
        /**
         * Loads the game UI images and passes them to the UI classes, without
         * rendering them.
         * 
         * @param renderThread The render thread to issue the GL call.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            try
            {
                // Add game UI images to slick backend.
                Arrow.Initialize(new Image(VirtualFileSystem.getInstance().getInputStream("image/ArrowHorizontal.png"), "image/ArrowHorizontal.png", false),
                                 new Image(VirtualFileSystem.getInstance().getInputStream("image/ArrowVertical.png"), "image/ArrowVertical.png", false));

                // With getY() returning 600, the two values passed are 385 and 562.
                Tab.Initialize((int)Settings.DisplayBounds.getY() - 180 - 38 + 3, 
                               (int)Settings.DisplayBounds.getY() - 38, 
                               new Image(VirtualFileSystem.getInstance().getInputStream("image/Tab.png"), "image/Tab.png", false), 
                               new Image(VirtualFileSystem.getInstance().getInputStream("image/TabTop.png"), "image/TabTop.png", false), 
                               GameUiLoader.getInstance().tabFont);

                Button.Initialize(GameUiLoader.getInstance().dialogFont, 
                                  new Image(VirtualFileSystem.getInstance().getInputStream("image/CheckMark.png"), "image/CheckMark.png", false), 
                                  new Image(VirtualFileSystem.getInstance().getInputStream("image/Lock.png"), "image/Lock.png", false));

                ButtonArray.Initialize(3, 363, 954, 174, 30, 
                                       new Image(VirtualFileSystem.getInstance().getInputStream("image/EncounterPrompt.png"), "image/EncounterPrompt.png", false), 
                                       GameUiLoader.getInstance().tabFont, 
                                       GameUiLoader.getInstance().dialogFont);

                EvidenceSelector.Initialize(new Image(VirtualFileSystem.getInstance().getInputStream("image/EvidenceSelectorItem.png"), "image/EvidenceSelectorItem.png", false), 
                                            new Image(VirtualFileSystem.getInstance().getInputStream("image/EvidenceSelectorItemSelection.png"), "image/EvidenceSelectorItemSelection.png", false), 
                                            new Image(VirtualFileSystem.getInstance().getInputStream("image/EvidenceSelectorDescription.png"), "image/EvidenceSelectorDescription.png", false), 
                                            GameUiLoader.getInstance().evidenceSelectorFont);

                // Uses the same five layout values as ButtonArray above.
                Dialog.Initialize(3, 
                                  363, 
                                  954, 
                                  174, 
                                  30.0f, 
                                  GameUiLoader.getInstance().dialogFont);

                Notification.Initialize(3, 
                                        363, 
                                        954, 
                                        174, 
                                        30.0f, 
                                        GameUiLoader.getInstance().dialogFont);

                Confrontation.Initialize(new Image(VirtualFileSystem.getInstance().getInputStream("image/ConfrontationHealthCircle.png"), "image/ConfrontationHealthCircle.png", false),
                                         GameUiLoader.getInstance().confrontationNumberingFont);

                Encounter.Initialize(new Image(VirtualFileSystem.getInstance().getInputStream("image/DialogBackground.png"), "image/DialogBackground.png", false), 
                                     new Image(VirtualFileSystem.getInstance().getInputStream("image/EncounterDarkBackground.png"), "image/EncounterDarkBackground.png", false));

                PartnerInformation.Initialize(new Image(VirtualFileSystem.getInstance().getInputStream("image/PartnerInfoBackground.png"), "image/PartnerInfoBackground.png", false), 
                                              GameUiLoader.getInstance().tabFont, 
                                              GameUiLoader.getInstance().partnerInformationFont);
                
                // Set only after every UI image has been created. An exception partway through
                // leaves it false, and the remaining Initialize calls are skipped.
                GameUiLoader.getInstance().isUiLoaded = true;
            }
            catch (SlickException ex)
            {
                Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Loads a large image into the texture manager. The operations will be
     * performed in the render thread.
     */
    private class DrawableImageForLoad implements DrawableObject
    {
        private String textureId;
        private String filePath;
        
        /**
         * Instantiates a new instance of the drawable image.
         * 
         * @param textureId The texture id of the image.
         * @param filePath The file path of the image to load.
         */
        public DrawableImageForLoad(String textureId, String filePath)
        {
            this.textureId = textureId;
            this.filePath = filePath;
        }
        
        /**
         * Loads the image and draws each of its tiles once.
         * 
         * @param renderThread The render thread to issue the GL call.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            try
            {
                PNGImageData imageData = new PNGImageData();
                InputStream imageStream = VirtualFileSystem.getInstance().getInputStream(filePath);
                ByteBuffer byteBuffer = imageData.loadImage(imageStream);
                imageStream.close();
                BigImage bigImage = new BigImage(imageData, byteBuffer, Image.FILTER_LINEAR);
                // Registered only after decoding succeeds. An IOException leaves the texture id
                // unregistered.
                Case.getInstance().getSpriteManager().AddTexture(textureId, bigImage);

                for (int y = 0; y < bigImage.getVerticalImageCount(); y++)
                {
                    for (int x = 0; x < bigImage.getHorizontalImageCount(); x++)
                    {
                        // Each tile is drawn once at the origin. The sleep below adds about 10 ms
                        // per tile, so a 4 by 3 tile image adds at least 120 ms.
                        bigImage.getTile(x, y).draw(0, 0);

                        // Pause between tiles so that the image loads over time.
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        System.gc();
                    }
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Loads an image and renders it with no mask into the current render 
     * target.
     */
    private class DrawableImageToBeLoaded implements DrawableObject
    {
        private Image image;
        
        /**
         * Instantiates a new instance of the drawable image.
         * 
         * @param image The image to load into memory and render.
         */
        public DrawableImageToBeLoaded(Image image)
        {
            this.image = image;
        }
        
        /**
         * Loads the image and renders it with no mask into the current render
         * target.
         * 
         * @param renderThread The render thread to issue the GL call.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // Drawn at the origin with no mask. Each call adds about a 10 ms pause, and the pixels
            // are left for ScreenClearAfterLoading to wipe.
            renderThread.graphics.drawImage(image, 0, 0);
            
            // Pause so that images load over time.
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                Logger.getLogger(RenderThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Represents a call to clear the screen after loading a bunch of
     * images into memory and rendering them to a texture.
     */
    private class ScreenClearAfterLoading implements DrawableObject
    {
        /**
         * Instantiates a new instance of the force clear color command
         */
        public ScreenClearAfterLoading()
        {}
        
        /**
         * Instructs the render thread to clear the color buffer.
         * 
         * @param renderThread The render thread to issue the GL call.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // Clears only the color buffer, and the depth buffer is kept.
            GL.glClear(SGL.GL_COLOR_BUFFER_BIT);
        }
    }
    
    /**
     * Represents an image that needs to be rendered on the render thread of the 
     * game.
     */
    private class DrawableImage implements DrawableObject
    {
        private Image image;
        private float x;
        private float y;
        private Color color;
        
        /**
         * Instantiates a new instance of the drawable image.
         * 
         * @param image The image to render.
         * @param x The x position.
         * @param y The y position.
         * @param color The color mask to use when rendering the image.
         */
        public DrawableImage(Image image, float x, float y, Color color)
        {
            this.image = image;
            this.x = x;
            this.y = y;
            this.color = color;
        }
        
        /**
         * Renders the image to the current render target of the render thread.
         * 
         * @param renderThread The render thread that is currently rendering the
         *                     image.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            renderThread.graphics.drawImage(image, x, y, color);
        }
    }
    
    /**
     * Represents a flipped image that needs to be rendered on the render thread
     * of the game.
     */
    private class DrawableFlippedImage implements DrawableObject
    {
        private Image image;
        private float x;
        private float y;
        private Color color;
        private boolean flipHorizontally;
        private boolean flipVertically;
        
        /**
         * Instantiates a new instance of the drawable image.
         * 
         * @param image The image to render.
         * @param x The x position.
         * @param y The y position.
         * @param color The color mask to use when rendering the image.
         * @param flipHorizontally Indicates whether to flip horizontally.
         * @param flipVertically Indicates whether to flip vertically.
         */
        public DrawableFlippedImage(Image image, float x, float y, Color color, boolean flipHorizontally, boolean flipVertically)
        {
            this.image = image;
            this.x = x;
            this.y = y;
            this.color = color;
            this.flipHorizontally = flipHorizontally;
            this.flipVertically = flipVertically;
        }
        
        /**
         * Renders the image to the current render target of the render thread.
         * 
         * @param renderThread The render thread that is currently rendering the
         *                     image.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // A new flipped Image is made on every draw.
            renderThread.graphics.drawImage(image.getFlippedCopy(this.flipHorizontally, this.flipVertically), x, y, color);
        }
    }
    
    /**
     * Represents a clipped, flipped and scaled image that needs to be rendered
     * on the render thread of the game.
     */
    private class DrawableManipulatedImage implements DrawableObject
    {
        private Image image;
        private float x;
        private float y;
        private int clipRectX;
        private int clipRectY;
        private int clipRectWidth;
        private int clipRectHeight;
        private boolean flipHorizontally;
        private boolean flipVertically;
        private float scale;
        private Color color;
        
        /**
         * Instantiates a new instance of the drawable image.
         * 
         * @param image The image to render.
         * @param x The x position.
         * @param y The y position.
         * @param clipRectX The beginning x of the sub-image to render.
         * @param clipRectY The beginning y of the sub-image to render.
         * @param clipRectWidth The width of the sub-image to render.
         * @param clipRectHeight The height of the sub-image to render.
         * @param flipHorizontally Indicates whether to flip horizontally.
         * @param flipVertically Indicates whether to flip vertically.
         * @param scale The scale used when rendering the image.
         * @param color The color mask used when rendering the image.
         */
        public DrawableManipulatedImage(Image image, float x, float y, int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight, boolean flipHorizontally, boolean flipVertically, float scale, Color color)
        {
            this.image = image;
            this.x = x;
            this.y = y;
            this.clipRectX = clipRectX;
            this.clipRectY = clipRectY;
            this.clipRectWidth = clipRectWidth;
            this.clipRectHeight = clipRectHeight;
            this.flipHorizontally = flipHorizontally;
            this.flipVertically = flipVertically;
            this.scale = scale;
            this.color = color;
        }
        
        /**
         * Renders the manipulated image.
         * 
         * @param renderThread The render thread that is currently rendering the
         *                     image.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // The clip rectangle is in source pixels and is applied before flipping and scaling. A
            // 64 by 32 clip at scale 2 draws 128 by 64 pixels with its corner at x, y.
            this.image.getSubImage(this.clipRectX, this.clipRectY, this.clipRectWidth, this.clipRectHeight).getFlippedCopy(this.flipHorizontally, this.flipVertically).getScaledCopy(this.scale).draw(x, y, color);
        }
    }
    
    /**
     * Represents a string that needs to be rendered on the render thread of the 
     * game.
     */
    private class DrawableString implements DrawableObject
    {
        private Font font;
        private float x;
        private float y;
        private String s;
        private Color color;
        
        /**
         * Instantiates a new instance of the drawable string.
         * 
         * @param font The font to use when rendering the string.
         * @param x The x position.
         * @param y The y position.
         * @param s The string to render.
         * @param color The color mask to use when rendering the string.
         */
        public DrawableString(Font font, float x, float y, String s, Color color)
        {
            this.font = font;
            this.x = x;
            this.y = y;
            this.s = s;
            this.color = color;
        }
        
        /**
         * Renders the string to the current render target of the render thread.
         * 
         * @param renderThread The render thread that is currently rendering the
         *                     string.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // The font and color stay set on the target afterwards. The frame loop resets the font
            // but not the color.
            renderThread.graphics.setFont(font);
            renderThread.graphics.setColor(color);
            renderThread.graphics.drawString(s, x , y);
        }
    }
    
    /**
     * Represents a polygon that needs to be rendered on the render thread of 
     * the game.
     */
    private class DrawablePolygon implements DrawableObject
    {
        private Polygon polygon;
        private Color color;
        
        /**
         * Instantiates a new instance of the drawable polygon.
         * 
         * @param polygon The polygon to render.
         * @param color The color mask to use when rendering the polygon.
         */
        public DrawablePolygon(Polygon polygon, Color color)
        {
            this.polygon = polygon;
            this.color = color;
        }
        
        /**
         * Renders the polygon to the current render target of the render thread.
         * 
         * @param renderThread The render thread that is currently rendering the
         *                     polygon.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            renderThread.graphics.setColor(color);
            // Draws the outline only, not a filled shape.
            renderThread.graphics.draw(polygon);
        }
    }
    
    /**
     * Represents a command that specifies that all proceeding images should be 
     * rendered to a temporary intermediate render target so pixel operations
     * can be applied to them.
     */
    private class UseIntermediateRenderTarget implements DrawableObject
    {
        private Graphics intermediateRenderTarget;
        
        /**
         * Initializes a new instance of the command to use an intermediate 
         * render target
         * 
         * @param intermediateRenderTarget The render target to use for batching
         *                                 images.
         */
        public UseIntermediateRenderTarget(Graphics intermediateRenderTarget)
        {
            this.intermediateRenderTarget = intermediateRenderTarget;
        }
        
        /**
         * Clears the intermediate render target and makes it the current one.
         * 
         * @param renderThread The render thread whose render target is switched.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // Makes the intermediate target Slick's active graphics. It is cleared on every use,
            // so nothing drawn into it survives from an earlier use. A second Use before a Finish
            // simply replaces the target.
            Graphics.setCurrent(this.intermediateRenderTarget);
            this.intermediateRenderTarget.clear();
            renderThread.graphics = this.intermediateRenderTarget;
        }
    }
    
    /**
     * Represents a command that specifies that future images should be rendered
     * to the default render target.
     */
    private class FinishUsingIntermediateRenderTarget implements DrawableObject
    {
        /**
         * Initializes a new instance of the command to stop using an 
         * intermediate render target.
         */
        public FinishUsingIntermediateRenderTarget()
        {}
        
        /**
         * Switches the render thread back to its default render target.
         * 
         * @param renderThread The render thread whose render target is switched.
         */
        @Override 
        public void Draw(RenderThread renderThread)
        {
            // The frame loop never switches back to the default target by itself. Every
            // UseIntermediateRenderTarget needs this command later in the same queue, or later
            // frames keep drawing into the intermediate target.
            Graphics.setCurrent(renderThread.defaultGraphics);
            renderThread.graphics = renderThread.defaultGraphics;
        }
    }
}

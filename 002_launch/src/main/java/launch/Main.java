/*
 * Starts the game jar in a separate JVM after checking its surroundings: it confirms it is running
 * from a jar, looks for the "data" folder, and works out whether "java" or "javaw" can run a jar
 * by starting itself again with "-test" and checking the reply. The chosen command is kept in the
 * static WinJVM flag, which the Play button's listener reads later. That listener builds the
 * game's command line from the options window, starts the game inside "data", and can collect
 * everything the game prints. If that output contains an error keyword, it writes a timestamped
 * log file.
 */
package launch;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class Main
{
    /**
     * The version appears in the banner printed at startup, and the same banner heads any crash
     * log.
     */
    private static final int version = 2;
	private static final String mliLauncherVerString = "MLI Launcher Version "+Integer.toString(version);
	private static final String javaVerString = "Java Version: "+System.getProperty("java.version");
	private static final String lineSeparator = System.getProperty("line.separator");
	private static final String jarFileName = "My_Little_Investigations.jar";
	private static final String parentFolderName = "data";
	/**
	 * The probe only passes when the child's output is exactly this string, which is why self-test
	 * mode uses print and not println.
	 */
	private static final String testJVMString = "TestPassed";
	/**
	 * Set by the java/javaw probe in main and read by the Play listener to pick the game's
	 * executable.
	 */
	private static boolean WinJVM = false;
	/**
	 * Assigned in main before the window exists; the listener uses it as the game's working
	 * directory.
	 */
	private static File parentFolder;
	
	public static void main(String[] args) throws IOException
	{
		//if we're calling ourself to test the java version, halt immediately.
		if (args.length > 0)
		{
			// Self-test mode, used when the launcher starts itself below to prove that a command
			// can run a jar.
			if ("-test".equals(args[0]))
			{
				System.out.print(testJVMString);
				System.exit(0);
			}
		}
		
		//output launcher & java version
		System.out.println(mliLauncherVerString);
		System.out.println(javaVerString);
		
		//attempt to acquire location of launcher jar, with URL escapes such as "%20" decoded
		String workingJar = URI.create(Main.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
		
		//remove everything that isn't the filename
		if (workingJar.contains("/"))
			workingJar = workingJar.substring(workingJar.lastIndexOf("/")+1);

		//if the filename doesn't at least end in ".jar"
		if (workingJar.toLowerCase().endsWith(".jar") == false)
		{
			// Reached when the code source is not a jar; for example, a classes folder location
			// ends in "/", so nothing is left after the cut above.
			JOptionPane.showMessageDialog(null, "This launcher couldn't find or access itself.");
			System.exit(1);
		}
		
		//create a File pointer to the data folder
		parentFolder = new File(parentFolderName);
		
		// "data" is relative, so it is resolved against the current working directory, not against
		// the jar's location.
		if (parentFolder.isDirectory() == false)
		{
			File[] files = parentFolder.listFiles();
			boolean broken = true;

			// listFiles returns null for a path that is not a directory, so broken stays true and
			// this branch ends the launcher.
			if (files == null)
				broken = true;
			else
				if (files.length > 0)
					broken = false;

			if (broken)
			{
				JOptionPane.showMessageDialog(null, "Couldn't find the \"data\" folder.\n \nIf you tried to use the launcher from inside the .zip archive you downloaded, try extracting/copying/dragging\nall of the archive's contents somewhere else instead and try again from there.");
				System.exit(1);
			}
		}
		
		//see if we can run java
		Process ps = Runtime.getRuntime().exec(new String[]{"java", "-jar", workingJar, "-test"});
		// Stays empty if waitFor is interrupted, which then counts as a failed probe.
		String output = "";
		
		InputStream is;
		ByteArrayOutputStream outputBytes;
		
		try
		{
			// The output is read only after the child exits, taking bytes for as long as
			// available() reports more.
			ps.waitFor();
			is = ps.getInputStream();
			outputBytes = new ByteArrayOutputStream();
			
			while (is.available() > 0)
				outputBytes.write(is.read());
			
			output = new String(outputBytes.toByteArray());
		}
		catch (InterruptedException e) { }
		
		// Any extra text from the child JVM breaks the exact match and moves the probe on to
		// javaw.
		if (output.equals(testJVMString))
		{
			//java works
			WinJVM = false;
		}
		else
		{
			//try javaw
			ps = Runtime.getRuntime().exec(new String[]{"javaw", "-jar", workingJar, "-test"});
			
			try
			{
				ps.waitFor();
				is = ps.getInputStream();
				outputBytes = new ByteArrayOutputStream();
				
				while (is.available() > 0)
					outputBytes.write(is.read());
				
				output = new String(outputBytes.toByteArray());
			}
			catch (InterruptedException e) { }
			
			// Setting the flag here makes the game start with javaw as well.
			if (output.equals(testJVMString))
			{
				//javaw works
				WinJVM = true;
			}
			else
			{
				// Reached only when both the java and javaw probes failed.
				JOptionPane.showMessageDialog(null, "Java doesn't appear to be installed properly, or is very outdated.\nMy Little Investigations requires the Java Runtime Environment.\n \nYou can get it here for free:\nhttp://java.com/en/download/index.jsp");
				System.exit(1);
			}
		}
		
		try
		{
			final JFrame optionsFrame = new JFrame("Options");
			optionsFrame.setResizable(false);
			
			// The size is fixed at 200x235 by the minimum, maximum and preferred sizes together
			// with setResizable(false), so pack below keeps it.
			optionsFrame.setMinimumSize(new Dimension(200, 235));
			optionsFrame.setMaximumSize(new Dimension(200, 235));
			optionsFrame.setPreferredSize(new Dimension(200, 235));
			optionsFrame.setLocationRelativeTo(null);
			
			// Closing the window without pressing Play exits the JVM, and no game is started.
			optionsFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			JPanel optionsPane = new JPanel();
			optionsPane.setLayout(new FlowLayout());
			optionsPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			
			optionsPane.setMinimumSize(new Dimension(200, 235));
			optionsPane.setMaximumSize(new Dimension(200, 235));
			optionsPane.setPreferredSize(new Dimension(200, 235));
			
			final JButton playButton = new JButton("Play");
			playButton.setFont(playButton.getFont().deriveFont(20f));
			// A width of 180 is 200 minus the 10-pixel border on each side, so the button fills
			// its row and FlowLayout wraps the rest below it.
			playButton.setPreferredSize(new Dimension(200 - 10*2, 50));
			playButton.setAlignmentX(0.5f);
			playButton.setVisible(true);
			
			optionsPane.add(playButton);
			
			final JCheckBox checkBoxSharedContext = new JCheckBox("Disable Shared Contexts");
			checkBoxSharedContext.setVisible(true);
			optionsPane.add(checkBoxSharedContext);
			
			final JCheckBox checkBoxPBuffer = new JCheckBox("Disable PBuffers");
			checkBoxPBuffer.setVisible(true);
			optionsPane.add(checkBoxPBuffer);

			final JCheckBox checkBoxCrashLog = new JCheckBox("Log Crashes/Errors");
			// Logging is on by default; the box is added at the end, after the FPS radios, so it
			// appears last in the window.
			checkBoxCrashLog.setSelected(true);
			checkBoxCrashLog.setVisible(true);

			JLabel fpsLabel = new JLabel("Frames per second limit:");
			optionsPane.add(fpsLabel);
			
			// The group makes the three FPS choices exclusive, with 60 preselected.
			ButtonGroup group = new ButtonGroup();
			
			final JRadioButton radioThirtyFPS = new JRadioButton("30");
			group.add(radioThirtyFPS);
			optionsPane.add(radioThirtyFPS);
			
			final JRadioButton radioSixtyFPS = new JRadioButton("60");
			group.add(radioSixtyFPS);
			radioSixtyFPS.setSelected(true);
			optionsPane.add(radioSixtyFPS);
			
			final JRadioButton radioOneHundredTwentyFPS = new JRadioButton("120");
			group.add(radioOneHundredTwentyFPS);
			optionsPane.add(radioOneHundredTwentyFPS);
			
			optionsPane.add(checkBoxCrashLog);
			
			optionsFrame.getContentPane().add(optionsPane);
		
			//add click listener to play button
			playButton.addActionListener(new ActionListener()
			{
				// Runs on the event thread; with logging on, reading the game's output below
				// blocks this thread until the game exits.
				public void actionPerformed(ActionEvent e)
				{
					//hide the frame immediately
					optionsFrame.setVisible(false);
					
					try
					{
						//build the command line for the game
						ArrayList<String> args = new ArrayList<String>();
						// Gives "javaw" when the probe chose it, otherwise "java".
						args.add("java" + (WinJVM ? "w" : ""));
						args.add("-jar");
						args.add(jarFileName);
						
						if (checkBoxSharedContext.isSelected())
							args.add("-disablesharedcontext");
						
						if (checkBoxPBuffer.isSelected())
							args.add("-disablepbuffer");
						
						// 60 is the default and adds no flag. For example, 30 with both boxes
						// ticked gives: java -jar My_Little_Investigations.jar
						// -disablesharedcontext -disablepbuffer -fps30.
						if (radioThirtyFPS.isSelected())
							args.add("-fps30");
						else if (radioOneHundredTwentyFPS.isSelected())
							args.add("-fps120");
						
					  	//assumes jar is inside "data" subfolder; its standard error joins its standard output
					  	Process p = new ProcessBuilder(args).directory(parentFolder).redirectErrorStream(true).start();
						
						try
						{
							// Without logging, the launcher exits right after starting the game,
							// and the game keeps running on its own.
							if (checkBoxCrashLog.isSelected())
							{
								if (p == null)
								{
									JOptionPane.showMessageDialog(null, "Couldn't attach logger.");
									System.exit(1);
								}
								
								InputStream procInput = p.getInputStream();
								ByteArrayOutputStream procBytes = new ByteArrayOutputStream();

								if (procInput == null)
								{
									throw new Exception();
								}
								else
								{
									int i;

									// Reads until the game closes its standard output and error,
									// so this blocks for the whole play session.
									while ((i = procInput.read()) >= 0)
										procBytes.write(i);
								}
								
								// The version lines go first so that a saved log records the
								// launcher and Java versions.
								String logText = mliLauncherVerString+lineSeparator+javaVerString+lineSeparator+new String(procBytes.toByteArray());
								
								System.out.println("Output from MLI:");
								System.out.print(logText);
								
								if (logText.length() > 0)
								{
									String lowerLogText = logText.toLowerCase();
									
									// The scan ignores case, so any line containing, for example,
									// "Error" produces a log file.
									if (lowerLogText.contains("exception") || lowerLogText.contains("crash") || lowerLogText.contains("error"))
									{
										// The name uses the current time in milliseconds, and the
										// file is written to the current directory, not to "data".
										String logfile = "mli_"+Long.toString(System.currentTimeMillis())+".log";
										Writer writer = new BufferedWriter(new FileWriter(logfile));
										writer.write(logText);
										writer.close();
										
										JOptionPane.showMessageDialog(null, "A possible bug was detected during gameplay.\nIt has been logged to file \""+logfile+"\".\n \nIf you can, please email that log to Sample Studio here:\n \nbugreports@samplestudio.example\n \nWe might be able to find the problem with the log.");
									}
								}
							}

							// With logging on, this is reached after the game ends; without it,
							// right after the game starts.
							System.exit(0);
						}
						catch (Exception ex)
						{
							// Handles failures while reading the output or writing the log file,
							// including the exception thrown when the stream is missing.
							JOptionPane.showMessageDialog(null, "Couldn't log the output.");
							ex.printStackTrace();
							
							System.exit(1);
						}
					}
					catch (Exception ex)
					{
						// Reached when starting the process fails, for example when the executable
						// or the data directory cannot be found.
						JOptionPane.showMessageDialog(null, "Couldn't execute "+parentFolderName+"/"+jarFileName+".");
						ex.printStackTrace();
						
						System.exit(1);
					}
				}
			});

			// The icon is resolved next to Main.class; a missing resource makes ImageIcon fail,
			// which the handler below reports as a window failure.
			optionsFrame.setIconImage(new ImageIcon(Main.class.getResource("Logo32.png")).getImage());
			
			optionsFrame.pack();
			optionsFrame.setVisible(true);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(null, "Couldn't create window.");
			ex.printStackTrace();
			System.exit(1);
		}
	}
}

/*
 * Writes a jar archive entry by entry. The constructor opens the output file, the add methods and
 * createFolder append entries, and close finishes the archive. Every byte source ends in the
 * byte[] overload of addFileFromStream. Failures are printed to standard error instead of being
 * thrown, and once the stream is missing or closed, isValid is false and writes are skipped.
 */
package org.telrara.simplejar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class JarBuilder {
	/**
	 * Null when opening failed or after close; isValid reads only this field.
	 */
	private JarOutputStream jarFile = null;
	/**
	 * When true, entry and folder names are printed to standard output as they are added.
	 */
	private boolean verboseMode = false;
	
	// Construction
	public JarBuilder(String filename) {
		try {
			jarFile = new JarOutputStream (new FileOutputStream(filename));
		}
		catch(Exception ex) {
			// The exception is swallowed, so callers must check isValid to learn that the archive
			// was not opened.
			System.err.println("Couldn't open JarOutputStream: "+filename);
		}
	}
	
	public boolean isValid() {
		return jarFile != null? true : false;
	}
	
	public void setVerboseMode(boolean verboseMode) {
		this.verboseMode = verboseMode;
	}
	
	public void createFolder(String foldername) {
		if(!isValid()) return;
	    
	    // Zip marks directory entries by a trailing slash, so "assets" becomes the empty entry
	    // "assets/".
	    if(!foldername.endsWith("/"))
	    	foldername += "/";
	    
		try {
			jarFile.putNextEntry(new ZipEntry(foldername));
		    jarFile.closeEntry();
		}
		catch(IOException ex) {
			System.err.println("Couldn't create JarBuilder folder: " + foldername);
		}
    }
	
	public void addFileFromStream(byte[] input, String filename) {
		if(!isValid()) return;
		if(verboseMode) System.out.println("Compressing: "+ filename);
		try {
		    // The stream holds one current entry at a time, so each entry is opened, written and
		    // closed in turn.
		    jarFile.putNextEntry(new ZipEntry(filename));
		    jarFile.write(input);
		    jarFile.closeEntry();
		}
		catch(Exception ex) {
			System.err.println("Couldn't push file to jar: " + filename);
		}	    
	}
	
	public void addFileFromStream(Byte[] input, String filename) {
		byte[] bytes = new byte[input.length];
		for(int i = 0; i < input.length; i++) {
			bytes[i] = input[i];
		}
		addFileFromStream(bytes, filename);
	}
	
	public void addFileFromStream(InputStream inputStream, String filename) {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRead;

	    try {
		    // Reads until read returns -1, buffering the whole stream in memory before the entry
		    // is written.
		    while ((nRead = inputStream.read()) >= 0) {
		      buffer.write(nRead);
		    }
			addFileFromStream(buffer.toByteArray(), filename);
    	}
    	catch(IOException ex) {
    		System.err.println("Couldn't push streamed file to jar: " + filename);
    	}
	}
	
	public void addFileFromDisk(File fileHandler, String jarFilename) {
		try {
			if(fileHandler.isDirectory()) {
				File listOfFiles[] = fileHandler.listFiles();
				// Children are named by appending "/" and their own name, so "x.txt" in "res/sub"
				// becomes "res/sub/x.txt"; the directory itself gets no entry.
				if(!jarFilename.endsWith("/"))
					jarFilename += "/";
				
				if(listOfFiles != null){
					for(int i = 0; i < listOfFiles.length; i++) {
						addFileFromDisk(listOfFiles[i], jarFilename + listOfFiles[i].getName());
					}
				}
			}
			else
				try (FileInputStream fileInputStream = new FileInputStream(fileHandler)) {
					addFileFromStream(fileInputStream, jarFilename);
				}
		}
		catch(IOException ex) {
			System.err.println("Couldn't push disk file \"" + fileHandler.getName() + "\" to jar: " + jarFilename);
		}   
	}
	
	public void addFileFromDisk(String diskFilename, String jarFilename) {
		try (FileInputStream fileInputStream = new FileInputStream(diskFilename)) {
			addFileFromStream(fileInputStream, jarFilename);
		}
		catch(IOException ex) {
			System.err.println("Couldn't push disk file \"" + diskFilename + "\" to jar: " + jarFilename);
		}
	}
	
	public void addFolderFromDisk(String folderPath, String jarFolderName, boolean includeSubfolders) {
		if(!isValid()) return;
		
		if(folderPath.endsWith("/"))
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		
		File dir = new File(folderPath);
		if(!dir.isDirectory()) {
			System.err.println("Couldn't open directory in JarBuilder because it's not a directory: " + folderPath);
			return;
		}
		
		// Precompiles the folder path in the jar
		if(jarFolderName == null) jarFolderName = "";
		// A non-empty name becomes a prefix, so "res" plus file "a.png" gives entry "res/a.png"; a
		// null or empty name puts entries at the archive root.
		if(!jarFolderName.isEmpty()) jarFolderName += "/";
		
		if(verboseMode) System.out.println("Compressing folder from disk: "+ folderPath);
		
		// Pulls files from the folder
		File listOfFiles[] = dir.listFiles();
		if(listOfFiles != null) {
			for(int i = 0; i < listOfFiles.length; i++) {
				// Files are compressed regardless, subfolders are only compressed if the
				// includeSubfolders flag is set
				if(listOfFiles[i].isFile() || includeSubfolders)
					addFileFromDisk(listOfFiles[i], jarFolderName + listOfFiles[i].getName());
			}
		}
		if(verboseMode) System.out.println("Folder compressed successfully!");
	}
	
	public void close() {
		if(!isValid()) return;
		try {
			jarFile.close();
		}
		catch (IOException ex) {
			System.err.println("Couldn't close JarBuilder instance.");
		}
		// Clearing the field makes isValid false, so later add or close calls do nothing.
		jarFile = null;
	}
}

/*
 * Opens an existing jar and hands out streams for its named entries; close releases the file so
 * another can be opened.
 */
package org.telrara.simplejar;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class JarReader {
	private JarFile jarFile = null;
	
	public void openArchive(String filename) {
		// Closing first means a failed reopen leaves the reader invalid rather than on the old
		// archive.
		if(isValid())
			close();
		
		try {
			jarFile = new JarFile(filename);
		}
		catch(IOException ex) {
			System.err.println("Couldn't read jar: "+filename);
		}
	}
	
	public boolean isValid() {
		return jarFile != null? true : false;
	}
	
	/**
	 * Returns null when no archive is open, the entry is absent or its stream fails; the flag only
	 * silences the missing-entry message.
	 */
	public InputStream getInputStream(String filename, boolean suppressFileNotFoundErrors) {
		if(!isValid()) return null;
		
		ZipEntry entry = jarFile.getEntry(filename);
		if(entry == null) {
			if(!suppressFileNotFoundErrors)
				System.err.println("Couldn't find file in jar: " + filename);
			return null;
		}
		try {
			return jarFile.getInputStream(entry);
		}
		catch(IOException ex) {
			System.err.println("Couldn't open jar input stream: " + filename);
			return null;
		}
	}
	
	public InputStream getInputStream(String filename) {
		return getInputStream(filename, false);
	}
	
	public void close() {
		if(!isValid()) return;
		try {
			jarFile.close();
		}
		catch (IOException ex) {
			System.err.println("Couldn't close JarReader instance.");
		}
		jarFile = null;
	}
}

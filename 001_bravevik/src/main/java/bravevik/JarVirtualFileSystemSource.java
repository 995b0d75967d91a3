/*
 * Adapts a JarReader to the virtual file system's source interface. One instance is created on the
 * first getInstance call and reused afterwards, and opening, validity checks, stream reads and
 * closing all forward to its single reader.
 */
package bravevik;

import java.io.InputStream;

import org.telrara.jvirtualstream.VirtualFileSystemSource;
import org.telrara.simplejar.JarReader;

public class JarVirtualFileSystemSource implements VirtualFileSystemSource {

    private JarReader jarReader = new JarReader();
    private static JarVirtualFileSystemSource instance = null;

    public static JarVirtualFileSystemSource getInstance() {
        if (instance == null) {
            instance = new JarVirtualFileSystemSource();
        }
        return instance;
    }

    public void openArchive(String filename) {
        jarReader.openArchive(filename);
    }

    public boolean isValid() {
        return jarReader.isValid();
    }

    public InputStream getInputStream(String filename) {
        return jarReader.getInputStream(filename, true);
    }

    public void close() {
        jarReader.close();
    }
}

/*
 * Serves classpath resources under embed-data/, giving null when a resource is absent.
 */
package org.telrara.jvirtualstream;

import java.io.InputStream;

public class EmbeddedFileSystemSource implements VirtualFileSystemSource {
    @Override
    public InputStream getInputStream(String path) {
        return this.getClass().getClassLoader().getResourceAsStream("embed-data/" + path);
    }
}

/*
 * Supplies a stream for a path; VirtualFileSystem treats null as absent.
 */
package org.telrara.jvirtualstream;

import java.io.InputStream;

public interface VirtualFileSystemSource {
    InputStream getInputStream(String path);
}

/*
 * Keeps a shared registry of named stream sources and resolves a path by asking each one in turn,
 * returning the first stream that is not null. Every access to the map is guarded by hashLock, so
 * sources can be added or removed while lookups run.
 */
package org.telrara.jvirtualstream;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VirtualFileSystem {
    private static VirtualFileSystem instance = null;

    private final Object  hashLock = new Object();
    /**
     * HashMap iteration order is unspecified, so when several sources hold the same path,
     * registration order does not decide which one wins.
     */
    private HashMap<String, VirtualFileSystemSource> sources;
    
    
    public VirtualFileSystem() {
        sources = new HashMap();
    }
    
    /**
     * Created lazily; the public constructor also allows separate instances with their own
     * sources.
     */
    public static VirtualFileSystem getInstance() {
        if(instance == null) {
            instance = new VirtualFileSystem();
        }
        return instance;
    }

    public void addSource(String id, VirtualFileSystemSource vfs) {
        synchronized(hashLock) {
            // Registering an existing id replaces its source.
            sources.put(id, vfs);
        }
    }

    public void removeSource(String id) {
        synchronized(hashLock) {
            sources.remove(id);
        }
    }

    public InputStream getInputStream(String path) {
        InputStream inputStream;
        synchronized(hashLock) {
            for(Map.Entry<String, VirtualFileSystemSource> source : sources.entrySet()) {
                inputStream = source.getValue().getInputStream(path);
                if(inputStream != null) {
                    return inputStream;
                }
            }
        }

        // Reached when no source has the path, or when there are no sources.
        return null;
    }

    /**
     * The id must be registered.
     */
    public InputStream getInputStreamFromSource(String id, String path) {
        synchronized(hashLock) {
            return sources.get(id).getInputStream(path);
        }
    }
}

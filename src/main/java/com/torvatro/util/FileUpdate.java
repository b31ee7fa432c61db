package com.torvatro.util;

import java.io.File;

/**
 * Told by a FilePoller when the folder it watches has changed.
 */
public interface FileUpdate
{
    /**
     * Receives the watched folder, not the file that changed, and runs on the poller's thread.
     */
    public void fileUpdated(File file);
}

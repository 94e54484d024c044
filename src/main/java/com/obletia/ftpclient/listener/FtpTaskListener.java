package com.obletia.ftpclient.listener;

/**
 * Told the name of the file a download task fetched, or tried to fetch, so it can read the local copy.
 */
public interface FtpTaskListener {
    void updateMemoryFile(String file);
}

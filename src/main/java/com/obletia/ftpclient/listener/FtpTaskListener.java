package com.obletia.ftpclient.listener;

/**
 * Receives the registration result text to refresh the stored file.
 */
public interface FtpTaskListener {
    void updateMemoryFile(String regresult);
}

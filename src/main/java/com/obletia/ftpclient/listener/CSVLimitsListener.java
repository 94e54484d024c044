/*
 * Callback that receives a success flag together with the FtpSettings of the server whose limits
 * were parsed.
 */
package com.obletia.ftpclient.listener;

import com.obletia.ftpclient.objects.FtpSettings;

public interface CSVLimitsListener {
    void parsedLimits(boolean res, FtpSettings config);
}

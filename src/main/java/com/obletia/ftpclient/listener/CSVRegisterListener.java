/*
 * Callback that receives a success flag and the FtpSettings of the server whose sensor data was
 * parsed; AnaliticService acts only when the flag is true.
 */
package com.obletia.ftpclient.listener;

import com.obletia.ftpclient.objects.FtpSettings;

public interface CSVRegisterListener {
    void parsedSensorsData(boolean res, FtpSettings config);
}

/*
 * Holds one sensor reading as text fields (id, date, time, version, mode, channel) with a numeric
 * result.
 */
package com.obletia.ftpclient.objects;

public class SensorObject {
    String id;
    String date;
    String time;
    String version;
    double result;
    String mode;
    String canal;

    /**
     * The channel comes fifth, before result, which differs from the field order, so callers must
     * pass arguments in the signature's order.
     */
    public SensorObject(String id, String d, String t, String vers, String c,
                        double result, String mode) {
        this.id = id;
        date = d;
        time = t;
        version = vers;
        this.result = result;
        this.mode = mode;
        canal = c;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public double getResult() {
        return result;
    }

    public String getVersion() {
        return version;
    }

    public String getMode() {
        return mode;
    }

    public String getCanal() {
        return canal;
    }

}

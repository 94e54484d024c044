/*
 * Holds one sensor's configuration row: name, type, channel, conversion formula, four threshold
 * values, the latest value with its time, and the server key it belongs to. One constructor takes
 * the numeric fields as text and converts them with parseInt and parseDouble, storing -1 for
 * anything that fails to parse; the other takes them already numeric. AnaliticService matches
 * ftpAddress against "address-user", evaluates the formula for type "C" and compares the result
 * with the thresholds.
 */
package com.obletia.ftpclient.objects;

public class ConfgObject {
    String name;
    String type;
    String formula;
    int canal;
    double lowCritical;
    double lowAttention;
    double hightCritical;
    double hightAttention;
    double value;
    long time;
    String ftpAddress;

    /**
     * Unparseable numbers become -1.
     */
    public ConfgObject(String name, String type, String canal, String formula, String lowCritical, String lowAttention, String hightCritical, String hightAttention, double value, long time, String ftp) {
        this.name = name;
        this.type = type;
        this.formula = formula;
        // The channel goes through parseInt, which strips spaces, while the thresholds go through
        // parseDouble, which does not.
        this.canal = parseInt(canal);
        this.lowCritical = parseDouble(lowCritical);
        this.lowAttention = parseDouble(lowAttention);
        this.hightCritical = parseDouble(hightCritical);
        this.hightAttention = parseDouble(hightAttention);
        this.value = value;
        this.time = time;
        ftpAddress = ftp;
    }

    public ConfgObject(String name, String type, int canal, String formula,
                       double lowCritical, double lowAttention, double hightCritical, double hightAttention,
                       double value, long time, String ftp) {
        this.name = name;
        this.type = type;
        this.formula = formula;
        this.canal = canal;
        this.lowCritical = lowCritical;
        this.lowAttention = lowAttention;
        this.hightCritical = hightCritical;
        this.hightAttention = hightAttention;
        this.value = value;
        this.time = time;
        ftpAddress = ftp;
    }

    /**
     * Removes every space before parsing, so " 1 2 " gives 12; on NumberFormatException it prints
     * the message and returns -1, which AnaliticService checks with c > -1. A null argument throws
     * NullPointerException from replace, and the catch does not handle it.
     */
    public static int parseInt(String st) {
        int res = -1;
        String temp = st.replace(" ", "");
        try {
            res = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            System.out.println(e.getLocalizedMessage());
        }
        return res;
    }

    /**
     * Inner spaces are kept, so "1 5" fails and gives -1, though Double.parseDouble itself ignores
     * leading and trailing whitespace.
     */
    public static double parseDouble(String st) {
        double res = -1;
        try {
            res = Double.parseDouble(st);
        } catch (NumberFormatException e) {
            System.out.println(e.getLocalizedMessage());
        }
        return res;
    }

    public int getCanal() {
        return canal;
    }

    public String getFormula() {
        return formula;
    }

    public double getHightCritical() {
        return hightCritical;
    }

    public double getHightAttention() {
        return hightAttention;
    }

    public double getLowAttention() {
        return lowAttention;
    }

    public double getLowCritical() {
        return lowCritical;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public String getFtpAddress() {
        return ftpAddress;
    }
}

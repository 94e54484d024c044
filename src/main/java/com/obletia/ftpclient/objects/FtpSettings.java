/*
 * Holds the connection details and polling periods of one FTP server, plus its database id.
 * Periods are in seconds: AnaliticService multiplies the chosen one by 1000 and takes userPeriod
 * when useUserPeriod is true, serverPeriod otherwise. It also uses the id as the notification id
 * and keys counts by address plus user.
 */
package com.obletia.ftpclient.objects;

public class FtpSettings {
    String address;
    int port;
    String user;
    String password;
    int serverPeriod;
    int userPeriod;
    boolean useUserPeriod;
    long _id;

    public FtpSettings(long id, String address, int port, String user, String password, int serverPeriod, int userPeriod, boolean useUserPeriod) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
        this.serverPeriod = serverPeriod;
        this.userPeriod = userPeriod;
        this.useUserPeriod = useUserPeriod;
        this._id = id;
    }

    public boolean isUseUserPeriod() {
        return useUserPeriod;
    }

    public int getPort() {
        return port;
    }

    public int getServerPeriod() {
        return serverPeriod;
    }

    public int getUserPeriod() {
        return userPeriod;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public String getUser() {
        return user;
    }

    public long getId() {
        return _id;
    }
}

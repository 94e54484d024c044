/*
 * Returns true only when an active network exists and is connected or connecting; no active
 * network counts as offline.
 */
package com.obletia.ftpclient.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivyUtils {

    public static boolean isConnected(Context ctx){
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork == null?false:activeNetwork.isConnectedOrConnecting();

    }
}

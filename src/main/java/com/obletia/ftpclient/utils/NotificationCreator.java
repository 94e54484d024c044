/*
 * Posts a notification that opens MainActivity above its parent back stack, using the caller's
 * title and message and showing the FTP name as subtext.
 */
package com.obletia.ftpclient.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import com.obletia.ftpclient.MainActivity;
import com.obletia.ftpclient.R;

public class NotificationCreator {
	
	Context mContext;
	public NotificationCreator(Context context){
		mContext=context;
	}
	
	public void createNotification(String title, String message, long ftpId, String ftpName) {
	    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent resultIntent = new Intent(mContext, MainActivity.class);
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
	    stackBuilder.addParentStack(MainActivity.class);
	    stackBuilder.addNextIntent(resultIntent);
	    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
	    // PendingIntent, whose extras are refreshed in place.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	    Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);    
	    
	    Notification notification  = new Notification.Builder(mContext)
	        .setContentTitle(title)
	        .setContentText(message)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentIntent(resultPendingIntent)
	        .setAutoCancel(false)
	        .setVibrate(new long[] {1000,1000,1000,1000,1000})
	        .setSound(notificationSoundURI)
	        .setSubText(ftpName)
	        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
	        .build();
	    // Assigning flags replaces what the builder set: the notification stays ongoing, can't be
	    // cleared by the user, and alerts only once when reposted under the same id.
	    notification.flags=Notification.FLAG_ONGOING_EVENT|Notification.FLAG_ONLY_ALERT_ONCE|Notification.FLAG_NO_CLEAR;
	    // The id is the FTP id cut to an int, so each server keeps one notification that later
	    // calls replace.
	    notificationManager.notify((int) ftpId, notification);
	}
}

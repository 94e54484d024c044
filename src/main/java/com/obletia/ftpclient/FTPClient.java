/*
 * Application class that starts ACRA crash reporting when the base context is attached, then in
 * onCreate builds the database helper and hands it to the shared DBWorker.
 */
package com.obletia.ftpclient;

import android.app.Application;
import android.content.Context;

import com.obletia.ftpclient.db.DBHelper;
import com.obletia.ftpclient.db.DBWorker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo="crash-reports@mail.example")
public class FTPClient extends Application {

	public DBHelper mDBHelper;
	
	public static boolean isOpen;
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        mDBHelper = new DBHelper(getApplicationContext());
        
        DBWorker worker = DBWorker.getInstance();
        // Application.onCreate runs before any activity's onCreate, so MainActivity's DBWorker
        // calls find the helper already set.
        worker.setHelper(mDBHelper);
    }
	
	@Override
	protected void attachBaseContext(Context base) {
	       super.attachBaseContext(base);
	       ACRA.init(this);
	}
	
}

/*
 * Fetches config.ini for one FTP account and stores its period value in default shared preferences
 * under "period_server". readConfiguration creates the per-account folder and starts an FtpTask.
 * The task's callback, updateMemoryFile, then reads the file from that folder.
 */
package com.obletia.ftpclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obletia.ftpclient.FtpTask;
import com.obletia.ftpclient.listener.FtpTaskListener;
import com.obletia.ftpclient.objects.FtpSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigurationReader implements FtpTaskListener{
	Context mContext;
	FtpSettings mSettings;
	
	public ConfigurationReader(Context context, FtpSettings settings){
		mContext=context;
		mSettings=settings;
	}
	
	public void readConfiguration(){
		// Without settings no folder is made and no download starts.
		if (mSettings==null) return;
        File targetDirector =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser());
        targetDirector.mkdirs();
		FtpTask task=new FtpTask(mContext, "config.ini", this, mSettings);
		task.execute();
	}
	@Override
	public void updateMemoryFile(String file) {
		if (file.toLowerCase().equals("config.ini")){
			File configFile =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser()+"/config.ini");
			int period=readPeriodConfig(configFile);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefs.edit().putInt("period_server",period).commit();
		}
		

	}

	/**
	 * Each line that contains "period", in any case, is parsed, and the last one wins: "Period =
	 * 15" gives 15 from the text after the "=". A line with no "=" or with a non-number, or any
	 * read error, returns the default 30, even if an earlier line parsed.
	 */
	int readPeriodConfig(File file){
		int defaultPeriod=30;
		int period=30;
		BufferedReader  br=null;
		try {
			br=new BufferedReader(new FileReader(file));
			String line=null;
			while ((line=br.readLine())!=null){
				if (line.toLowerCase().contains("period")){
					int ind=line.indexOf("=");
					period=Integer.parseInt(line.substring(ind+1).trim());
				}	
			}
			return period;
		} catch (IOException e) {
			e.printStackTrace();
			
		}catch (NumberFormatException e1){
			e1.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		    
		return defaultPeriod;
	}	
}

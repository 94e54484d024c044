/*
 * Downloads the latest measurement CSV through FtpTaskRegistrator and stores each row's current
 * value, mode and time per canal in the "config" table. readCSVRegister starts the task with this
 * object as listener. updateMemoryFile gets the remote relative name, resolves it under
 * filesDir/address/user, runs parseCSV and reports the result to the CSVRegisterListener.
 */
package com.obletia.ftpclient.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.listener.CSVRegisterListener;
import com.obletia.ftpclient.listener.FtpTaskListener;
import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVRegistratorUploader  implements FtpTaskListener{

	Context mContext;
    String mFileCSV;
	CSVRegisterListener mParserListener;
	FtpSettings mSettings;	

	public CSVRegistratorUploader(Context context, CSVRegisterListener listener, FtpSettings settings) {
		mContext = context;
		mParserListener=listener;
		mSettings=settings;
	}

	public void  readCSVRegister(){  
    	FtpTaskRegistrator task=new FtpTaskRegistrator(mContext, this, mSettings);
    	task.execute();
    }


	@Override
	public void updateMemoryFile(String file) {
		boolean res=false;
		// A null name comes back when the login failed, so nothing is parsed and failure is
		// reported at once.
		if (file==null || mContext==null) {
			mParserListener.parsedSensorsData(false, mSettings);
			return;
		}
        mFileCSV=file;
	    File csvFile =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser()+"/"+file);
	    res=parseCSV(csvFile.getPath());
	    mParserListener.parsedSensorsData(res, mSettings);
	}
		
	
	public  boolean parseCSV(String fileCSV){
		CSVParser parser = null;
		try {
			// The first row is a header, so fields are read by column name; the file is decoded as
			// Windows-1251.
			CSVFormat cf=CSVFormat.EXCEL.withDelimiter(';').withFirstRecordAsHeader();
			parser=CSVParser.parse(new File(fileCSV),Charset.forName("Windows-1251"), cf);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The update time is saved before any row is read, so it is stored even if reading
			// fails afterwards.
			prefs.edit().putLong("lastUpdate",Calendar.getInstance().getTimeInMillis()).
						putString("lastStringUpdate", new SimpleDateFormat().format(new Date())).commit();
			for (CSVRecord record: parser) {
				String date=record.get("Дата");
				String time=record.get("Время");
				String canal=record.get("Канал");
				String mode=record.get("Режим");
				String result=record.get("Результат");
				DBWorker worker=DBWorker.getInstance();
				int c=ConfgObject.parseInt(canal);
				ContentValues cv =new ContentValues();
				cv.put("cur_value", ConfgObject.parseDouble(result));
				cv.put("canal", c);
				cv.put("mode", mode);
				cv.put("ftp", mSettings.getAddress()+"-"+mSettings.getUser());
				SimpleDateFormat sf=new SimpleDateFormat("dd.MM.yy HH:mm:ss");				
				try {
					// Date and time are joined with a space to match "dd.MM.yy HH:mm:ss". If they
					// don't parse, last_update is simply not put into cv and the row is still
					// written.
					cv.put("last_update", sf.parse(date+" "+ time).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
		
				// Rows are matched by account and canal alone, with a null name, so a later row
				// for the same canal overwrites an earlier one.
				if (!worker.isExistSensorData(mSettings.getAddress()+"-"+mSettings.getUser(), null,c)){					
					worker.insert("config", cv);
				}else{					
					worker.updateSensorData(mSettings.getAddress()+"-"+mSettings.getUser(), null, c,cv);
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
			
		} finally {
				if (parser != null) {
					try {
						parser.close();
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}	    			 
		}
		return true;
	}	

}

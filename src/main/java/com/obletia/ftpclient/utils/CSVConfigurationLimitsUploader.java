/*
 * Downloads topology.csv for one FTP account and writes each row into the "config" table as a
 * sensor's name, type, canal, formula and four limits. readCSVLimits builds the per-account
 * folder, records the local path in limitsFile and starts an FtpTask with this object as listener.
 * When the task calls back, updateMemoryFile parses that stored path and reports the outcome to
 * the CSVLimitsListener.
 */
package com.obletia.ftpclient.utils;

import android.content.ContentValues;
import android.content.Context;

import com.obletia.ftpclient.FtpTask;
import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.listener.CSVLimitsListener;
import com.obletia.ftpclient.listener.FtpTaskListener;
import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVConfigurationLimitsUploader implements FtpTaskListener {

	Context mContext;
	FtpSettings mSettings;
	/**
	 * Starts as a bare name and becomes filesDir/address/user/topology.csv once readCSVLimits
	 * runs; updateMemoryFile reads this field and ignores its argument, so readCSVLimits must run
	 * first.
	 */
	private String limitsFile="topology.csv";
    CSVLimitsListener mListener;
	
	
	public CSVConfigurationLimitsUploader(Context context, CSVLimitsListener listener, FtpSettings settings) {
		mContext= context;
        mListener=listener;
        mSettings=settings;
	}
	
	public void readCSVLimits(){
        File targetDirector =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser());
        targetDirector.mkdirs();
        File myPath = new File(targetDirector.getPath(), "topology.csv");
        limitsFile=myPath.getPath();
        FtpTask task=new FtpTask(mContext, "topology.csv", this, mSettings);
        task.execute();
	}

	@Override
	public void updateMemoryFile(String file) {
		boolean res=parseCSV(limitsFile);
        mListener.parsedLimits(res, mSettings);
	}
	
	
	
	/**
	 * Returns false only when the file can't be opened or read, and rows stored before that stay
	 * in the table. Fields are split on ';' and read by position, so each row needs at least eight
	 * fields: name, type, canal, formula, low critical, low attention, high attention, high
	 * critical.
	 */
	public  boolean parseCSV(String fileCSV){
		CSVParser parser = null;
		try {
			CSVFormat cf=CSVFormat.EXCEL.withDelimiter(';');
			parser=CSVParser.parse(new File(fileCSV),Charset.forName("UTF-8"), cf);
			DBWorker worker=DBWorker.getInstance();
			for (CSVRecord record: parser) {
				String name=record.get(0);
				String type=record.get(1);
				String canal=record.get(2);
				String formula=record.get(3);
				String lowCritical=record.get(4);
				String lowAttention=record.get(5);
				String hightAttention=record.get(6);
				String hightCritical=record.get(7);
				// rewrite exponent notation such as "E+07" into "*10^7"
				if (formula.length()>0 && formula.contains("E")){

					int start=formula.indexOf("E");
					// The loop skips the sign after E and then consumes digits. For "1,5E+07",
					// start is 3 and i stops at 7, so "+07" parses to 7 and "E+07" becomes
					// "*10^7"; the comma step below then gives "1.5*10^7".
					int i=start+2;
					while (i<formula.length() && formula.substring(i,i+1).matches("[0-9]"))
					{i++;}
					int end=i;
					try {
						int st=Integer.parseInt(formula.substring(start+1,end));
						formula=formula.replace(formula.substring(start,end), "*10^"+st);
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						// An "E" with no exponent after it leaves the formula as written.
					}
				}

				// Decimal commas become points in the formula and in each limit.
				formula=formula.replace(",",".");
				String address=mSettings.getAddress()+"-"+mSettings.getUser();
				ContentValues cv=new ContentValues();
				cv.put("name", name);
				cv.put("type", type);
				cv.put("canal", canal);
				cv.put("formula", formula);
				cv.put("low_attention", lowAttention.replace(",", "."));
				cv.put("low_critical", lowCritical.replace(",", "."));
				cv.put("high_critical", hightCritical.replace(",", "."));
				cv.put("high_attention", hightAttention.replace(",", "."));
				cv.put("ftp", address);
		
				// Rows are keyed by "address-user", name and canal, so a repeated download updates
				// sensors instead of adding them twice.
				if (!worker.isExistSensorData(address, name,ConfgObject.parseInt(canal))){
				
					worker.insert("config", cv);
				}else{
					
					worker.updateSensorData(address,name, ConfgObject.parseInt(canal),cv);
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

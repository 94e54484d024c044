/*
 * Logs in to an FTP server given as a dotted four-part address and, in the background, downloads
 * the newest hourly measurement CSV under DAT/. doInBackground tries the file for the current hour
 * first and then each earlier hour. downloadFile stores each attempt at the same relative path
 * under filesDir/address/user. onPostExecute shows any error as a toast and then passes the last
 * tried name to the listener.
 */
package com.obletia.ftpclient.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obletia.ftpclient.listener.FtpTaskListener;
import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTPClient;

public class FtpTaskRegistrator extends AsyncTask<Void, Void, Boolean> {

	Context mContext;
	String mFileDowload;
	FtpSettings mSettings;
	FtpTaskListener mFtpTaskListener;
	String mError;

	public FtpTaskRegistrator(Context context, FtpTaskListener listener, FtpSettings settings) {
		mContext = context;
		mFtpTaskListener = listener;
		mSettings = settings;
	}


	@Override
	protected Boolean doInBackground(Void... params) {

		boolean result = false;
		String user = mSettings.getUser();
		String password = mSettings.getPassword();
		int port = mSettings.getPort();
		String address = mSettings.getAddress();
		// Spaces are stripped and the address must split into exactly four parts; a host name
		// fails here and returns false.
		address = address.replace(" ", "");
		String[] items = new String[0];
		try {
			items = address.split("\\.");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}

		if (items.length != 4) return false;

		// Each part is cast to a byte, so 200 becomes -56, which keeps the same eight bits, and
		// getByAddress receives the intended address.
		byte[] ipAddr = new byte[]{(byte) ConfgObject.parseInt(items[0]), (byte) ConfgObject.parseInt(items[1]),
				(byte) ConfgObject.parseInt(items[2]), (byte) ConfgObject.parseInt(items[3])};

		FTPClient ftp = new FTPClient();																	
		try {
			InetAddress addr = InetAddress.getByAddress(ipAddr);
			ftp.connect(addr, port);
			// A refused login keeps the server's reply as the error and returns before any
			// download; the finally block still logs out and disconnects.
			if (!ftp.login(user, password)) {
				mError = ftp.getReplyString().trim();
				return false;
			}
			ftp.enterLocalPassiveMode();
			// The pattern yields "yyyy/MM/" as year and month folders, then hour, day, month and
			// two-digit year as the file name. substring(0, 8) is that folder part, created
			// locally so the download has somewhere to go.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/HHddMMyy");
			Calendar cal = Calendar.getInstance();
			String dateString = sf.format(cal.getTime());

			File targetDirector =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser()+"/DAT/"+dateString.substring(0, 8));
			targetDirector.mkdirs();

			mFileDowload = "DAT/" + dateString + ".CSV";
			int attempt=0;
			result = downloadFile(ftp);
			// step back hour by hour, up to a day, until a file is found
			while (!result && attempt<24){
				attempt++;
				long timeml=cal.getTimeInMillis()-1000*60*60;
				cal.setTimeInMillis(timeml);
				dateString = sf.format(cal.getTime());
				targetDirector =new File(mContext.getFilesDir(),mSettings.getAddress()+"/"+mSettings.getUser()+"/DAT/"+dateString.substring(0, 8));
				targetDirector.mkdirs();
				mFileDowload = "DAT/" + dateString + ".CSV";
				result=downloadFile(ftp);
			}
			if (!result){
				mError=mFileDowload+" отсутствует на сервере "+ mSettings.getAddress()+"/"+mSettings.getUser();
			}
		} catch (UnknownHostException e) {
			Log.v(mContext.getPackageName(), "inet address error");
			mError = e.getLocalizedMessage();
		} catch (IOException e) {
			Log.v(mContext.getPackageName(), "connect error");
			mError = e.getLocalizedMessage();
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.logout();
					ftp.disconnect();
				} catch (IOException f) {
					mError = f.getLocalizedMessage();
				}
			}
		}

		return result;

	}

	/**
	 * The listener is called even on failure, with the last name tried, or null when the login
	 * failed, so the caller must handle an empty or stale file.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			Toast.makeText(mContext, "Ошибка! " + mError, Toast.LENGTH_LONG)
					.show();
		}
		mFtpTaskListener.updateMemoryFile(mFileDowload);
	}

	/**
	 * The local file is created or truncated before the transfer, so a failed retrieve leaves it
	 * empty. The stream is closed even when retrieveFile throws, and that IOException ends the
	 * hourly search in doInBackground.
	 */
	public boolean downloadFile(FTPClient ftp) throws IOException {
		File downloadFile = new File(mContext.getFilesDir(),mSettings.getAddress() + "/" + mSettings.getUser()+ "/"  + mFileDowload);
		FileOutputStream fileOut = new FileOutputStream(downloadFile);
		OutputStream output = new BufferedOutputStream(fileOut);
		boolean result;
		try {
			result = ftp.retrieveFile(mFileDowload, output);
		} finally {
			output.close();
		}
		return result;
	}
}

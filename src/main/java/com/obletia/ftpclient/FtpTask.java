/*
 * Downloads one named file from an FTP server on a background thread and reports the outcome on
 * the UI thread. doInBackground parses the configured dotted IPv4 address, logs in, switches to
 * passive mode and streams the file into the app's files directory under address/user/. On failure
 * it stores a message in mError. onPostExecute shows that message as a toast when the result is
 * false, then notifies the listener with the file name whatever the result.
 */
package com.obletia.ftpclient;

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
import java.util.regex.PatternSyntaxException;

public class FtpTask extends AsyncTask<Void, Void, Boolean>{
	
	Context mContext;
	
	String mError;
	
	FtpSettings mSettings;
	
	FtpTaskListener mFtpTaskListener;
	
	String mFileDowload;
	
	public FtpTask(Context ctx, String fileDowload,
			FtpTaskListener ftpTaskListener, FtpSettings settings) {
		mContext = ctx;
		mFileDowload = fileDowload;
		mFtpTaskListener = ftpTaskListener;
		mSettings = settings;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String user = mSettings.getUser();
		String password = mSettings.getPassword();
		int port = mSettings.getPort();
		String ip = mSettings.getAddress().replace(" ", "");
		String[] ar = new String[]{};
		try {
			ar = ip.split("\\.");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
		// Only a four-part dotted address is accepted; a host name or an IPv6 address returns
		// false here without contacting any server.
		if (ar.length != 4)
			return false;
		// Each part is narrowed to a byte, e.g. 192 becomes -64, which InetAddress.getByAddress
		// reads as the same unsigned octet, so no DNS lookup is made.
		byte[] buf = new byte[] {
				(byte) ConfgObject.parseInt(ar[0]),
				(byte) ConfgObject.parseInt(ar[1]),
				(byte) ConfgObject.parseInt(ar[2]),
				(byte) ConfgObject.parseInt(ar[3])
		};
		org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();
		try {
				InetAddress inetAddress = InetAddress.getByAddress(buf);
				ftpClient.connect(inetAddress, port);
				if (!ftpClient.login(user, password)) {
					mError = ftpClient.getReplyString().trim();
					return false;
				}
				ftpClient.enterLocalPassiveMode();
				
				// The folder address/user must already exist under the files directory; otherwise
				// FileOutputStream throws and the IOException branch records the message.
				File downloadFile = new File(mContext.getFilesDir(), mSettings.getAddress()+"/"+ mSettings.getUser()+"/"+mFileDowload);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(downloadFile));
				boolean success;
				try {
					success = ftpClient.retrieveFile(mFileDowload, os);
				} finally {
					os.close();
				}
				if (!success) {
                   // retrieveFile returned false, so the message reports the file as absent on the
                   // server.
                   mError = mFileDowload +" отсутствует на сервере";
            	}
				return success;
	        } catch (UnknownHostException e) {
	            Log.v(mContext.getPackageName(), "inet address error");
	            mError = e.getLocalizedMessage();
	        } catch (IOException e) {
	        	mError = e.getLocalizedMessage();
	        } finally {
	            if (ftpClient.isConnected()) {
		            try {
			            ftpClient.logout();
			            ftpClient.disconnect();
		            } catch (IOException e) {
			           mError = e.getLocalizedMessage();
		            }
	            }
	        }
	        return false;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		if (!result) {
			Toast.makeText(mContext, "Ошибка! " + mError, Toast.LENGTH_LONG).show();
		}
		mFtpTaskListener.updateMemoryFile(mFileDowload);
    }


}

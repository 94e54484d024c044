/*
 * Main screen: a spinner of configured FTP servers filters the sensor list, a button starts the
 * monitoring service or flags it off, and data are refreshed through delayed handler tasks.
 * startWork schedules, per server, a limits CSV fetch and later a configuration read. The limits
 * callback parsedLimits chains into the register CSV fetch, whose callback parsedSensorsData
 * refreshes the list and closes the progress dialog. Failures in either stage restart the limits
 * fetch under one shared retry counter. A local broadcast and a connectivity receiver, both
 * registered only between onResume and onPause, refresh the list or resume work that was deferred
 * while offline.
 */
package com.obletia.ftpclient;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.ftpclient.adapter.SensorAdapter;
import com.obletia.ftpclient.adapter.SensorDataSource;
import com.obletia.ftpclient.adapter.SettingsAdapter;
import com.obletia.ftpclient.adapter.SettingsDataSource;
import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.listener.CSVLimitsListener;
import com.obletia.ftpclient.listener.CSVRegisterListener;
import com.obletia.ftpclient.objects.FtpSettings;
import com.obletia.ftpclient.service.AnaliticService;
import com.obletia.ftpclient.utils.CSVConfigurationLimitsUploader;
import com.obletia.ftpclient.utils.CSVRegistratorUploader;
import com.obletia.ftpclient.utils.ConfigurationReader;
import com.obletia.ftpclient.utils.ConnectivyUtils;
import com.obletia.ftpclient.utils.Constants;

public class MainActivity extends AppCompatActivity implements CSVRegisterListener, CSVLimitsListener {
	
	ListView mList;
	
	SharedPreferences mPrefs;
	
	ProgressDialog mProgressDialog;
	
	TextView mStatusTextView;
	
	SensorDataSource mSensorDataSource;
	
	SensorAdapter mSensorAdapter;
	
	SettingsAdapter mFtpAdapter;
	
	DBWorker mWorker;
	
	Spinner mFtpSpinner;
	
	BroadcastReceiver mReceiver;
	
	ConnectivyBroadcast mConnectivyReceiver = new ConnectivyBroadcast();
	
	Button mStopBtn;
	
	/**
	 * Shared by all servers and both callbacks, and reset only when a limits fetch succeeds, so
	 * failures from different servers add up toward the limit of five retries.
	 */
	int counterRepeat = 0;
	
	/**
	 * Set by startWork; once true, onResume only refreshes the list instead of scheduling another
	 * round of fetches.
	 */
	boolean isWorked = false;
	
	// Runs the delayed fetches; onDestroy drops those still waiting.
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.ic_launcher);
		}
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mList = (ListView) findViewById(R.id.list);
		mStatusTextView = (TextView) findViewById(R.id.status);
		mStatusTextView.setText("Обновление данных...");
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Обновление данных");
		mProgressDialog.setCancelable(false);
		
		mWorker = DBWorker.getInstance();
		mStopBtn = (Button) findViewById(R.id.stopBtn);
		mStopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startStopService();
			}
		});
		// The label follows whether AnaliticService is already running, e.g. when the activity is
		// recreated while monitoring continues.
		mStopBtn.setText(isWorkService()?"ОСТАНОВИТЬ МОНИТОРИНГ":"ЗАПУСТИТЬ МОНИТОРИНГ");
		
		SettingsDataSource dset = new SettingsDataSource(mWorker.getReadableDatabase());
		mFtpSpinner = (Spinner) findViewById(R.id.ftpSpinner);
		mFtpAdapter = new SettingsAdapter(this, dset);
		mFtpSpinner.setAdapter(mFtpAdapter);
		
		mSensorDataSource = new SensorDataSource(mWorker.getReadableDatabase());
		mSensorAdapter = new SensorAdapter(this, mSensorDataSource);
		// Before the spinner reports any selection, the sensor list is filtered by the first
		// server row.
		mSensorDataSource.setFtp(mWorker.getStringPriznak(mFtpAdapter.getItemId(0)));
		mList.setAdapter(mSensorAdapter);
		
		mFtpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen server's row id is mapped to the string the sensor data source
				// filters on, then the list reloads.
				String name = mWorker.getStringPriznak(id);
				mSensorDataSource.setFtp(name);
				mSensorAdapter.notifyList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Static flag on the application class: set here and in onResume, cleared in onPause, so
		// it marks whether this screen is in the foreground.
		FTPClient.isOpen = true;
		mReceiver = new  BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Shows the time stored under lastStringUpdate, or an empty suffix if it
						// was never written.
						mStatusTextView.setText("Последнее обновление данных: "+mPrefs.getString("lastStringUpdate", ""));
						mSensorAdapter.notifyList();
					}
				});
			}
		};
	}
	
	public boolean isWorkService() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Scans every running service (MAX_VALUE lifts the result cap) and matches AnaliticService
	    // by its class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AnaliticService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public void startStopService() {
		// Stopping is signalled only through the IS_WORK_SERVICE preference; this method calls no
		// stopService. commit writes synchronously, so in the start branch the flag is stored
		// before startService.
		if (isWorkService()) {
			mPrefs.edit().putBoolean(Constants.IS_WORK_SERVICE, false).commit();
			mStopBtn.setText("ЗАПУСТИТЬ МОНИТОРИНГ");
		} else {
			mPrefs.edit().putBoolean(Constants.IS_WORK_SERVICE, true).commit();
			Intent intent = new Intent(this, AnaliticService.class);
			startService(intent);
			mStopBtn.setText("ОСТАНОВИТЬ МОНИТОРИНГ");
		}
	}
	
	public void startWork() {
		
		isWorked = true;
		
		mStatusTextView.setText("Обновление данных");
		mProgressDialog.show();

        
        // Configuration reads fire 30 s after start plus one second per server, e.g. 30, 31 and 32
        // s for three servers, well after the limits fetches below. t is copied to a final local
        // so each runnable reads its own position.
        for (int i = 0; i < mFtpAdapter.getCount(); i++) {
        	final int t = i;
        	mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FtpSettings set = mWorker.getFtpSettings(mFtpAdapter.getItemId(t));
                        // A null lookup for that row skips the server.
                        if (set != null) {
                        	ConfigurationReader reader = new ConfigurationReader(MainActivity.this, set);
                        	reader.readConfiguration();
                        }
                    }
            }, 30*1000+(i*1000));
        }
        
        // Limits fetches fire at 1 s plus one second per server (1, 2, 3 s for three servers);
        // each completes through parsedLimits, which starts the register fetch.
        for (int i = 0; i < mFtpSpinner.getCount(); i++) {
        	
        	final int t = i;
        	
            mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FtpSettings set = mWorker.getFtpSettings(mFtpAdapter.getItemId(t));
                        if (set != null) {
                        	CSVConfigurationLimitsUploader uploader = new CSVConfigurationLimitsUploader(MainActivity.this, MainActivity.this, set);
                        	uploader.readCSVLimits();
                        	// Shown again per server because parsedSensorsData may already have
                        	// cancelled it for an earlier server.
                        	mProgressDialog.show();
                        }
                    }
            }, 1*1000+(i*1000));
            
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Both receivers are registered before any work is started and removed in onPause, so
		// broadcasts and connectivity changes are handled only while this screen is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.obletia.ftpclient.analitic"));
		registerReceiver(mConnectivyReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		FTPClient.isOpen = true;
		mFtpAdapter.notifyList();
		if (isWorked) {
			mSensorAdapter.notifyList();
		} else {
			// Without an ftp_address preference the settings screen opens instead of fetching.
			if (mPrefs.getString("ftp_address", null)==null) {
				openSettings();
			} else {
				if (ConnectivyUtils.isConnected(this)) {
					startWork();
				} else {
					// MUST_UPDATE lets ConnectivyBroadcast call startWork once a connection
					// returns while this screen is resumed.
					mPrefs.edit().putBoolean(Constants.MUST_UPDATE, true).commit();
					mStatusTextView.setText("Интернет-соединение отсутствует");
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		            dialog.setTitle("Ошибка!");
		            dialog.setMessage("Отсутствует интернет-соединение!");
		            dialog.setNeutralButton("ОК",
		                    new android.content.DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            dialog.dismiss();
		                        }
		                    });
		            dialog.show();
				}
		     }
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		FTPClient.isOpen = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		unregisterReceiver(mConnectivyReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		mProgressDialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_update:
			// A manual refresh fetches only register data for each server, skipping limits and
			// configuration; parsedSensorsData closes the dialog.
			if (ConnectivyUtils.isConnected(this)) {
				updateSensorData();
				mProgressDialog.show();
			} else {
				mPrefs.edit().putBoolean(Constants.MUST_UPDATE, true).commit();
				mStatusTextView.setText("Интернет-соединение отсутствует");
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setTitle("Ошибка!");
	            dialog.setMessage("Отсутствует интернет-соединение!");
	            dialog.setNeutralButton("ОК",
	                    new android.content.DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	            dialog.show();
			}
			return true;

		case R.id.settings:
			openSettings();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}
	
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public void parsedLimits(boolean res, FtpSettings settings) {
		// Success resets the shared counter and fetches register data for the same server. Failure
		// retries the limits fetch while counterRepeat is below 5: counts 0 to 4 each retry, so
		// the sixth consecutive failure shows the error dialog.
		if (res) {
			counterRepeat = 0;
			CSVRegistratorUploader uploaderReg = new CSVRegistratorUploader(this, this, settings);
        	uploaderReg.readCSVRegister();
		} else {
			if (counterRepeat < 5) {
				CSVConfigurationLimitsUploader uploader = new CSVConfigurationLimitsUploader(this, this, settings);
            	uploader.readCSVLimits();
            	counterRepeat++;
			} else {
				if (mProgressDialog!=null && mProgressDialog.isShowing())
					mProgressDialog.cancel();
				mStatusTextView.setText("Ошибка при обновлении данных.");
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setTitle("Ошибка!");
	            dialog.setMessage("Невозможно получить данные с сервера. Попробуйте позже.");
	            dialog.setNeutralButton("ОК",
	                    new android.content.DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	            dialog.show();
			}
			
		}
	}

	@Override
	public void parsedSensorsData(boolean res, FtpSettings settings) {
		// Success refreshes the list and closes the progress dialog even if other servers' fetches
		// are still pending; counterRepeat is left unchanged.
		if (res) {
			mSensorAdapter.notifyList();
			if (mProgressDialog!=null && mProgressDialog.isShowing())
				mProgressDialog.cancel();
			mStatusTextView.setText("Последнее обновление данных: "+mPrefs.getString("lastStringUpdate", ""));
		} else {
			// A failed register fetch restarts from the limits stage, so a later success passes
			// through parsedLimits and fetches register data again.
			if (counterRepeat < 5) {
				CSVConfigurationLimitsUploader uploader = new CSVConfigurationLimitsUploader(this, this, settings);
            	uploader.readCSVLimits();
            	counterRepeat++;
			} else {
				if (mProgressDialog!=null && mProgressDialog.isShowing())
					mProgressDialog.cancel();
				mStatusTextView.setText("Ошибка при обновлении данных.");
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setTitle("Ошибка!");
	            dialog.setMessage("Невозможно получить данные с сервера. Попробуйте позже.");
	            dialog.setNeutralButton("ОК",
	                    new android.content.DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	            dialog.show();
			}
			
		}
		
		
	}

	public void updateSensorData() {
		
		for (int i = 0; i < mFtpSpinner.getCount(); i++) {
        	final int t = i;
        	// Every server's fetch is posted with the same one-second delay, so all start together
        	// rather than staggered as in startWork.
        	mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FtpSettings set = mWorker.getFtpSettings(mFtpAdapter.getItemId(t));
                        if (set != null) {
                        	CSVRegistratorUploader reader = new CSVRegistratorUploader(MainActivity.this, MainActivity.this, set);
                        	reader.readCSVRegister();
                        }
                    }
            }, 1000);
        }
	}
	
	/**
	 * Registered between onResume and onPause. It only acts if MUST_UPDATE was set while the device
	 * was offline, and clears the flag first so the work starts once.
	 */
	public class ConnectivyBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (ConnectivyUtils.isConnected(MainActivity.this)) {
				if (mPrefs.getBoolean(Constants.MUST_UPDATE, false)) {
					mPrefs.edit().putBoolean(Constants.MUST_UPDATE, false).commit();
					startWork();
				}
			}
			
			
			
		}

		
	}
	
	
}

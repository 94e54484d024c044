/*
 * Runs as an Android service that polls every configured FTP server on a one-second Timer and
 * turns sensor data into notifications and a launcher badge. Each tick, while the IS_WORK_SERVICE
 * preference is true, it walks the settings from DBWorker. When a server's period has elapsed or a
 * forced run is due, it starts a CSVRegistratorUploader with itself as listener; otherwise it
 * reposts the last count from mCounter with a countdown. parsedSensorsData recomputes one server's
 * out-of-range count, stores it, updates notification, badge and a local broadcast.
 */
package com.obletia.ftpclient.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.listener.CSVRegisterListener;
import com.obletia.ftpclient.objects.ConfgObject;
import com.obletia.ftpclient.objects.FtpSettings;
import com.obletia.ftpclient.utils.CSVRegistratorUploader;
import com.obletia.ftpclient.utils.ConnectivyUtils;
import com.obletia.ftpclient.utils.Constants;
import com.obletia.ftpclient.utils.NotificationCreator;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.mXparser;

public class AnaliticService extends Service implements CSVRegisterListener {

    Timer mTimer;
    TimerTask mTimerTask;
    SharedPreferences mPrefs;
    /**
     * Last out-of-range count per server, keyed by address followed directly by user; a missing
     * key means no result has arrived yet, which the tick shows as no data.
     */
    ConcurrentHashMap<String, Integer> mCounter = new ConcurrentHashMap<>();
    /**
     * Milliseconds of enabled ticks since the last start, advanced by 1000 per tick rather than
     * read from a clock.
     */
    long allTime;
    /**
     * While true, every server is fetched on the next tick regardless of its period; the tick then
     * sets it to needUpdate, so one offline server makes all servers retry on the next tick.
     */
    boolean isFirst = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start replaces the running timer instead of adding another one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mPrefs.getBoolean(Constants.IS_WORK_SERVICE, false)) {
                    allTime += 1000;
                    DBWorker db = DBWorker.getInstance();
                    ArrayList<FtpSettings> ftpArr = db.getAllFtpSettings();
                    boolean needUpdate = false;
                    for (int i = 0; i < ftpArr.size(); i++) {
                        FtpSettings set = ftpArr.get(i);
                        int localperiod = (set.isUseUserPeriod() ? set.getUserPeriod() : set.getServerPeriod()) * 1000;
                        // Example: a 300 s period gives localperiod 300000, so fetches happen when
                        // allTime reaches 300000, 600000 and so on. A period of 0 makes the modulo
                        // throw ArithmeticException, so periods must be positive.
                        if (isFirst || allTime % localperiod == 0) {
                            if (ConnectivyUtils.isConnected(AnaliticService.this)) {
                                CSVRegistratorUploader regUploader = new CSVRegistratorUploader(AnaliticService.this, AnaliticService.this, set);
                                // The outcome comes back through parsedSensorsData on this
                                // service.
                                regUploader.readCSVRegister();
                            } else {
                                // Forces a retry of every server on the next tick through isFirst.
                                needUpdate = true;
                                NotificationCreator nc = new NotificationCreator(AnaliticService.this);
                                nc.createNotification("Внимание!", "Интернет-соединение отсутствует", set.getId(), set.getAddress() + "/" + set.getUser() + " обновленние при появлении");
                                ShortcutBadger.removeCount(AnaliticService.this);
                            }
                        } else {
                            // This key format must match what parsedSensorsData writes to
                            // mCounter.
                            String key = set.getAddress() + set.getUser();
                            int localCounter = -1;
                            if (mCounter.containsKey(key)) {
                                localCounter = mCounter.get(key);
                            }
                            if (localCounter > 0) {
                                NotificationCreator nc = new NotificationCreator(AnaliticService.this);
                                // Minutes left are truncated: with localperiod 300000 and allTime
                                // 150000, (300000 - 150000) / 60000.0 is 2.5, shown as 2.
                                nc.createNotification("Внимание!", String.format("%d %s вне диапазона", localCounter, getSclonString(localCounter)), set.getId(), set.getAddress() + "/" + set.getUser() + " обновленние через " + (int) ((localperiod - allTime % localperiod) / 60000.0) + " мин.");
                            } else if (localCounter == 0) {
                                NotificationCreator nc = new NotificationCreator(AnaliticService.this);
                                nc.createNotification("", "Все данные в пределах диапазонов", set.getId(), set.getAddress() + "/" + set.getUser() + " обновленние через " + (int) ((localperiod - allTime % localperiod) / 60000.0) + " мин.");
                            } else {
                                NotificationCreator nc = new NotificationCreator(AnaliticService.this);
                                nc.createNotification("", "Данные отсутствуют", set.getId(), set.getAddress() + "/" + set.getUser() + " обновленние через " + (int) ((localperiod - allTime % localperiod) / 60000.0) + " мин.");
                            }
                        }
                    }
                    isFirst = needUpdate;
                } else {
                    // stopSelf leads to onDestroy, which also writes the preference false.
                    stopSelf();
                }
            }
        };
        // allTime restarts at 0 but isFirst keeps its value, so the first tick fetches at once
        // only if isFirst is still true; otherwise the first fetch comes after a full period.
        allTime = 0;
        // First run at once, then about every 1000 ms; each tick adds exactly 1000 to allTime
        // whatever its real delay.
        mTimer.schedule(mTimerTask, 0, 1000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Both were created in onStartCommand.
        mTimerTask.cancel();
        mTimer.cancel();
        ShortcutBadger.removeCount(this);
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        // commit writes synchronously, so the tick loop stays off until something sets the flag
        // true again.
        mPrefs.edit().putBoolean(Constants.IS_WORK_SERVICE, false).commit();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent p1) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void parsedSensorsData(boolean res, FtpSettings config) {
        // A false result changes nothing: no count, notification, badge or broadcast.
        if (res) {
            DBWorker db = DBWorker.getInstance();
            ArrayList<ConfgObject> objs = db.getAllSensors();
            int localCounter = 0;
            for (ConfgObject obj : objs) {
                // Only this server's sensors count towards its notification.
                if (!obj.getFtpAddress().equals(config.getAddress() + "-" + config.getUser())) {
                    continue;
                }
                double result = -1;
                // Type "C" values are computed from another channel's stored value; every other
                // type uses the row's own value.
                if (obj.getType().equals("C")) {
                    String preobr = obj.getFormula();
                    // With no '#', or without a closing one, there is no channel and the result
                    // stays -1.
                    int start = preobr.indexOf("#");
                    // Example: formula "#3#*2" gives start 0, end 2 and channel "3"; if sensor 3's
                    // value is 10, the text becomes "x*2" and mXparser evaluates it at x = 10,
                    // giving 20. Only the first channel token is substituted.
                    int end = preobr.indexOf("#", start + 1);
                    String canal = end > start ? preobr.substring(start + 1, end) : null;
                    if (canal != null && canal.length() > 0) {
                        int c = ConfgObject.parseInt(canal);
                        if (c > -1) {
                            ConfgObject co = db.getValueSensors(c);
                            if (co != null) {
                                preobr = preobr.replace("#" + canal + "#", "x");
                                Argument arg = new Argument("x");
                                Expression e = new Expression(preobr, arg);
                                result = mXparser.getFunctionValue(e, arg, co.getValue());
                            }
                        }
                    }
                } else {
                    result = obj.getValue();
                }
                // Rows whose high and low critical limits are equal, such as both -1 after failed
                // parsing, are never counted. Otherwise the attention limits decide inclusively:
                // with lowAttention 10 and hightAttention 50, results 10 and 50 both count, and a
                // result left at -1 counts whenever lowAttention is -1 or more.
                if (obj.getHightCritical() != obj.getLowCritical()) {
                    if (result >= obj.getHightAttention() || result <= obj.getLowAttention()) {
                        localCounter++;
                    }
                }
            }
            // Stored under address plus user with no separator, the key the timer tick reads,
            // unlike the "address-user" form held in ConfgObject.
            mCounter.put(config.getAddress() + config.getUser(), localCounter);
            int period;
            if (config.isUseUserPeriod()) {
                period = config.getUserPeriod();
            } else {
                period = config.getServerPeriod();
            }
            if (localCounter > 0) {
                NotificationCreator nc = new NotificationCreator(this);
                // Here the period is shown in minutes as a double, so 300 s appears as 5.0.
                nc.createNotification("Внимание!", String.format("%d %s вне диапазона", localCounter, getSclonString(localCounter)), config.getId(), config.getAddress() + "/" + config.getUser() + " обновленние через " + (period / 60.0) + " мин.");
            } else {
                NotificationCreator nc = new NotificationCreator(this);
                nc.createNotification("", "Все данные в пределах диапазонов", config.getId(), config.getAddress() + "/" + config.getUser() + " обновленние через " + (period / 60.0) + " мин.");
            }
            int all = 0;
            // The badge shows the total over every server that has reported, not just this one.
            Set<String> set = mCounter.keySet();
            for (String key : set) {
                all += mCounter.get(key);
            }
            if (mPrefs.getBoolean(Constants.IS_WORK_SERVICE, false)) {
                if (all > 0) {
                    ShortcutBadger.applyCount(this, all);
                } else {
                    ShortcutBadger.removeCount(this);
                }
                // Sent only while the service is enabled; the result extra is always true here
                // because of the check above.
                Intent intent = new Intent("com.obletia.ftpclient.analitic");
                intent.putExtra("result", res);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                ShortcutBadger.removeCount(this);
            }
        }
    }

    /**
     * Picks the Russian plural form of the word for value: counts 5 to 20 keep the default,
     * otherwise a last digit of 1 gives the singular and 2 to 4 the form for a few. Examples: 1
     * and 21 give the singular, 3 and 22 the few form, 11 and 25 the default.
     */
    public String getSclonString(int count) {
        String res = "значений";
        if (count < 5 || count > 20) {
            switch (count % 10) {
                case 1:
                    res = "значение";
                    break;
                case 2:
                case 3:
                case 4:
                    res = "значения";
                    break;
            }
        }
        return res;
    }

}

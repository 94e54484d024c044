/*
 * Base of the Robolectric tests. Each test can start an Apache FtpServer on a free loopback port
 * and write topology and register files into per-user home folders under a temp root. It can also
 * save servers into the app's database the way the settings form does. Helpers then start
 * MainActivity, drive the main looper while the FTP threads work, and read the sensor list back as
 * text rows. After each test the server is stopped and the app singletons are cleared, so the next
 * test starts as a fresh process would.
 */
package com.obletia.ftpclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.ftpclient.db.DBWorker;
import com.obletia.ftpclient.db.SettingsEntity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.acra.ACRA;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Tests against an FTP server embedded on 127.0.0.1, with one home folder per user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FtpTestCase {
    /**
     * Column header written at the top of every register file.
     */
    static final String HEADER = "Дата;Время;Канал;Режим;Результат\n";
    /**
     * Two sensors are measured on channels 1 and 2, and a third is computed as channel 1 times 2.
     * Each has limits 10, 20, 80 and 90, in the order the rows helper prints them.
     */
    static final String TOPOLOGY = "Температура;A;1;;10;20;80;90\n"
            + "Давление;A;2;;10;20;80;90\n"
            + "Расход;C;;#1#*2;10;20;80;90\n";
    FtpServer mServer;
    File mRoot;
    int mPort;

    /** DBWorker and ACRA keep the first application of the JVM: forget it, as a new process would. */
    @After
    public void stopServer() throws Exception {
        if (mServer != null) {
            mServer.stop();
        }
        // Setting the static fields to null makes the next getInstance build a DBWorker over the
        // new test application, and lets ACRA bind to it again.
        for (Field field : new Field[]{DBWorker.class.getDeclaredField("sInstance"), ACRA.class.getDeclaredField("mApplication")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    void startServer(String... users) throws Exception {
        mRoot = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back from the listener once the
        // server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        for (String name : users) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // Every user gets the password "pw", which saveServer(int, String) also stores.
            user.setPassword("pw");
            // Home folders are mRoot/<name>, the same paths put writes into; a folder appears only
            // once a file is put there.
            user.setHomeDirectory(new File(mRoot, name).getPath());
            userManager.save(user);
        }
        factory.setUserManager(userManager);
        mServer = factory.createServer();
        mServer.start();
        mPort = ((DefaultFtpServer) mServer).getListener("default").getPort();
    }

    long saveServer(int port, String user) {
        return saveServer("127.0.0.1", String.valueOf(port), user, "pw");
    }

    /** Stores a server as the settings form does, and marks the setup as done. */
    static long saveServer(String address, String port, String user, String password) {
        // commit writes synchronously, so the preference is already in place when an activity is
        // built afterwards.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsEntity.COLUMN_FTP, address).commit();
        ContentValues cv = new ContentValues();
        cv.put(SettingsEntity.COLUMN_FTP, address);
        cv.put(SettingsEntity.COLUMN_PORT, port);
        cv.put(SettingsEntity.COLUMN_USER, user);
        cv.put(SettingsEntity.COLUMN_PASSWORD, password);
        // Returns the new row id, which tests use as the server's id, for example to find its
        // notification.
        return DBWorker.getInstance().insert(SettingsEntity.TABLE_NAME, cv);
    }

    /** User u1 with two measured sensors and one computed from channel 1; returns its row id. */
    long serveSensors() throws Exception {
        serveFiles();
        return saveServer(mPort, "u1");
    }

    /** The files of serveSensors, with no server saved in the app. */
    void serveFiles() throws Exception {
        // Both users exist, but only u1 gets files here; u2 stays empty unless a test puts its
        // own.
        startServer("u1", "u2");
        put("u1", "topology.csv", TOPOLOGY, "UTF-8");
        // Channel 1 reads 50 and channel 2 reads 15, both with the same time stamp.
        putRegister("u1", "12.12.26;20:00:00;1;A;50", "12.12.26;20:00:00;2;A;15");
    }

    /** Starts the app as the launcher does, and runs on past the first load's start. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs create, start, resume and visible; idling for two seconds of looper time runs
        // the tasks posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    static void waitForSensors(MainActivity activity) throws InterruptedException {
        // Before the register is read the rows show the value -1, so waiting for three rows alone
        // is not enough.
        waitFor(() -> rows(activity).size() == 3 && !rows(activity).get(0).startsWith("Температура|-1"));
    }

    static String message(Dialog dialog) {
        // A missing dialog and a dialog without a message view both yield null rather than an
        // exception.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    void put(String user, String path, String text, String charset) throws Exception {
        File file = new File(mRoot, user + "/" + path);
        // mkdirs creates the user's home and any subfolders, such as the year and month folders
        // under DAT.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
    }

    /** The register file of the current hour, with one "date;time;channel;mode;value" line a row. */
    void putRegister(String user, String... rows) throws Exception {
        // The path follows the current clock: folders for the year and month, then a file named by
        // hour, day, month and two-digit year. That makes it the current hour's register.
        String path = "DAT/" + new SimpleDateFormat("yyyy/MM/HHddMMyy").format(new Date()) + ".CSV";
        // Registers are written in Windows-1251, unlike the topology files, which are UTF-8.
        put(user, path, HEADER + String.join("\n", rows) + "\n", "Windows-1251");
    }

    /** Runs the main looper, with short real waits for the FTP threads, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds of real time. If done never holds, the
        // method returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // The real sleep gives the FTP threads time to work, and idle then runs the callbacks
            // they posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each row of the list as "title|value|lowCritical|lowAttention|hightAttention|hightCritical|time|colour". */
    static List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView builds a fresh view for each row, so one position's text
            // never carries over into another.
            View view = list.getAdapter().getView(i, null, list);
            StringBuilder row = new StringBuilder();
            for (int id : new int[]{R.id.title, R.id.value, R.id.lowcritical, R.id.lowattention,
                    R.id.hightattention, R.id.hightcritical, R.id.datetime}) {
                row.append(((TextView) view.findViewById(id)).getText()).append('|');
            }
            // The background colour is printed as the eight hex digits of its ARGB int, so a row's
            // colour compares as text.
            rows.add(row.append(Integer.toHexString(((ColorDrawable) view.getBackground()).getColor())).toString());
        }
        return rows;
    }
}

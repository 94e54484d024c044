/*
 * Runs the real app once under Robolectric and prints, under Russian labels, the screen it ended
 * on, the status text, each server in the spinner and each sensor row. It asserts nothing and only
 * reports.
 */
package com.obletia.ftpclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric as a phone would and prints its first screen. Not part of the
 * test run: see README. -Dserver=address:port:user:password saves a server before the start.
 */
public class Launcher extends FtpTestCase {

    @Test
    public void launch() throws Exception {
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            // The limit of 4 keeps any colons after the user name inside the password part.
            String[] parts = server.split(":", 4);
            saveServer(parts[0], parts[1], parts[2], parts[3]);
        }

        // The activity is built step by step in the order a phone runs, and the result is read
        // after the waits below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Sixty rounds advance the looper 100 ms each, six seconds in all, with a short real sleep
        // in each round for the FTP threads.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no saved server MainActivity starts the settings screen, so that screen's name is
        // printed instead of the main one.
        System.out.println("Экран: " + (next == null ? MainActivity.class.getName() : next.getComponent().getClassName()));
        System.out.println("Статус: " + ((TextView) activity.findViewById(R.id.status)).getText());
        Spinner spinner = (Spinner) activity.findViewById(R.id.ftpSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("Сервер: " + ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
        }
        for (String row : rows(activity)) {
            System.out.println("Датчик: " + row);
        }
    }
}

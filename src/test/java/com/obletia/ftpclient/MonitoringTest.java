/*
 * Robolectric tests of the monitoring service. The main screen's button starts and stops
 * AnaliticService. The service posts one notification per saved server summing up its out-of-range
 * values, and it refreshes the screen's status. A second test covers the service's helper that
 * picks the Russian plural of "value".
 */
package com.obletia.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.obletia.ftpclient.service.AnaliticService;
import com.obletia.ftpclient.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

public class MonitoringTest extends FtpTestCase {

    @Test
    public void buttonRunsTheServiceUntilPressedAgain() throws Exception {
        // u1 keeps the standard files. u2 gets one measured sensor at 50, inside its limits, and
        // one sensor with no channel.
        long id = serveSensors();
        put("u2", "topology.csv", "Второй;A;7;;10;20;80;90\nБез канала;C;;5*2;0;0;0;0\n", "UTF-8");
        putRegister("u2", "12.12.26;20:00:00;7;A;50");
        long second = saveServer(mPort, "u2");
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity activity = start();
        waitForSensors(activity);
        TextView status = (TextView) activity.findViewById(R.id.status);
        // Clearing the status lets the test see the service write it again.
        status.setText("");

        Button button = (Button) activity.findViewById(R.id.stopBtn);
        button.performClick();
        assertTrue(prefs.getBoolean(Constants.IS_WORK_SERVICE, false));
        assertEquals("ОСТАНОВИТЬ МОНИТОРИНГ", button.getText().toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        long timers = timers();
        // The service is built from the intent the button started, then given two start commands
        // with start ids 1 and 2.
        ServiceController<AnaliticService> service = Robolectric.buildService(AnaliticService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).size() == 2 && text(notifications, id).contains("вне") && text(notifications, second).contains("Все") && status.length() > 0);

        // Notification ids are the server row ids. For u1, pressure 15 and the computed flow 100
        // fall outside 20 to 80, hence two values.
        assertEquals("2 значения вне диапазона", text(notifications, id));
        assertEquals("Все данные в пределах диапазонов", text(notifications, second));
        assertTrue(status.getText().toString().startsWith("Последнее обновление данных: "));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AnaliticService.class);
        // Reporting the service as running makes the second click take the stop path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        button.performClick();
        assertFalse(prefs.getBoolean(Constants.IS_WORK_SERVICE, true));
        assertEquals("ЗАПУСТИТЬ МОНИТОРИНГ", button.getText().toString());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
        // The thread count returns to its value from before the service started, so the service
        // leaves no Timer thread behind.
        waitFor(() -> timers() == timers);
        assertEquals(timers, timers());
    }

    static long timers() {
        // java.util.Timer names its threads "Timer-" plus a number by default, so this counts live
        // timers.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    static String text(NotificationManager notifications, long id) {
        // Notifications are looked up by the server's row id cast to int.
        Notification notification = shadowOf(notifications).getNotification((int) id);
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void countsTakeTheRussianPlural() {
        AnaliticService service = Robolectric.buildService(AnaliticService.class).create().get();
        // The form follows the last digits. 1 and 21 take "значение", 2, 4 and 22 take "значения",
        // and 5, 11 and 20 take "значений"; 11 shows that the teens override the last digit.
        assertEquals("значение", service.getSclonString(1));
        assertEquals("значения", service.getSclonString(2));
        assertEquals("значения", service.getSclonString(4));
        assertEquals("значений", service.getSclonString(5));
        assertEquals("значений", service.getSclonString(11));
        assertEquals("значений", service.getSclonString(20));
        assertEquals("значение", service.getSclonString(21));
        assertEquals("значения", service.getSclonString(22));
    }
}

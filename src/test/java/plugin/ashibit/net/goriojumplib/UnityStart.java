/*
 * Runs the plug-in end to end under Robolectric and prints each result instead of asserting. In
 * order, it posts an immediate notification, schedules an alarm and fires it by hand, starts the
 * notification service directly and waits for it to stop, and lists the notifications then active.
 * Last, it opens a browsable link through whichever activity the manifest routes it to and prints
 * the saved preferences and the activity started next.
 */
package plugin.ashibit.net.goriojumplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Unity's part under Robolectric, the Android host here, and prints what the plug-in
 * gives back. Run: mvn test -Dtest=UnityStart [-Dlink=... -Dtitle=... -Dmessage=... -Dseconds=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "round1_rmc://open");
        String title = System.getProperty("title", "Reminder");
        String message = System.getProperty("message", "Come back and play");
        // Integer.getInteger falls back to 2 when the property is missing or is not a number.
        int seconds = Integer.getInteger("seconds", 2);
        Application app = RuntimeEnvironment.getApplication();

        // Unity's player activity starts, then the C# scripts call the plug-in.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        LocaleNotification plugin = new LocaleNotification();
        System.out.println("AddNotification returned " + plugin.AddNotification(message));

        // The clock is read just before startService, so the printed delay comes out near
        // seconds*1000, about 2000 ms with the default.
        long now = System.currentTimeMillis();
        plugin.startService(title, message, seconds);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println("startService set an alarm in " + (alarm.getTriggerAtMs() - now) + " ms; sending it now");
        // Sending the PendingIntent and idling the main looper stands in for the alarm going off,
        // so its receiver posts now instead of after the delay.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // This runs the service directly with the same message and seconds, apart from the alarm
        // path above.
        Intent intent = new Intent(app, LocaleNotificationService.class)
                .putExtra("Message", message).putExtra("Seconds", seconds);
        ServiceController<LocaleNotificationService> service =
                Robolectric.buildService(LocaleNotificationService.class, intent).create().startCommand(0, 1);
        // There is no time limit: the run polls every 50 ms for as long as the service takes to
        // stop itself.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(50);
        }
        // Only notifications still active are listed, so one that a later post replaced under the
        // same id shows just once.
        for (StatusBarNotification posted :
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE)
                    + " / " + n.extras.get(Notification.EXTRA_TEXT)
                    + "; a tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo receiver = app.getPackageManager().resolveActivity(view, 0);
        // A link that no activity accepts ends the run here, with nothing opened or saved.
        if (receiver == null) {
            System.out.println("no activity opens " + link);
            return;
        }
        // The resolved component is set on the view intent so the receiving activity gets the link
        // as the system would deliver it.
        Robolectric.buildActivity(IntentReceiveActivity.class,
                view.setComponent(receiver.getComponentInfo().getComponentName())).create();
        // Advancing the main looper by 10 ms lets the activity's delayed hand-over run before the
        // preferences and the started activity are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        System.out.println("linkDay=" + prefs.getString("linkDay", null) + " urlScheme=" + prefs.getString("urlScheme", null));
        System.out.println("started " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

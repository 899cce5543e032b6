/*
 * Robolectric tests that drive the plug-in the way Unity would. The Unity player activity is set
 * up before each test. The tests then open links through IntentReceiveActivity, post and schedule
 * notifications through LocaleNotification, and start LocaleNotificationService directly. Link
 * tests read back what was saved in the package-named SharedPreferences and check that the Unity
 * player was started. Notification tests read posts from the shadowed NotificationManager and
 * alarms from the shadowed AlarmManager. Alarms are fired by hand, and the main looper is idled so
 * their receiver runs.
 */
package plugin.ashibit.net.goriojumplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * Both fields are set again in startUnity before every test. The notifications field is a
     * shadow over the app's NotificationManager, so anything the plug-in posts during a test can
     * be read back from it.
     */
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void startUnity() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Setting up the stub player activity makes it UnityPlayer.currentActivity before any
        // plug-in call, as it would be inside the game.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }

    /**
     * Only create() runs, so the test sees the activity straight after onCreate, before anything
     * it posted to the main looper has run.
     */
    private IntentReceiveActivity openLink(Intent intent) {
        return Robolectric.buildActivity(IntentReceiveActivity.class, intent).create().get();
    }

    private void assertHandedToUnity(IntentReceiveActivity activity) {
        // The hand-over to Unity is not immediate: the second test sees the activity still open
        // before this point. Advancing the main looper by 10 ms lets that posted work run before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private SharedPreferences prefs() {
        // This is the package-named private preferences file in which the tests expect linkDay and
        // urlScheme.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void linkSavesDayAndUrlThenOpensUnity() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("round1_rmc://open?id=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager, instead of naming the class, checks that the
        // manifest routes a browsable round1_rmc link to an activity. If it does not,
        // resolveActivity gives null and this line throws.
        Intent resolved = new Intent(view).setComponent(
                app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        IntentReceiveActivity activity = openLink(resolved);

        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1, and there is no zero padding: the third
        // month's seventh day gives year/3/7, not year/03/07.
        String day = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH);
        assertEquals(day, prefs().getString("linkDay", null));
        assertEquals("round1_rmc://open?id=7", prefs().getString("urlScheme", null));
        assertHandedToUnity(activity);
    }

    @Test
    public void otherLinkSavesNothingAndBackWaitsForTheHandOver() {
        // An https link sent straight to the activity: nothing may be saved, yet the hand-over to
        // Unity must still happen.
        IntentReceiveActivity activity = openLink(
                new Intent(app, IntentReceiveActivity.class).setData(Uri.parse("https://example.com/")));
        // Back is pressed before the hand-over has run, and the activity must stay open rather
        // than cut the hand-over short.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("linkDay"));
        assertFalse(prefs().contains("urlScheme"));
        assertHandedToUnity(activity);
    }

    @Test
    public void alarmPostsTheReceiversNotificationAndALaterOneReplacesIt() throws Exception {
        // The tap intent of this immediate notification is kept so the test can show later that
        // stopService leaves it alive.
        new LocaleNotification().AddNotification("now");
        PendingIntent nowTap = notifications.getAllNotifications().get(0).contentIntent;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 30 days in ms is more than an int holds.
        for (int seconds : new int[] {60, 30 * 24 * 3600}) {
            // The clock is read before startService, so the trigger time must be at least
            // seconds*1000 later, with 1000 ms of slack for time passing. For 60 s the delay must
            // fall in [60000, 61000).
            long before = System.currentTimeMillis();
            new LocaleNotification().startService("Title", "after " + seconds, seconds);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            long delay = alarm.getTriggerAtMs() - before;
            // For 2592000 s the window is [2592000000, 2592001000) ms, computed in long because of
            // the 1000L.
            assertTrue(delay >= seconds * 1000L && delay < seconds * 1000L + 1000);
            // This stands in for the system firing the alarm; idle() then runs the receiver so it
            // posts before the next round.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        new LocaleNotification().stopService();
        // stopService must clear the pending alarm that the last round scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(shadowOf(nowTap).isCanceled());
        // Three posts leave two notifications, so both alarm posts shared id 20150820 and the
        // later text replaced the earlier one.
        assertEquals(2, notifications.size());
        Notification n = notifications.getNotification(20150820);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("after 2592000", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("after 2592000", n.tickerText);
        assertEquals(app.getApplicationInfo().icon, n.icon);
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void addNotificationPostsNowAndBringsUnityToFront() {
        // AddNotification posts at once under the fixed title Game and returns true.
        assertTrue(new LocaleNotification().AddNotification("hello"));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("hello", n.tickerText);
        assertEquals(app.getApplicationInfo().icon, n.icon);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
        // Only REORDER_TO_FRONT is set, so a tap brings an existing Unity activity forward instead
        // of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags());
    }

    /**
     * The service is started as the system would start it, with Seconds set to 1. When stop is
     * true, stopService is called 300 ms in, during that wait. The helper then polls every 50 ms,
     * for at most 100 rounds (about 5 s), until the service stops itself.
     */
    private void runService(String message, boolean stop) throws Exception {
        Intent intent = new Intent(app, LocaleNotificationService.class).putExtra("Message", message).putExtra("Seconds", 1);
        // This fails when the manifest does not declare the service for this intent.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<LocaleNotificationService> service =
                Robolectric.buildService(LocaleNotificationService.class, intent).create().startCommand(0, 1);
        Thread.sleep(300);
        if (stop) {
            new LocaleNotification().stopService();
        }
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceWaitsThenPostsTheMessage() throws Exception {
        long start = System.currentTimeMillis();
        runService("later", false);
        // Taking at least 1000 ms shows the service waited for its Seconds extra before posting.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("later", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopServiceDuringTheWaitPostsNothing() throws Exception {
        // stopService lands inside the one-second wait, so the service must stop itself without
        // posting.
        runService("cancelled", true);
        assertEquals(0, notifications.size());
    }
}

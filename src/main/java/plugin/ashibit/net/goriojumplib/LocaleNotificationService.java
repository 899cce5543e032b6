/*
 * Delays a notification on the IntentService worker thread. It waits the number of seconds in the
 * "Seconds" extra, then shows "Message" through LocaleNotification.AddNotification.
 * LocaleNotification.stopService can stop it by clearing the shared volatile flag, which is read
 * after each wait.
 */
package plugin.ashibit.net.goriojumplib;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class LocaleNotificationService extends IntentService {
    public static volatile boolean shouldContinue = true;

    public LocaleNotificationService() {
        super("LocaleNotificationService");
    }

    public LocaleNotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message=intent.getStringExtra("Message");
        // If no "Seconds" extra is given, the delay is 15 seconds.
        int seconds=intent.getIntExtra("Seconds",15);
        
        // The flag is reset for each new intent, so a stopService call made before this point has
        // no effect on it.
        shouldContinue=true;

        Log.d("LocaleNotificationService", "onHandleIntent Start : " + seconds);
        
        long endTime = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < endTime) {
            Log.d("LocaleNotificationService", "onHandleInten " + String.valueOf(endTime));

            synchronized (this) {
                try {
                    Log.d("LocaleNotificationService", "wait start");
                    // Each wait lasts only the time left until endTime. The flag is checked after
                    // the wait, so clearing it cancels the notification only if it happens before
                    // the wait ends.
                    wait(endTime - System.currentTimeMillis());
                    if ( ! shouldContinue){
                        Log.d("LocaleNotificationService", "cancel");
                        stopSelf();
                        break; 
                    }
                    Log.d("LocaleNotificationService", "notification start");
    
			new LocaleNotification().AddNotification(message);
                } catch (Exception e) {
                    Log.e("LocaleNotificationService", "notification failed", e);
                }
            }
        }
    }
}

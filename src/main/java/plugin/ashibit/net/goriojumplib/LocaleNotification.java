/*
 * Schedules, cancels and shows local notifications for a Unity game, always through the context of
 * UnityPlayer.currentActivity. startService sets an alarm that, after the given seconds,
 * broadcasts title and message to LocaleNotificationReceiver, which builds the notification.
 * stopService clears the flag that LocaleNotificationService reads and cancels that alarm by
 * rebuilding the same PendingIntent. AddNotification posts a notification at once, and a tap
 * brings the existing Unity activity to the front.
 */
package plugin.ashibit.net.goriojumplib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocaleNotification {
    //ローカル通知を登録する。
    public void startService(String title, String message, int seconds) {
        //UnityActivityを取得
        Activity unity_activity = UnityPlayer.currentActivity;
        Context context = unity_activity.getApplicationContext();
        
        //ローカル通知の情報を表すIntentを設定
        Intent intent = new Intent(context, LocaleNotificationReceiver.class);
        intent.putExtra("Title", title);
        intent.putExtra("Message", message);
        // The receiver uses this value as the notification ID, so each scheduled notification
        // replaces the one shown before it.
        intent.putExtra("PRIMARY_KEY", 20150820);
        
        //指定秒数後にアラームを起動するように設定
        PendingIntent sender = PendingIntent.getBroadcast(context, 20150820, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        //アラーム情報を追加
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The multiplication is done in long to avoid int overflow; seconds = 60 gives now + 60000
        // ms. RTC_WAKEUP wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds * 1000L), sender);
    }

	public void stopService(){
		// Clears the flag that LocaleNotificationService checks after each wait.
		LocaleNotificationService.shouldContinue = false;
		// Cancels the alarm that startService set, found by the same request code and receiver.
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		// PendingIntent matching ignores extras, so a bare intent with the same receiver and
		// request code finds the alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 20150820, new Intent(context, LocaleNotificationReceiver.class), 0);
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(sender);
	}

    //ユニティのActivityに戻れるように、とりあえず全パッケージからIntentでLoad
    public Boolean AddNotification(String message) {

		Log.i("Unity","START sendNotification()");

		//UnityActivityを取得
		Activity unity_activity = UnityPlayer.currentActivity;
		Context context = unity_activity.getApplicationContext();
        Class<?> unity_class;
        try {
            // The class is loaded by name, so if it is missing the method returns false and posts
            // nothing.
            unity_class = unity_activity.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }

        //こんなに大きい必要無いけどランダムなID作成
        int notification_id = (int)(Math.random() * 10000) + 1;

        Intent notifyIntent = new Intent(context, unity_class);
        //既存のActivityを前面に移動させる
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Request code 0 is shared by every call, so all these notifications use one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(
		context, 
		0, 
		notifyIntent, 
		PendingIntent.FLAG_UPDATE_CURRENT);

		// アイコンの取得(今回はアプリと同じアイコン)
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// If the package lookup fails, the method returns false before any notification is
			// built.
			ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		int icon = ai.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		// アプリ名もしくは通知の件名
		CharSequence contentTitle = unity_activity.getTitle();

		// 通知ステータスを作成
		Notification notification = new NotificationCompat.Builder(context)
			.setContentIntent(pendingIntent)
			// ステータスバーに表示されるテキスト（一瞬だけ表示される）
			.setTicker(message)
			.setSmallIcon(icon)
			.setContentTitle(contentTitle)
			// 通知の詳細
			.setContentText(message)
			.setLargeIcon(largeIcon)
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setAutoCancel(true)
			.build();
		// 通知サービスを取得
		NotificationManager notificationManager = (NotificationManager) unity_activity
			.getSystemService(Context.NOTIFICATION_SERVICE);

		// 通知を実行
		notificationManager.notify(notification_id, notification);

		Log.i("Unity","END sendNotification()");

		return true;
    }

}

/*
 * Fires when the alarm set by LocaleNotification.startService goes off. It reads the title,
 * message and ID from the broadcast intent and builds a notification with the app icon, sound,
 * lights and vibration. Tapping the notification opens UnityPlayerNativeActivity, and the
 * notification then clears itself.
 */
package plugin.ashibit.net.goriojumplib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class LocaleNotificationReceiver  extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	    //インテントから各種情報を取得
	    final String message = intent.getStringExtra("Message");    //アプリで決めたメッセージ内容
	    //メッセージに送られてきたIDを変数に格納
		int notificationId = intent.getIntExtra("PRIMARY_KEY", 0);
	    //アプリから指定された通知のタイトルを変数に格納
		final String title = intent.getStringExtra("Title");

	    //コンテキストとリクエスト・コード、インテントとフラグを指定してPendingIntentを取得
	    // Taps open Unity's activity. The request code is the notification ID, not 0, so that
	    // FLAG_CANCEL_CURRENT leaves alone the PendingIntent that AddNotification's notifications share.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, new Intent(context, com.unity3d.player.UnityPlayerNativeActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

		// アイコンの取得(アプリと同じアイコン)
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// If the lookup fails, the receiver returns and the broadcast shows nothing.
			ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		int icon = ai.icon;
		// The icon is decoded from the app's launcher icon resource, the same one used as the
		// small icon.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);


	    //通知を作成
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	                .setContentIntent(pendingIntent)            //インテントを設定
	                .setTicker(message)                         //ステータスバーにメッセージ表示
	                .setSmallIcon(icon)               			//通知アイコンを設定
	                .setContentTitle(title)                     //通知のタイトルを設定
	                .setContentText(message)                //通知のメッセージを設定
					.setLargeIcon(largeIcon)
					.setWhen(System.currentTimeMillis());

	    //オプションとして音、ランプ、振動を設定
	    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

	    NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // With auto-cancel set, tapping the notification removes it.
	    builder.setAutoCancel(true);

	    //通知を表示
	    notificationManager.notify(notificationId, builder.build());


	}

}

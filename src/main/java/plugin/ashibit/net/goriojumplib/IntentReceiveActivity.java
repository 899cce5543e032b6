/*
 * Handles launches that arrive with a URL and then passes control to Unity's player activity. When
 * the URL contains "round1_rmc", the current date and the full URL are saved in app-private
 * SharedPreferences. onCreate keeps the instance in a static field and posts a delayed message.
 * The static handler then starts UnityPlayerNativeActivity, finishes this activity and clears the
 * field.
 */
package plugin.ashibit.net.goriojumplib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;

public class IntentReceiveActivity extends Activity {
	
	private static Activity mThisActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context	context	= getApplicationContext();
		
		//起動したActivityのURLスキーマを抽出
		Intent		intent		= getIntent();
		Uri			uri			= intent.getData();
		String		urlScheme	= uri.toString();
		Log.d("gorioJump",urlScheme);
		//round1_rmc:経由でURLスキーマが指定された場合のみ保存する
		if(-1 < urlScheme.indexOf("round1_rmc")){
			//起動した日時を保存する
			Calendar now = Calendar.getInstance();
			// Builds an unpadded date such as "2015/8/20"; Calendar.MONTH counts from 0, so one is
			// added.
			String	nowString =  	"" + now.get(Calendar.YEAR) +"/";
					nowString +=	(now.get(Calendar.MONTH) + 1) +"/";
					nowString +=	now.get(Calendar.DAY_OF_MONTH);

			//リンク経由で起動した場合のみ保存する
			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("linkDay",nowString);
			editor.putString("urlScheme",urlScheme);
			editor.commit();
		}
		mThisActivity = IntentReceiveActivity.this;
		// The 10 ms delay lets onCreate return before the handler switches activities.
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	private static Handler mMoveActivityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(null != mThisActivity){
				Intent intentNormalActivity = new Intent(mThisActivity.getApplication(), 
                    																com.unity3d.player.UnityPlayerNativeActivity.class);
				mThisActivity.startActivity(intentNormalActivity);
				mThisActivity.finish();
				// Clearing the field makes any later message a no-op and drops the reference to
				// the finished activity.
				mThisActivity = null;
			}
		}
	};
	/**
	 * Left empty so the back button does nothing during the hand-off.
	 */
	@Override
	public void onBackPressed() {
	}
}

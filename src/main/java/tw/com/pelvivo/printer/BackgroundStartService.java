/*
 * Android service that holds a partial wake lock, capped at one hour, from onCreate until
 * onDestroy, and on every start command goes foreground with a minimal notification and then
 * schedules AdjustmentActivity to open 500 ms later on the main thread.
 */
package tw.com.pelvivo.printer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BackgroundStartService extends Service {
	private static final String LOG_TAG = "BackgroundStartService";
	/**
	 * Same ID as AutoStartService's notification, so whichever posts last replaces the other.
	 */
	private static final int FULL_SCREEN_NOTIFICATION_ID = 1001; // 全屏 Activity啟動通知ID
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		// 取得PowerManager實例
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// 創建WakeLock，並設置其類型為PARTIAL_WAKE_LOCK（保持CPU運行，忽略螢幕關閉請求）
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Printer:ServiceWakeLock");
		//		 計算1小時的毫秒數並設置WakeLock持續1小時後自動釋放
		final long ONE_HOUR = 60 * 60 * 1000L; // 60分鐘 * 60秒 * 1000毫秒
//		 獲取WakeLock並設置其持續1小時後自動釋放
		wakeLock.acquire(ONE_HOUR);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand called, intent=" + intent);

		// The notification uses the channel ID "AdjustmentDeviceCommandReceiveService" but this
		// class never creates that channel, so on API 26+ it has to exist already.
		startForeground(FULL_SCREEN_NOTIFICATION_ID, buildNotification());
		// 進行全屏Activity啟動
		startAdjustmentActivity();
		// Each start command schedules one more activity launch, so repeated starts open the
		// activity repeatedly.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() called");
		// 釋放WakeLock資源
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification buildNotification() {
		String channelName = getString(R.string.app_name);

		return new NotificationCompat.Builder(this, "AdjustmentDeviceCommandReceiveService")
				.setContentTitle(channelName)
				.setContentText("列印程式啟動中")
				.build();
	}

	private void startAdjustmentActivity() {
		// 启动全屏 Activity
		Intent intent = new Intent(this, AdjustmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 延迟 0.5 秒后启动 Activity
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			this.startActivity(intent);
		}, 500);

	}
}

/*
 * WorkManager worker that opens AdjustmentActivity when run: on API 29+ it posts a high-priority,
 * call-category notification whose full-screen and content intents both launch the activity, and
 * below that it sends the PendingIntent directly. doWork reports success whether or not the
 * notification could be shown.
 */
package tw.com.pelvivo.printer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {
	private static final int FULL_SCREEN_NOTIFICATION_ID = 1001; // 全屏 Activity啟動通知ID
	/**
	 * Set only inside notificationTriggerStart, after the check in determineIfNotificationNeeded
	 * has already run.
	 */
	private NotificationChannel channel = null;

	public NotificationWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		boolean shouldShowNotification = determineIfNotificationNeeded();
		// 進行全屏Activity啟動
		if (shouldShowNotification) {
			showNotificationToStartActivity();
		}

		return ListenableWorker.Result.success();
	}

	/**
	 * WorkManager creates a new worker instance for each run, so on a fresh instance channel is
	 * still null and this returns true.
	 */
	private boolean determineIfNotificationNeeded() {
		return channel == null;
	}

	private void showNotificationToStartActivity() {
		Context context = getApplicationContext();
		Intent intent = getStartIntent(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			notificationTriggerStart(context, getPendingIntent(context, intent));
		} else {
			directStart(context, intent);
		}
	}

	private Intent getStartIntent(Context context) {
		Intent intent = new Intent(context, AdjustmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	private PendingIntent getPendingIntent(Context context, Intent intent) {
		// PendingIntent在API 31以上需要特別添加flag設置，否則會出錯
		int pendingIntentFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;

		// Request code 1001 keeps this PendingIntent separate from the one with request code 0 in
		// AutoStartService, so neither overwrites the other.
		return PendingIntent.getActivity(context, 1001, intent, pendingIntentFlag);
	}

	private void directStart(Context context, Intent intent) {
		try {
			PendingIntent pendingIntent = getPendingIntent(context, intent);
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("PendingIntentTest", "PendingIntent was canceled", e);
		}
	}

	private void notificationTriggerStart(Context context, PendingIntent pendingIntent) {
		Log.d("NotificationWorker", "顯示通知進入點");

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channel_id = "AdjustmentDeviceCommandReceiveService";
		String channelName = context.getString(R.string.app_name);

		// Only reached on API 29+, so this check always passes here; re-creating an existing
		// channel ID only updates its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.channel = new NotificationChannel(channel_id, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
				.setSmallIcon(R.drawable.ic_launcher_foreground)
				.setTicker(channelName)
				.setContentTitle(channelName)
				.setContentText("點擊以開啟應用程式")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_CALL)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// The same PendingIntent serves as content intent, so tapping the notification opens the
		// activity when the full-screen launch is not shown.
		builder.setFullScreenIntent(pendingIntent, true);

		// A SecurityException is only logged, and doWork still returns success.
		try {
			notificationManager.notify(FULL_SCREEN_NOTIFICATION_ID, builder.build());
			Log.d("NotificationWorker", "顯示通知成功");
		} catch (SecurityException se) {
			Log.e("NotificationWorker", "無法顯示通知: " + se.getMessage());
		}
	}
}

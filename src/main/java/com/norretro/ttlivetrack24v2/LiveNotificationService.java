/*
 * Runs as a started foreground service. Each start command makes sure its notification channel
 * exists, builds one low-importance notification and moves the service into the foreground with
 * it. It refuses binding and asks the system to recreate it after it is killed.
 */
package com.norretro.ttlivetrack24v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Started by LiveNotificarionReceiver at boot; goes into the foreground with its notification.
 */
public class LiveNotificationService extends Service {

	private static final String CHANNEL_ID = "LiveNotification";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		// From Android O a notification needs a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Live notifications", NotificationManager.IMPORTANCE_LOW);
			// Calling this on every start is harmless, because creating a channel whose ID already
			// exists does not add a second channel.
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder
				.setContentTitle("TTLiveTrack24")
				.setContentText("Live notifications are on")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		// With a fixed ID, a repeated start replaces the same notification instead of adding
		// another.
		startForeground(NOTIFICATION_ID, notification);
		// A restart after a kill may deliver a null intent; this method never reads the intent, so
		// that case needs nothing extra.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * Exercises LiveNotificarionReceiver through a real boot broadcast under Robolectric. The receiver
 * must copy preferences from the TTLiveTrack24 file into AppSettings and start
 * LiveNotificationService with a set action, unless the notify switch is stored as off or the
 * intent is not a boot. The started intent is then used to build and run the service, to check
 * that it enters the foreground with a notification on a registered channel.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveNotificarionReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences.Editor prefs() {
		return app.getSharedPreferences("TTLiveTrack24", Context.MODE_PRIVATE).edit();
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the queued broadcast before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRestoresSettingsAndStartsServiceInForeground() {
		// commit writes synchronously, so the values are in place before the receiver reads them.
		prefs().putString("user", "pilot").putString("userID", "42").putString("password", "secret").commit();
		boot();

		assertEquals("pilot", AppSettings.user);
		assertEquals("42", AppSettings.userID);
		assertEquals("secret", AppSettings.password);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LiveNotificationService.class.getName(), started.getComponent().getClassName());
		assertEquals("ttlivetrack24.com.stop.LiveNotificationServiceSTART", started.getAction());

		// Creating and then starting the service follows the lifecycle the system would run for
		// this intent.
		LiveNotificationService service = Robolectric.buildService(LiveNotificationService.class, started).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertFalse(shadowOf(service).isForegroundStopped());
		// Looking the channel up by the notification's own channel ID shows the service registered
		// it.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
	}

	@Test
	public void startsNothingWhenSwitchedOffOrOnAnotherAction() {
		prefs().putBoolean("bNotifyLiveFriend", false).commit();
		// Setting true beforehand shows that the false read back below came from the stored
		// preference.
		AppSettings.setbNotifyLiveFriend(true);
		boot();
		assertFalse(AppSettings.getbNotifyLiveFriend());
		assertNull(shadowOf(app).getNextStartedService());

		// Removing the stored false switch leaves the non-boot action as the only reason for
		// nothing to start.
		prefs().clear().commit();
		// Calling onReceive directly skips broadcast delivery, so no looper idling is needed.
		new LiveNotificarionReceiver().onReceive(app, new Intent(Intent.ACTION_MAIN));
		assertNull(shadowOf(app).getNextStartedService());
	}
}

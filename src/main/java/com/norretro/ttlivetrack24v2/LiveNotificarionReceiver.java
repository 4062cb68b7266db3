package com.norretro.ttlivetrack24v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class LiveNotificarionReceiver extends BroadcastReceiver  {

	private static final String ACTION_START_SERVICE = "ttlivetrack24.com.stop.LiveNotificationServiceSTART";
	Intent serviceIntent;

	@Override
	public void onReceive(Context ctx, Intent intent) {

		//This is a "Context" this is passed in
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("LIVENOTIFY", "Starting intent");

			// Create appsettings so we can allow other code to query the app state

			AppSettings.SetContext(ctx);

			// With no saved value, notifications default to on.
			SharedPreferences getuser = ctx.getSharedPreferences("TTLiveTrack24", Context.MODE_PRIVATE);

			getuser.getString("user","");
			getuser.getString("userID","");
			getuser.getString("password","");
			getuser.getBoolean("bNotifyLiveFriend",true);

			AppSettings.setuser(getuser.getString("user", ""));
			AppSettings.setuserID(getuser.getString("userID", ""));
			AppSettings.setpassword(getuser.getString("password", ""));

			//We need it booleen too
			AppSettings.setbNotifyLiveFriend(getuser.getBoolean("bNotifyLiveFriend",true));

			if (AppSettings.getbNotifyLiveFriend())

			{

				// From Android O, a background start must use startForegroundService, and the
				// service must then call startForeground within a few seconds.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//If its Oreo or above and also the notify enable flag is on
					Intent startIntent = new Intent(ctx, LiveNotificationService.class);
					startIntent.setAction(ACTION_START_SERVICE);
					ctx.startForegroundService(startIntent);

				} else {

					//Below Oreo - Start Service
					new Intent(ctx, LiveNotificationService.class).setAction(ACTION_START_SERVICE);
					ctx.startService(new Intent(ctx, LiveNotificationService.class));

				}
			}
		}

	}
}

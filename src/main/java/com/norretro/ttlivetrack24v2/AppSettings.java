/*
 * Holds the user's login, notification switch and server address in static fields that any code
 * can set and read without an instance. Nothing here stores them anywhere, so they last only while
 * the process lives and start as null or false.
 */
package com.norretro.ttlivetrack24v2;

import android.content.Context;

/**
 * The app's state, kept in static fields so that any code can query it.
 */
public class AppSettings {

	public static Context context;
	/**
	 * Package-private and without getters, so code in this package reads user, userID and password
	 * directly, as the receiver test does after a boot.
	 */
	static String user;
	static String userID;
	static String password;
	private static boolean bNotifyLiveFriend;
	private static String LeonardoXC_Server;

	public static void SetContext(Context ctx) { context = ctx; }

	public static void setuser(String u) { user = u; }

	public static void setuserID(String id) { userID = id; }

	public static void setpassword(String p) { password = p; }

	public static void setbNotifyLiveFriend(boolean b) { bNotifyLiveFriend = b; }

	public static boolean getbNotifyLiveFriend() { return bNotifyLiveFriend; }

	public static void setLeonardoXC_Server(String server) { LeonardoXC_Server = server; }

	public static String getLeonardoXC_Server() { return LeonardoXC_Server; }
}

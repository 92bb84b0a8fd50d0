/*
 * Static, process-wide lookups of app settings: the last segment of the package name, a storage
 * folder derived from it, the first service declared in the manifest, and the manifest meta-data
 * under com.jalvenex.gamelibrary.* keys. Most getters cache their first non-null result in a
 * static field, so later calls ignore the Context passed in. A null result, from a missing key or
 * a failed lookup, is not cached and is looked up again on the next call. Delay and game mode are
 * read again on every call.
 */
package com.jalvenex.gamelibrary.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import com.jalvenex.gamelibrary.GameService;

import java.io.File;

public abstract class InfoHelper {

	private static String packageName;
	private static File mainDirectory;
	private static Class<GameService> gameService;
	private static String url;
	private static String resourceUrl;
	private static String publicUrl;
	/**
	 * This value is kept only when the meta-data lookup throws. A bundle without the DELAY key
	 * gives 0 from getInt, and that 0 replaces this value.
	 */
	private static int delay = 2000;
	/**
	 * Returned until a GAMEMODE meta-data string is found; a later missing key leaves the last
	 * value in place.
	 */
	private static String gameMode = "private";
	
	private static String base64EncodedPublicKey;

	public static String getPackageName(Context context) {
		if (packageName == null) {
			String tmp = context.getPackageName();
			// Keeps the text after the last dot, so com.example.mygame gives mygame. A name
			// without dots is kept whole, because lastIndexOf returns -1 and -1 + 1 is 0.
			packageName = tmp.substring(tmp.lastIndexOf(".") + 1);
		}
		return packageName;
	}

	public static File getMainDirectory(Context context) {
		if (mainDirectory == null) {
			String tmp = InfoHelper.getPackageName(context);
			if (tmp != null) {
				// Lives on external storage under jalvenex/<name>; needs storage permission to be
				// written.
				mainDirectory = new File(Environment.getExternalStorageDirectory(), "/jalvenex/" + tmp + "/");
			} 
		}
		return mainDirectory;
	}
	
	@SuppressWarnings("unchecked")
	public static Class<GameService> getServiceClass(Context context){
		// Takes the first service that the manifest declares for this package. If there is none,
		// or its class cannot be loaded, the exception is swallowed and null is returned, and the
		// lookup runs again on the next call.
		if(gameService == null){
			try {
				PackageManager pm = context.getPackageManager();
				String tmp = context.getPackageName();
				PackageInfo packageInfo = pm.getPackageInfo(tmp, PackageManager.GET_SERVICES);
				
				ServiceInfo[] services = packageInfo.services;
				
				if(services.length > 0){
					ServiceInfo service = services[0];
					// The cast is unchecked: whatever class is named first comes back typed as
					// Class<GameService> without a check that it extends GameService.
					gameService = (Class<GameService>) Class.forName(service.name);
				}
			} catch (Exception e) {
			}
		}
		return gameService;
	}
	
	public static String getUrl(Context context){
		if(url == null){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// metaData is null when the manifest has no meta-data, and a missing key gives
				// null. Either way the getter returns null.
				url = ai.metaData.getString("com.jalvenex.gamelibrary.URL");
			} catch (Exception e) {
			}
		}
		return url;
	}
	
	public static int getDelay(Context context){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// Not cached: each call repeats the package manager query.
				delay = ai.metaData.getInt("com.jalvenex.gamelibrary.DELAY");
			} catch (Exception e) {
			}
		return delay;
	}
	
	public static String getResourceUrl(Context context){
		if(resourceUrl == null){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				resourceUrl = ai.metaData.getString("com.jalvenex.gamelibrary.RESOURCE_URL");
			} catch (Exception e) {
			}
		}
		return resourceUrl;
	}
	
	public static String getPublicUrl(Context context){
		if(publicUrl == null){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				publicUrl = ai.metaData.getString("com.jalvenex.gamelibrary.PUBLIC_URL");
			} catch (Exception e) {
			}
		}
		return publicUrl;
	}
	
	public static String getGameMode(Context context){
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String gs = ai.metaData.getString("com.jalvenex.gamelibrary.GAMEMODE");
			if(gs != null){
				gameMode = gs;
			}
		} catch (Exception e) {
		}
		return gameMode;
	}
	
	public static String getBase64EncodedPublicKey(Context context){
		if(base64EncodedPublicKey == null){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				base64EncodedPublicKey = ai.metaData.getString("com.jalvenex.gamelibrary.BASE_64_ENCODED_PUBLIC_KEY");
			} catch (Exception e) {
			}
		}
		return base64EncodedPublicKey;
	}
}

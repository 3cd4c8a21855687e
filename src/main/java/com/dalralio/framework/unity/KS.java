/*
 * Static entry points, called from Unity, that read named values from a parameter string through
 * UnityParams where they need any, and forward them to the UnitySelmeTraAdapter singleton.
 * initializeGoldenEye is the exception: it goes to SelmeTra directly. The methods fall into groups
 * for logging, interstitial ads, rewarded videos and express ads. Placement lists arrive as one
 * string with names separated by newlines and are split before they are forwarded. No state is
 * kept here; besides getUnityActivity, only isExpressAdReady and loadedInterstitialAdCount return
 * a value to the caller.
 */
package com.dalralio.framework.unity;

import android.app.Activity;

import com.selmetra.UnitySelmeTraAdapter;

import net.vallara.SelmeTra;

/**
 * Static entry points called from Unity. Each one takes a single parameter string, parses it with
 * UnityParams, and forwards the work to the UnitySelmeTraAdapter singleton.
 */
public class KS {
	static final String CALL_BACK_ID_KEY = "callback_id";
	static final String DALRALIO_UNITY_OBJECT = "UnityDalralioSDKPlugin";
	/**
	 * Holds the fully qualified class name, com.dalralio.framework.unity.KS.
	 */
	public static final String TAG = KS.class.getName();
	
	/**
	 * Obtains the current Unity activity through UnityReflection; initializeGoldenEye needs it to
	 * be non-null to reach the Application.
	 */
	public static Activity getUnityActivity(){
		return UnityReflection.GetUnityActivity();
	}
	
	@UnityCallable
	public static void setEnableLog(String params_str) {
		// Writes a fixed DEBUG line with tag "Tag" to the Android log on every call, before the
		// flag is read, so the line appears even when logging is being switched off.
		android.util.Log.println(android.util.Log.DEBUG, "Tag", "setEnableLog");
		UnityParams params = UnityParams.parse(params_str);
		// Reads the key enableLog; the parsed boolean becomes the adapter's log setting.
		boolean isEnableLog = params.getBoolean("enableLog");
		UnitySelmeTraAdapter.getInstance().setEnableLog(isEnableLog);
	}

	@UnityCallable
	public static void initializeGoldenEye(String params_str) {
		// The parameter string is not read; initialization uses the Application of the Unity
		// activity, so an activity must exist when this is called.
		SelmeTra.getInstance().initializeFromGoldenEye(getUnityActivity().getApplication());
	}

	// ------------------ Interstitial Ad ---------------------------
	@UnityCallable
	public static void initInterstitialAds(String params_str) {
		// Takes no values from the parameter string.
		UnitySelmeTraAdapter.getInstance().initInterstitialAds();
	}

	@UnityCallable
	public static void activateInterstitialAdPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "activating placement names(pre split): " + placementNames);
		// Newline-separated names become an array, e.g. "main\nexit" gives {"main","exit"};
		// String.split drops trailing empty pieces, so "main\n" gives just {"main"}. The raw
		// string is logged before splitting.
		UnitySelmeTraAdapter.getInstance().activateInterstitialAdPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void deactivateInterstitialAdPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "deactivating placement names(pre split): " + placementNames);
		UnitySelmeTraAdapter.getInstance().deactivateInterstitialAdPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void loadInterstitialAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		// loadCount is the number of ads asked for; load, preload and fetch all pass the same
		// placement name and count, each to its own adapter call.
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().loadInterstitialAd(placementName, loadCount);
	}

	@UnityCallable
	public static void preloadInterstitialAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().preloadInterstitialAd(placementName, loadCount);
	}
	
	@UnityCallable
	public static void fetchInterstitialAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().fetchInterstitialAd(placementName, loadCount);
	}

	/**
	 * Unlike most entry points here, this one takes no parameter string.
	 */
	@UnityCallable
	public static void cancelInterstitialLoading() {
		UnitySelmeTraAdapter.getInstance().cancelInterstitialLoading();
	}

	@UnityCallable
	public static void showInterstitialAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		// showQuiet is passed straight through; what quiet display means is decided by the
		// adapter.
		boolean showQuiet = params.getBoolean("showQuiet");
		UnitySelmeTraAdapter.getInstance().showInterstitialAd(showQuiet);
	}

	@UnityCallable
	public static void clearInterstitialAd(String params_str) {
		// The parameter string is ignored.
		UnitySelmeTraAdapter.getInstance().clearInterstitialAd();
	}
	
	@UnityCallable
	public static void clearExpiredInterstitialAd() {
		UnitySelmeTraAdapter.getInstance().clearExpiredInterstitialAd();
	}

	/**
	 * Returns the adapter's count to Unity as a plain int.
	 */
	@UnityCallable
	public static int loadedInterstitialAdCount() {
		return UnitySelmeTraAdapter.getInstance().loadedInterstitialAdCount();
	}

	// ------------------Reward Video Ad ---------------------------

	@UnityCallable
	public static void initRewardedVideo(String params_str) {
		// The parameter string is not read.
		UnitySelmeTraAdapter.getInstance().initRewardedVideo();
	}

	@UnityCallable
	public static void activateRewardedVideoPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "activating placement names(pre split): " + placementNames);
		// Uses the same newline splitting as the interstitial placements, but forwards to adapter
		// methods named with RewardVideo rather than RewardedVideo.
		UnitySelmeTraAdapter.getInstance().activateRewardVideoPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void deactivateRewardedVideoPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		UnitySelmeTraAdapter.getInstance().log("UnitySelmeTra", "deactivating placement names(pre split): " + placementNames);
		UnitySelmeTraAdapter.getInstance().deactivateRewardVideoPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void loadRewardedVideo(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().loadRewardedVideo(placementName, loadCount);
	}

	@UnityCallable
	public static void preloadRewardedVideo(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().preloadRewardedVideo(placementName, loadCount);
	}
	
	@UnityCallable
	public static void fetchRewardedVideo(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		int loadCount = params.getInt("loadCount");
		UnitySelmeTraAdapter.getInstance().fetchRewardedVideo(placementName, loadCount);
	}

	@UnityCallable
	public static void showRewardedVideo(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		boolean showQuiet = params.getBoolean("showQuiet");
		UnitySelmeTraAdapter.getInstance().showRewardVideo(showQuiet);
	}

	@UnityCallable
	public static void clearRewardedVideo(String params_str) {
		UnitySelmeTraAdapter.getInstance().clearRewardVideo();
	}

	// ------------------ Express Ad ------------------------

	@UnityCallable
	public static void activateExpressAdPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		// Express ad placements are logged under the tag "ExpressAdTest" rather than
		// "UnitySelmeTra".
		UnitySelmeTraAdapter.getInstance().log("ExpressAdTest", "activating placement names(pre split): " + placementNames);
		UnitySelmeTraAdapter.getInstance().activateExpressAdPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void deactivateExpressAdPlacement(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementNames = params.getString("placementNames");
		UnitySelmeTraAdapter.getInstance().log("ExpressAdTest", "deactivating placement names(pre split): " + placementNames);
		UnitySelmeTraAdapter.getInstance().deactivateExpressAdPlacement(placementNames.split("\n"));
	}

	@UnityCallable
	public static void createExpressAdView(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		// Express ad calls carry a single placement name, not a newline-separated list.
		UnitySelmeTraAdapter.getInstance().createExpressAdView(placementName);
	}

	@UnityCallable
	public static void prepareExpressAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		UnitySelmeTraAdapter.getInstance().prepareExpressAd(placementName);
	}

	@UnityCallable
	public static boolean isExpressAdReady(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		// The readiness answer goes back to the Unity caller as a boolean.
		return UnitySelmeTraAdapter.getInstance().isExpressAdReady(placementName);
	}

	@UnityCallable
	public static void switchExpressAd(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		UnitySelmeTraAdapter.getInstance().switchExpressAd(placementName);
	}

	@UnityCallable
	public static void destroyExpressAdView(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String placementName = params.getString("placementName");
		UnitySelmeTraAdapter.getInstance().destroyExpressAdView(placementName);
	}

	@UnityCallable
	public static void LogFromUnity(String params_str) {
		UnityParams params = UnityParams.parse(params_str);
		String tag = params.getString("tag");
		String msg = params.getString("message");
		// Both tag and message come from Unity, so scripts write through the same adapter log as
		// the placement calls above.
		UnitySelmeTraAdapter.getInstance().log(tag, msg);
	}

}

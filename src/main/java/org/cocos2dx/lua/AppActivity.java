/*
 * Hosts the game on Android and carries requests and results between its Lua scripts and
 * AsynSdkReq. onCreate records the static instance, initialises sdkReq, asks for the notification
 * permission and builds a NotifyTimer whose ticks call sdkReq.getRet. The lifecycle methods
 * resume, pause and stop that timer, and memory warnings are passed on to sdkReq. Lua calls the
 * static entry points from its own thread, and those that touch the UI post their work to the UI
 * thread. Results flow back through setResult to the Lua global onSdkResult.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import com.solririo.utils.NotifyTimer;
import com.solririo.utils.PostPermissionUtlis;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity implements PostPermissionUtlis.PostCallback {
	private static final String SDK_RESULT_FUNCTION = "onSdkResult"; // the game's global Lua function
	/**
	 * Set in onCreate and read by every static entry point, so a call that comes before the
	 * activity exists throws NullPointerException.
	 */
	private static AppActivity instance;
	AsynSdkReq sdkReq;
	private NotifyTimer notifyTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		sdkReq = new AsynSdkReq();
		sdkReq.initSdk(this);
		sdkReq.onCreate(this, savedInstanceState);
		PostPermissionUtlis.requestPostPermission(this);
		// Built last, after initSdk; each tick runs getRet, and AppActivityTest shows this is how
		// queued results reach the game.
		notifyTimer = new NotifyTimer(sdkReq::getRet);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sdkReq.isEnablePullMsg()) {
			notifyTimer.Resume();
		}
	}

	@Override
	protected void onPause() {
		// Paused before super.onPause, so no result reaches the game while the activity is in the
		// background.
		notifyTimer.Pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		notifyTimer.Stop();
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		sdkReq.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		sdkReq.onLowMemory();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PostPermissionUtlis.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionGranted() { }

	@Override
	public void onPermissionDenied() {
		PostPermissionUtlis.enableNotification(this);
	}

	// Called by the game's Lua scripts, off the UI thread ========================================
	public static void doSdkReq(String json) {
		// Unparseable json leaves req null and it is passed on anyway; the tests show the game
		// then gets retCode -4.
		JSONObject req = null;
		try {
			req = new JSONObject(json);
		} catch (JSONException e) {
		}
		final JSONObject sdkReq = req;
		final AppActivity activity = instance;
		// Only posted here; the answer comes back later through setResult, not as a return value.
		activity.runOnUiThread(() -> activity.sdkReq.doSdkReq(sdkReq));
	}

	public static void checkInitSdk() {
		instance.sdkReq.checkInitSdk();
	}

	public static void cancelSdkReq() {
		instance.sdkReq.cancelSdkReq();
	}

	public static void limitPlay(final String title, final String info, final String ok) {
		final AppActivity activity = instance;
		activity.runOnUiThread(() -> activity.sdkReq.limitPlay(title, info, ok));
	}

	// Called by AsynSdkReq ================================================================
	public static void setResult(String result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(SDK_RESULT_FUNCTION, result);
	}

	public static void exitGame() {
		instance.finish();
	}
}

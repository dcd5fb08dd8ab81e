/*
 * Carries JSON requests from the game to platform features: login state, payment, quit and limit
 * dialogs, opening URLs and emulator detection. It also queues JSON results for the game to
 * collect. doSdkReq validates each request through parseReq, which stores the command in mSdkCmd.
 * The handler then queues a result with setRet, and setRet clears mSdkCmd so the next request can
 * proceed. Payment is asynchronous: doSdkPay keeps the request and leaves PAY pending, and the
 * GooglePayManager listener callbacks finish it later through setPayRet.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.lua.billing.GooglePayManager;
import org.json.JSONException;
import org.json.JSONObject;

public class AsynSdkReq implements PfHandler, PfProtocol, GooglePayManager.OnGpPaySupportListener {
	protected static final int AFTER_LOGIN = 21;
	protected static final int ANTADDITION = 18;
	protected static final int BBS = 14;
	protected static final int CHECKAPK = 31;
	protected static final int CONNECT_STATE = 23;
	protected static final int DISPLAY_RANK = 12;
	protected static final int EXTENDDATA = 5;
	protected static final int GET_CONTACT_CONTENT = 20;
	protected static final int GET_GAME_TOP = 10;
	protected static final int GET_GAME_TOP_FRIEND = 9;
	protected static final int GET_PF_INFO = 6;
	protected static final int INVALID_TOKEN = 28;
	protected static final int INVITE_FIREND = 11;
	protected static final int INVITE_FRIEND = 13;
	protected static final int ISLOGIN = 29;
	protected static final int LOAD_DURATION = 32;
	protected static final int LOGIN = 1;
	protected static final int LOGOUT = 8;
	protected static final int PAY = 2;
	protected static final int PAY_CALLBACK = 26;
	protected static final int QUERYPAY = 30;
	protected static final int QUIT = 3;
	protected static final int REALNAMEREG = 17;
	protected static final int RET_END_CODE = 1000;
	protected static final int RET_LOGIN_CANCEL = 2;
	protected static final int RET_LOGIN_DONE = 5;
	protected static final int RET_LOGIN_FAIL = 3;
	protected static final int RET_LOGIN_INVALIDPARAM = 4;
	protected static final int RET_LOGIN_SUCCESS = 1;
	protected static final int RET_LOGOUT_CANCEL = 22;
	protected static final int RET_LOGOUT_FAIL = 23;
	protected static final int RET_LOGOUT_SUCCESS = 21;
	protected static final int RET_OP_FAIL = -1;
	protected static final int RET_OP_SUCCESS = 0;
	protected static final int RET_PAY_CANCEL = 12;
	protected static final int RET_PAY_DONE = 16;
	protected static final int RET_PAY_FAIL = 13;
	protected static final int RET_PAY_INVALIDPARAM = 14;
	protected static final int RET_PAY_PASS = 18;
	protected static final int RET_PAY_SUCCESS = 11;
	protected static final int RET_PAY_TOKEN_INVALID = 17;
	protected static final int RET_PAY_WAIT = 15;
	protected static final int RET_SWITCHACCOUNT_CANCEL = 32;
	protected static final int RET_SWITCHACCOUNT_FAIL = 33;
	protected static final int RET_SWITCHACCOUNT_INVALIDPARAM = 34;
	protected static final int RET_SWITCHACCOUNT_SUCCESS = 31;
	protected static final int RET_SWITCHACCOUNT_WAIT = 35;
	protected static final int SDK_REQ_CHECKISEMULATOR = 41;
	protected static final int SDK_REQ_END = 100;
	protected static final int SDK_REQ_OPEN_URL = 40;
	protected static final int SELECT_ROLE = 27;
	protected static final int SET_APP_USER_INFO = 19;
	protected static final int SHARE = 7;
	protected static final int SOCIAL = 15;
	protected static final int SWITCH_ACCOUNT = 4;
	protected static final int UPDATE_INFO = 24;
	protected static final int UPDATE_MISSION = 25;
	protected static final int UPLOAD_SCORE = 16;
	protected static final int USER_CENTER = 36;
	/**
	 * Static, so it is shared by all instances and replaced by each init call.
	 */
	protected static Activity curActivity;
	protected boolean isSdkInit = false;
	/**
	 * Code that checkInitSdk reports while the SDK is not initialised; it is reset to -3 after
	 * each such report.
	 */
	protected int initSdkRetCode = -3;
	protected boolean isLogin = false;
	/**
	 * Only -1 lets parseReq accept a new command; any other value means a reply is still owed.
	 */
	protected int mSdkCmd = -1; // current sdk function cmd
	/**
	 * Keyed by request type, so a second result of the same type before getRet replaces the first;
	 * every access locks on the map itself.
	 */
	private Map<Integer, String> resultList = new HashMap<Integer, String>();// 异步返回结果列表
	private JSONObject payData; // data of the PAY request that waits for the store

	/**
	 * Builds an object with retType, retCode and data, where data holds sdkCmd plus the payload.
	 * The payload is embedded as a JSON object when it parses, kept as a raw string when it does
	 * not, and left out when it is null. For example, setRet(1, 2, 0, "{\"a\":1}", 2) queues
	 * retType 2, retCode 0 and data {sdkCmd 2, data {a 1}} under key 1.
	 */
	protected void setRet(int reqType, int retType, int retCode, String data, int sdkCmd) {
		JSONObject dataJObj = null;
		if(data != null) {
			try {
				// A parse failure leaves dataJObj null, so the text is stored as a plain string
				// below.
				dataJObj = new JSONObject(data);
			} catch (JSONException e) {
			}
		}

		JSONObject ret = new JSONObject();
		try {
			ret.put("retType", retType);
			ret.put("retCode", retCode);
			JSONObject rsp = new JSONObject();
			rsp.put("sdkCmd", sdkCmd);
			if (dataJObj != null) {
				rsp.put("data", dataJObj);
			} else if(data != null) {
				rsp.put("data", data);
			}
			ret.put("data", rsp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Clearing the command here is what lets parseReq accept the next request, whatever the
		// result type; this includes the memory callbacks.
		mSdkCmd = -1;
		
		synchronized(resultList) {
			resultList.put(reqType, ret.toString());
		}
	}
	
	/**
	 * Tags the result with the command now in progress, which is -1 when none is pending.
	 */
	protected void setRet(int reqType, int retType, int retCode, String data) {
		this.setRet(reqType, retType, retCode, data, mSdkCmd);
	}
	
	/**
	 * Delivers every queued result in HashMap order, which is not insertion order, then empties
	 * the queue under the same lock.
	 */
	protected void getRet() {
		synchronized(resultList) {
			for(Integer reqType : resultList.keySet()) {
				AppActivity.setResult(resultList.get(reqType));
			}
			resultList.clear();
		}
	}
	
	/**
	 * Returns false while a result of request type 1 is uncollected; command replies and parseReq
	 * errors both use that type.
	 */
	protected boolean checkReqEmpty() {
		synchronized(resultList) {
			for(Integer reqType : resultList.keySet()) {
				if(reqType == 1) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Checks a request in this order: the SDK is initialised (else retCode -1), the request is not
	 * null (-4), sdkCmd is present (-2) and no command is pending (-3). Each failure queues a
	 * type-1 error and returns null. For example, {sdkCmd:2} with no data returns an empty object
	 * and sets mSdkCmd to 2.
	 */
	protected JSONObject parseReq(JSONObject req) {
		if(!this.isSdkInit) {
			setRet(1, 2, -1, null);
			return null;
		}
		
		if(req == null) {
			setRet(1, 2, -4, null);
			return null;
		}
		
		int reqCmd = req.optInt("sdkCmd", -1);
		
		if(reqCmd == -1) {// 未指定 cmd 的sdk请求
			setRet(1, 2, -2, null);
			return null;
		}
		
		if(mSdkCmd != -1) { // 上一次 sdk的请求的回带结果还未处理
			// The error reply carries the pending command as its sdkCmd, and setRet then resets
			// mSdkCmd to -1.
			setRet(1, 2, -3, null);
			return null;
		}
		
		// An uncollected type-1 result blocks new requests without queuing any error of its own
		// until getRet collects it.
		if(!this.checkReqEmpty()) {// 有错误信息需要先回传给game 层
			return null;
		}
		
		mSdkCmd = reqCmd;
		
		JSONObject data = req.optJSONObject("data");

		if(data == null) {
			data = new JSONObject();
		}
		
		return data;
	}
	
	@Override
	public void init(Activity ctx) {
		// Assigns the static field, so the Activity initialised last is the one every dialog and
		// intent uses.
		this.curActivity = ctx;
		this.isSdkInit = true;
	}
	
	public void initSdk(final Activity ctx) {
		this.initSdkRetCode = -3;
		this.init(ctx);
		// Registers this object as the listener, so the payment callbacks below arrive here.
		GooglePayManager.getInstance().init(ctx, this);
	}
	
	public void checkInitSdk() {
		if(this.isSdkInit) {
			this.setRet(0, 0, 0, null);
		} else {
			this.setRet(0, 0, this.initSdkRetCode, null);
			this.initSdkRetCode = -3;
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and whose only button ends the game; nothing is
	 * shown while the Activity is finishing.
	 */
	public void limitPlay(final String title, final String info, final String okButton) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.curActivity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(info);

		alertDialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	destroy();
            	AppActivity.exitGame();
            }
        });

		alertDialog.setCancelable(false);

		if(!this.curActivity.isFinishing()) {
			alertDialog.show();
		}
	}
	
	public void onTrimMemory(int level) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Queued under request type 9, so a later trim before getRet overwrites this one.
		this.setRet(9, 10, 0, ret.toString());
	}
	
	public void onLowMemory() {
		this.setRet(11, 12, 0, null);
	}
	
	/**
	 * Drops the pending command without queuing a result, so parseReq accepts a new request.
	 */
	public void cancelSdkReq() {
		this.mSdkCmd = -1;
	}
	
	@Override
	public void doSdkReq(JSONObject req) {
		JSONObject reqData = this.parseReq(req);
		if(reqData == null) {
			return;
		}
		
		// Dispatches on the command parseReq just stored. An unknown command queues nothing and
		// leaves mSdkCmd set, so the next request is rejected with -3, and that rejection's setRet
		// clears it.
		switch(this.mSdkCmd){
		case LOGIN: {
			this.doSdkLogin(reqData);
			break;
		}
		case PAY: {
			this.doSdkPay(reqData);
			break;
		}
		case QUIT: {
			this.doSdkQuit(reqData);
			break;
		}
		case LOGOUT: {
			this.doSdkLogout();
			break;
		}
		case ISLOGIN: {
			this.isLogin();
			break;
		}
		case SDK_REQ_OPEN_URL: {
			this.openWebView(reqData);
			break;
		}
		case SDK_REQ_CHECKISEMULATOR: {
			this.checkIsEmlator();
			break;
		}

		default: {
			break;
		}
		}
	}
	//检测模拟器=========================================================================================
	public void checkIsEmlator(){
		JSONObject retObj = new JSONObject();
		boolean isMoniqi=isMoniqi();
		try {
			retObj.put("isEmlator", isMoniqi);
		}catch (JSONException e){
			e.printStackTrace();
		}
		this.setRet(1, 2, 0, retObj.toString(), SDK_REQ_CHECKISEMULATOR);
	}


	/**
	 * True when the device has no light sensor or its CPU info mentions intel or amd; either sign
	 * alone is enough.
	 */
	public boolean isMoniqi() {
		return notHasLightSensorManager(curActivity) || checkIsNotRealPhone();
	}
	public static Boolean notHasLightSensorManager(Context context) {
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean checkIsNotRealPhone() {
		String cpuInfo = readCpuInfo();
		// readCpuInfo lowercases its text, so these lowercase matches ignore case; the empty
		// string it returns on a read failure matches neither.
		if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
			return true;
		}
		return false;
	}
	/**
	 * Runs cat on /proc/cpuinfo and joins the lines with no separators; returns an empty string if
	 * the process cannot be started or read.
	 */
	public static String readCpuInfo() {
		String result = "";
		Process process = null;
		try {
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);
			process = cmd.start();
			StringBuffer sb = new StringBuffer();
			String readLine = "";
			BufferedReader responseReader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), "utf-8"));
			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);
			}
			responseReader.close();
			result = sb.toString().toLowerCase();
		} catch (IOException ex) {
		} finally {
			// Runs in finally so the child process is destroyed even after an I/O error.
			if (process != null) process.destroy();
		}
		return result;
	}
	private void openWebView(JSONObject reqData) {
		String url = reqData.optString("url");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		curActivity.startActivity(intent);
		// The success reply is queued only after startActivity returns, so an exception there
		// leaves the command pending.
		this.setRet(1, 2, 0, null, SDK_REQ_OPEN_URL);
	}

	//注销======================================================================================================================
	private void doSdkLogout() {
		JSONObject retObj = new JSONObject();
		try {
			retObj.put("errno", RET_LOGOUT_SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only reports errno RET_LOGOUT_SUCCESS (21) under LOGOUT; no session state, isLogin
		// included, is changed.
		this.setRet(1, 2, 0, retObj.toString(), LOGOUT);
	}
	//登陆===============================================================================================================
	private void doSdkLogin(JSONObject reqData) {
		//登陆返回==========================================================================================
		this.setRet(1, 2, 0, null);
	}
	//退出============================================================================================
	protected void showQuit(JSONObject reqData) {
		// Builds a cancellable dialog from the title, msg, ok and cancel strings in reqData; only
		// OK ends the game, while cancel or back just dismisses it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.curActivity);
		try {
			alertDialog.setTitle(reqData.getString("title"));
			alertDialog.setMessage(reqData.getString("msg"));

			alertDialog.setPositiveButton(reqData.getString("ok"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	destroy();
	            	AppActivity.exitGame();
	            }
	        });

			alertDialog.setCancelable(true);
			alertDialog.setNegativeButton(reqData.getString("cancel"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					
				}
			});
		} catch (JSONException e) {
			// A missing key stops the building at that point, but the partly built dialog is still
			// shown below.
			e.printStackTrace();
		}

		if(!curActivity.isFinishing()) {
			alertDialog.show();
		}
	}
	
	protected void doSdkQuit(JSONObject reqData) {
		this.showQuit(reqData);
		
		// The QUIT result is queued as soon as the dialog is shown, so it says nothing about which
		// choice the user makes.
		this.setRet(1, 2, 0, null, QUIT);
	}
	
	//支付请求================================================================================
	private void doSdkPay(JSONObject reqData) {
		// Kept so onContinuePurchase can read the productId and setPayRet can answer with this
		// same object.
		this.payData = reqData;
		// Nothing is queued here; mSdkCmd stays PAY until a listener callback below reaches
		// setPayRet.
		GooglePayManager.getInstance().queryPurchasesDetails();
	}

	/**
	 * Adds errno, plus the token when a purchase is given, to the original request data, so the
	 * game gets its own fields back; on success that is productId with errno 11 and a
	 * purchaseToken.
	 */
	private void setPayRet(int errno, Purchase purchase) {
		JSONObject reqData = this.payData;
		try {
			reqData.put("errno", errno);
			if(purchase != null) {
				reqData.put("purchaseToken", purchase.getPurchaseToken());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.setRet(1, 2, 0, reqData.toString(), PAY);
	}

	@Override
	public void onSetupSuccess() {
		if(mSdkCmd == PAY) { // a query made before the client was ready was dropped
			GooglePayManager.getInstance().queryPurchasesDetails();
		}
	}

	@Override
	public void onSetupError() {
		if(mSdkCmd == PAY) {
			setPayRet(RET_PAY_FAIL, null);
		}
	}

	@Override
	public void onQueryPurchaseSuccess(BillingResult billingResult, List<? extends Purchase> list) {
		// Each purchase found is handled as a new success and consumed; because results are keyed
		// by request type, several purchases leave only the last one queued.
		for(Purchase purchase : list) {
			onPurchaseSuccess(purchase);
		}
	}

	@Override
	public void onContinuePurchase() {
		// Uses the productId of the pending request; a missing key gives an empty string.
		GooglePayManager.getInstance().queryProductDetails(payData.optString("productId"));
	}

	@Override
	public void onQueryProductSuccess(ProductDetails productDetails) {
		GooglePayManager.getInstance().launchBillingFlow(curActivity, productDetails);
	}

	@Override
	public void onQueryProductFail(int responseCode) {
		setPayRet(RET_PAY_FAIL, null);
	}

	@Override
	public void onPurchaseSuccess(Purchase purchase) {
		// The success result is queued before consumption is requested, so the reply does not
		// depend on how the consume turns out.
		setPayRet(RET_PAY_SUCCESS, purchase);
		GooglePayManager.getInstance().comsume(purchase);
	}

	@Override
	public void onPurchaseFail(int responseCode) {
		// A user cancel becomes RET_PAY_CANCEL (12); every other response code becomes
		// RET_PAY_FAIL (13).
		setPayRet(responseCode == BillingClient.BillingResponseCode.USER_CANCELED ? RET_PAY_CANCEL : RET_PAY_FAIL, null);
	}
	
	// 判断是否已经登录=============================================================
	protected void isLogin() {
		JSONObject ret = new JSONObject();
		try {
			// Reports the isLogin field, which nothing in this class ever sets to true.
			ret.put("isLogin", this.isLogin);
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		this.setRet(1, 2, 0, ret.toString(), ISLOGIN);
	}
	
	/**
	 * The lifecycle methods and hooks below are empty defaults for subclasses to override;
	 * isEnablePullMsg defaults to true and the web view resource getters default to 0.
	 */
	public void onCreate(AppActivity ctx, Bundle savedInstanceState) {	}
	public boolean onKeyDown(int keyCode, KeyEvent evt) { return false; }
	protected void onStart() { }
	protected void onResume() { }
	protected void onPause() { }
	protected void onStop() { }
    protected void onDestroy() { }
	protected void onRestart() { }
	protected void onActivityResult(int req, int res, Intent intent) { }
	@Override public void onConfigurationChanged(Configuration newConfig) { }
	protected void onSaveInstanceState(Bundle outState) { }
	protected void onNewIntent(Intent intent) {};
	@Override public void destroy() { }
	public boolean isEnablePullMsg() { return true; }
	protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
	public int GetWebViewBgRes() { return 0; }
	public int GetWebViewBtnRes() { return 0; }
}

/*
 * A platform contract: init with the Activity, then doSdkReq for each JSON request, then destroy.
 */
package org.cocos2dx.lua;

import android.app.Activity;

import org.json.JSONObject;

public interface PfProtocol {
	void init(Activity ctx);
	void doSdkReq(JSONObject req);
	void destroy();
}

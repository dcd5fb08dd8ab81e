/*
 * Declares a single callback that receives the new Configuration.
 */
package org.cocos2dx.lua;

import android.content.res.Configuration;

public interface PfHandler {
	void onConfigurationChanged(Configuration newConfig);
}

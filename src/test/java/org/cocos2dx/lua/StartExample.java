/*
 * Unlike AppActivityTest, it waits for the real NotifyTimer instead of calling getRet, so each
 * answer arrives at the timer's pace. For each request it sends the JSON, polls the bridge log
 * every 100 ms for up to ten seconds, prints every line found and clears the log. A request that
 * is never answered costs the full ten seconds and prints nothing. The loop stops waiting at the
 * first logged line, so a later second line for the same request is lost at the clear.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on a device with Play services and plays the game's part: sends each request of
 * -Drequests (a JSON array) through AppActivity.doSdkReq, waits for the timer to deliver its
 * result, and prints what the game received. Not among the default tests:
 * mvn -q test -Dtest=StartExample -Drequests='[{"sdkCmd":29},{"sdkCmd":1}]'
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        Robolectric.buildActivity(AppActivity.class).setup();

        // Without the requests property the array is empty, so nothing runs after launch.
        JSONArray requests = new JSONArray(System.getProperty("requests", "[]"));
        for (int i = 0; i < requests.length(); i++) {
            System.out.println("game sends:    " + requests.get(i));
            AppActivity.doSdkReq(requests.get(i).toString());
            for (int wait = 0; wait < 100 && ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").isEmpty(); wait++) {
                Thread.sleep(100);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
                System.out.println("game receives: " + item.msg);
            }
            ShadowLog.clear();
        }
    }
}

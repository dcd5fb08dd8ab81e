/*
 * Drives AppActivity under Robolectric the way the Lua side does, through its static entry points,
 * and reads each answer from the log that Cocos2dxLuaJavaBridge writes. launch builds a fresh
 * activity, with or without a package named com.google.android.gms, which GoogleApiAvailability
 * takes as Play services. close tears the activity down after every test. Billing answers come
 * from the BillingClient under stubs, steered per test with setNextPurchaseState. result() forces
 * a delivery with getRet, so the tests need not wait for the timer.
 */
package org.cocos2dx.lua;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.talsano.rebirthheroes.google.R;

import org.cocos2dx.lua.billing.GooglePayManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String BRIDGE = "Cocos2dxLuaJavaBridge";
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * sdkCmd 2 is AsynSdkReq.PAY; the orderId o1 must come back in the pay answer.
     */
    private static final String PAY_GEMS = "{\"sdkCmd\":2,\"data\":{\"productId\":\"gems_60\",\"orderId\":\"o1\"}}";
    private ActivityController<AppActivity> controller;

    private AppActivity launch(boolean playServices) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(packageManager).installPackage(gms);
        } else {
            // getInstance keeps its client across launches in the same JVM, so it is cleared to
            // start without one.
            GooglePayManager.getInstance().mBillingClient = null; // as in a new process
        }
        // setup runs create, start and resume, so initSdk, the permission request and the timer's
        // creation have already happened.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Destroying calls notifyTimer.Stop, so no tick from this test's activity runs into the
        // next test.
        controller.pause().stop().destroy();
    }

    /** The one result that the game has received since the last call, delivered as the timer's tick does. */
    private JSONObject result() throws Exception {
        // Calling getRet directly takes the place of a timer tick.
        controller.get().sdkReq.getRet();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(BRIDGE);
        // Exactly one line must have been logged since the last clear, so two queued answers, or
        // none, fail here.
        assertEquals(1, logs.size());
        ShadowLog.clear();
        String msg = logs.get(0).msg;
        // The bridge logs the function name, a space and then the JSON, e.g. onSdkResult
        // {"retType":0,...}, so the payload starts at the first brace.
        return new JSONObject(msg.substring(msg.indexOf('{')));
    }

    private JSONObject request(String json) throws Exception {
        AppActivity.doSdkReq(json);
        return result();
    }

    private static JSONObject data(JSONObject ret) throws Exception {
        // Each answer nests the request's own reply under data, which holds sdkCmd and a further
        // data object.
        return ret.getJSONObject("data").getJSONObject("data");
    }

    private static int sdkCmd(JSONObject ret) throws Exception {
        return ret.getJSONObject("data").getInt("sdkCmd");
    }

    private static void clickOk(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startInitialisesTheSdkStartsBillingAndAsksForNotifications() throws Exception {
        AppActivity activity = launch(true);
        assertTrue(activity.sdkReq.isSdkInit);
        assertTrue(GooglePayManager.getInstance().isReady());
        // On the first launch an explanation dialog comes before the request; its positive button
        // triggers the request for POST_NOTIFICATIONS.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.ym_permission_title), title.getText().toString());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        close();

        // With the rationale flag set, the next launch skips the dialog and requests straight
        // away.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, true);
        // Reset so the null check below sees only dialogs from the second launch.
        ShadowDialog.reset();
        activity = launch(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void checkInitSdkAnswersInitialised() throws Exception {
        launch(true);
        AppActivity.checkInitSdk();
        JSONObject ret = result();
        // retType 0 with retCode 0 is the answer once onCreate has run initSdk.
        assertEquals(0, ret.getInt("retType"));
        assertEquals(0, ret.getInt("retCode"));
    }

    @Test
    public void accountRequests() throws Exception {
        launch(true);
        // sdkCmd 1 is login, 8 logout and 29 the logged-in query.
        JSONObject login = request("{\"sdkCmd\":1}");
        assertEquals(AsynSdkReq.LOGIN, sdkCmd(login));
        assertEquals(0, login.getInt("retCode"));
        assertEquals(AsynSdkReq.RET_LOGOUT_SUCCESS, data(request("{\"sdkCmd\":8}")).getInt("errno"));
        JSONObject isLogin = request("{\"sdkCmd\":29}");
        assertEquals(AsynSdkReq.ISLOGIN, sdkCmd(isLogin));
        // Login answers retCode 0, yet the query still reports false afterwards.
        assertFalse(data(isLogin).getBoolean("isLogin"));
    }

    @Test
    public void payUnpaidIsCancelled() throws Exception {
        launch(true);
        JSONObject ret = request(PAY_GEMS);
        assertEquals(AsynSdkReq.PAY, sdkCmd(ret));
        // With no state set, the flow ends USER_CANCELED, which reaches the game as RET_PAY_CANCEL
        // with the request's orderId echoed.
        assertEquals(AsynSdkReq.RET_PAY_CANCEL, data(ret).getInt("errno"));
        assertEquals("o1", data(ret).getString("orderId"));
    }

    @Test
    public void payPaidIsReportedAndConsumed() throws Exception {
        launch(true);
        // Only the next flow is paid; launchBillingFlow resets the state after one use.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        JSONObject paid = data(request(PAY_GEMS));
        assertEquals(AsynSdkReq.RET_PAY_SUCCESS, paid.getInt("errno"));
        assertFalse(paid.getString("purchaseToken").isEmpty());

        List<Purchase> owned = new ArrayList<>();
        // The callback runs before queryPurchasesAsync returns, so an empty list here proves
        // consumeAsync removed the purchase by its token.
        GooglePayManager.getInstance().mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().build(), (billingResult, purchases) -> owned.addAll(purchases));
        assertTrue(owned.isEmpty());
    }

    @Test
    public void payFailsWhenPendingWithoutProductOrWithoutPlayServices() throws Exception {
        // Without Play services the payment fails outright instead of being cancelled.
        launch(false);
        assertEquals(AsynSdkReq.RET_PAY_FAIL, data(request(PAY_GEMS)).getInt("errno"));
        close();

        launch(true);
        // A pending purchase reaches the game as a failure and its token is withheld.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        JSONObject pending = data(request(PAY_GEMS));
        assertEquals(AsynSdkReq.RET_PAY_FAIL, pending.getInt("errno"));
        assertFalse(pending.has("purchaseToken"));
        // A pay request with no data, hence no productId, fails too.
        assertEquals(AsynSdkReq.RET_PAY_FAIL, data(request("{\"sdkCmd\":2}")).getInt("errno"));
    }

    @Test
    public void quitShowsTheRequestsDialogAndOkExits() throws Exception {
        AppActivity activity = launch(true);
        // The answer to sdkCmd 3 arrives as soon as the dialog is up, before the user has chosen.
        JSONObject ret = request("{\"sdkCmd\":3,\"data\":{\"title\":\"Quit\",\"msg\":\"Leave the game?\",\"ok\":\"Yes\",\"cancel\":\"No\"}}");
        assertEquals(AsynSdkReq.QUIT, sdkCmd(ret));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        // Nothing exits until OK is pressed.
        assertFalse(activity.isFinishing());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openUrlStartsABrowser() throws Exception {
        AppActivity activity = launch(true);
        assertEquals(AsynSdkReq.SDK_REQ_OPEN_URL, sdkCmd(request("{\"sdkCmd\":40,\"data\":{\"url\":\"https://example.com/news\"}}")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void emulatorCheckFollowsTheLightSensor() throws Exception {
        AppActivity activity = launch(true);
        // isEmlator is true while the device has no light sensor and turns false once one is
        // added.
        assertTrue(data(request("{\"sdkCmd\":41}")).getBoolean("isEmlator"));
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertFalse(data(request("{\"sdkCmd\":41}")).getBoolean("isEmlator"));
    }

    @Test
    public void limitPlayCannotBeCancelledAndOkExits() {
        AppActivity activity = launch(true);
        AppActivity.limitPlay("Limit", "Time to rest", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time to rest", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed, so OK is the only way out and it ends the game.
        assertFalse(shadowOf(dialog).isCancelable());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void memoryWarningsReachTheGame() throws Exception {
        AppActivity activity = launch(true);
        activity.onTrimMemory(15);
        JSONObject trim = result();
        // Trim warnings arrive as retType 10 carrying the level as data.level; low memory arrives
        // as retType 12.
        assertEquals(10, trim.getInt("retType"));
        assertEquals(15, data(trim).getInt("level"));
        activity.onLowMemory();
        assertEquals(12, result().getInt("retType"));
    }

    @Test
    public void requestErrors() throws Exception {
        launch(true);
        // A fresh AsynSdkReq that never ran initSdk answers -1; its getRet still goes through the
        // same bridge, so result() reads it.
        AsynSdkReq beforeInit = new AsynSdkReq();
        beforeInit.doSdkReq(new JSONObject("{\"sdkCmd\":1}"));
        beforeInit.getRet();
        assertEquals(-1, result().getInt("retCode"));

        // Empty or broken JSON reaches AsynSdkReq as a null request and is answered -4.
        assertEquals(-4, request("").getInt("retCode"));
        assertEquals(-4, request("{\"sdkCmd\":").getInt("retCode"));
        // Valid JSON without sdkCmd is answered -2.
        assertEquals(-2, request("{\"data\":{}}").getInt("retCode"));
        AppActivity.doSdkReq("{\"sdkCmd\":7}"); // no answer: it waits
        // While sdkCmd 7 is still waiting, any other request is refused with -3.
        assertEquals(-3, request("{\"sdkCmd\":29}").getInt("retCode"));

        AppActivity.doSdkReq("{\"sdkCmd\":7}");
        AppActivity.cancelSdkReq();
        // Cancelling sends no answer of its own, since result() sees only the single reply to the
        // query.
        assertEquals(0, request("{\"sdkCmd\":29}").getInt("retCode"));
    }

    @Test
    public void resultsReachTheGameWhileResumedOnly() throws Exception {
        launch(true);
        // Pausing first stops the timer, so the answer to checkInitSdk stays queued.
        controller.pause();
        AppActivity.checkInitSdk();
        Thread.sleep(7500); // longer than the timer's period
        assertTrue(ShadowLog.getLogsForTag(BRIDGE).isEmpty());
        controller.resume();
        // After resume the timer alone must deliver it; polling for up to ten seconds allows for
        // its period.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(BRIDGE).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, ShadowLog.getLogsForTag(BRIDGE).size());
    }

    @Test
    public void deniedNotificationsOpenTheAppsSettings() {
        AppActivity activity = launch(true);
        String[] permissions = {NOTIFICATIONS};
        activity.onRequestPermissionsResult(10001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(10001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reaches onPermissionDenied, which opens the app's notification settings.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/*
 * Asks the user for permission to post notifications and reports the outcome to a callback the
 * caller supplies. On API 33 and later it checks the runtime permission, then either shows an
 * explaining dialog or requests it directly. Below API 33 it requests only when notifications are
 * turned off. Every request uses one request code, which onRequestPermissionsResult matches before
 * calling the callback, so the Activity must pass its permission results there. enableNotification
 * opens the system notification settings instead, and falls back to the app details screen.
 */
package com.solririo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talsano.rebirthheroes.google.R;

public class PostPermissionUtlis {
    /**
     * Matched in onRequestPermissionsResult; results that carry any other code are ignored there.
     */
    private static final int POSTPERMISSION_REQUEST_CODE = 10001;
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    
    public interface PostCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public static void requestPostPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(activity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // When no rationale is suggested, which is the case on a first request or after a
                // permanent denial, a dialog comes first and its OK button makes the request;
                // otherwise the request is made straight away.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS)) {
                    showNotificationPermissionDialog(activity);
                } else {
                    requestPostPermission(activity, new String[]{POST_NOTIFICATIONS}, POSTPERMISSION_REQUEST_CODE);
                }
            }
        } else {
            // Before API 33 the check is whether notifications are enabled at all, not the state
            // of a permission.
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                requestPostPermission(activity, new String[]{POST_NOTIFICATIONS}, POSTPERMISSION_REQUEST_CODE);
            }
        }
    }

    private static void showNotificationPermissionDialog(final Activity activity) {
        // Not cancellable, so OK is the only way out, and OK always issues the permission request.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.ym_permission_title)
            .setMessage(R.string.ym_postpermission_message)
            .setPositiveButton(android.R.string.ok,
                    (dialog1, whichButton) -> requestPostPermission(activity, new String[]{POST_NOTIFICATIONS}, POSTPERMISSION_REQUEST_CODE))
            .setCancelable(false).create();
        dialog.show();
    }

    private static void requestPostPermission(Activity activity, String[] requestPermissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
    }

    public static void enableNotification(Context activity) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(localIntent);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PostCallback callback) {
        switch (requestCode) {
            case POSTPERMISSION_REQUEST_CODE: {
                // Only the first result is examined, and an empty array, which the platform gives
                // when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionGranted();
                } else {
                    callback.onPermissionDenied();
                }
            } break;
        }
    }
}

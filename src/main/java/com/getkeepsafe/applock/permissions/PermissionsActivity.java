/*
 * Asks the system for the runtime permissions named in its launch intent, then closes. onCreate
 * reads the permission array and request code from the extras and issues the request. The system's
 * callback passes the outcome to PermissionResultHandler and finishes the activity, so it stays
 * open for one request and its answer.
 */
package com.getkeepsafe.applock.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionsActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "PermissionsActivity.EXTRA_PERMISSIONS";
    public static final String EXTRA_REQUEST_CODE = "PermissionsActivity.EXTRA_REQUEST_CODE";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        // Without this extra the request code falls back to 0.
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResultHandler.onPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}

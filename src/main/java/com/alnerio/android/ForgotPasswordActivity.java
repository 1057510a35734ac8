/*
 * Form for requesting a password reset by email. Send passes the typed email to
 * APICalls.requestReset and opens LoadingActivity in "reset_password" mode. Cancel finishes the
 * screen, and Help opens WebActivity with the "task_help" extra. A local receiver for
 * "password_reset", registered in onCreate, finishes this screen.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class ForgotPasswordActivity extends Activity {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    private EkoAndroid applicationBase;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        applicationBase = (EkoAndroid) getApplicationContext();

        // One listener serves all three buttons and dispatches on the id of the clicked view.
        View.OnClickListener mClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.forgot_password_send:
                        // The email is sent exactly as typed, untrimmed and unchecked, so an empty
                        // field is still submitted.
                        String email = ((EditText) findViewById(R.id.forgot_password_email)).getText().toString();
                        // The request is not awaited; this screen reacts to its outcome only
                        // through the "password_reset" broadcast.
                        APICalls.requestReset(email, applicationBase);

                        Intent loadIntent = new Intent(getBaseContext(), LoadingActivity.class);
                        loadIntent.putExtra("activity_mode", "reset_password");
                        startActivity(loadIntent);
                        break;
                    case R.id.forgot_password_cancel:
                        finish();
                        break;
                    case R.id.forgot_password_help:
                        Intent helpIntent = new Intent(getBaseContext(), WebActivity.class);
                        helpIntent.putExtra("extras_task", "task_help");
                        startActivity(helpIntent);
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.forgot_password_send).setOnClickListener(mClickListener);
        findViewById(R.id.forgot_password_cancel).setOnClickListener(mClickListener);
        findViewById(R.id.forgot_password_help).setOnClickListener(mClickListener);

        // The filter holds only "password_reset", so the default branch is not reached through it.
        // That broadcast finishes this screen even while the loading screen is on top. The
        // receiver is removed in onDestroy.
        IntentFilter filter = new IntentFilter("password_reset");
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "password_reset":
                        if (Constants.DEBUG) Log.d(TAG, "password reset");
                        finish();
                        break;
                    default:
                        if (Constants.DEBUG) Log.e(TAG, "action not recognized: " + intent.getAction());
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, so a late "password_reset" no longer reaches
        // this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}

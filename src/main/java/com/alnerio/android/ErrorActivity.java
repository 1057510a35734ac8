/*
 * Full-screen error message chosen by the action of the intent that starts it. onCreate attaches
 * the dismiss handler, fills the title and message for that action, then sends the local
 * ACTION_REMOVE_LOAD_SCREEN broadcast. Dismissing either finishes the screen or, for the auth,
 * token, restart and no-connection actions, returns to LoginActivity. restartApp only broadcasts
 * ACTION_RESTART_APP and does not start this screen itself.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

public class ErrorActivity extends Activity {

    /**
     * Action strings matched by the two switches below; ACTION_REMOVE_LOAD_SCREEN is sent by this
     * screen, and ACTION_NETWORK_ERROR has no case in either.
     */
    public static final String ACTION_GENERAL = "general_error";
    public static final String ACTION_NETWORK_ERROR = "client_error";
    public static final String ACTION_TIME_OUT = "server_timed_out";
    public static final String ACTION_SERVER_ERROR = "server_error";
    public static final String ACTION_AUTH_FAILURE = "authentication_error";
    public static final String ACTION_TOKEN_INVALID = "token_invalid";
    public static final String ACTION_TOKEN_CHECK_FAILED = "token_check_failed";
    public static final String ACTION_RESTART_APP = "restart_app";
    public static final String ACTION_NO_INTERNET_CONNECTION = "no_internet_connection";
    public static final String ACTION_REMOVE_LOAD_SCREEN = "remove_loading_screen";
    public static final String ACTION_LOAD_RECORDING_ERROR = "load_recording_error";
    public static final String ACTION_UPLOAD_ERROR = "upload_error";
    public static final String ACTION_DOWNLOAD_ERROR = "download_error";

    private static final String TAG = ErrorActivity.class.getSimpleName();
    private EkoAndroid applicationBase;
    /**
     * Set from the starting intent later in onCreate; the dismiss handler reads it only when
     * clicked, after it has been set.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBase = (EkoAndroid) getApplicationContext();
        setContentView(R.layout.message_screen);

        final TextView title = (TextView) findViewById(R.id.message_screen_title);
        final TextView message = (TextView) findViewById(R.id.message_screen_message);
        findViewById(R.id.message_screen_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GENERAL and every action without a case here, such as the time-out,
                // server, load, upload and download errors, just finish the screen.
                switch (action) {
                    case ACTION_GENERAL:
                        finish();
                        break;

                    case ACTION_AUTH_FAILURE: {
                        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing
                        // LoginActivity in the task, so the app returns to the login screen rather
                        // than stacking a new one.
                        final Intent returnIntent = new Intent(getBaseContext(), LoginActivity.class);
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnIntent);
                        break;
                    }

                    // Same LoginActivity return as the auth failure case; the five login cases
                    // differ only in the text shown in onCreate.
                    case ACTION_TOKEN_INVALID: {
                        final Intent returnIntent = new Intent(getBaseContext(), LoginActivity.class);
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnIntent);
                        break;
                    }

                    case ACTION_TOKEN_CHECK_FAILED: {
                        final Intent returnIntent = new Intent(getBaseContext(), LoginActivity.class);
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnIntent);
                        break;
                    }

                    case ACTION_RESTART_APP: {
                        final Intent returnIntent = new Intent(getBaseContext(), LoginActivity.class);
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnIntent);
                        break;
                    }

                    case ACTION_NO_INTERNET_CONNECTION: {
                        final Intent returnIntent = new Intent(getBaseContext(), LoginActivity.class);
                        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(returnIntent);
                        break;
                    }

                    default:
                        finish();
                        break;
                }
            }
        });

        Intent intent = getIntent();
        action = intent.getAction();
        switch (action) {
            case ACTION_GENERAL:
                // Only the message is set; the title keeps whatever the layout gives it.
                message.setText(getResources().getString(R.string.error_message_general));
                break;

            case ACTION_TIME_OUT:
                title.setText(getResources().getString(R.string.error_title_time_out));
                message.setText(getResources().getString(R.string.error_message_time_out));
                break;

            case ACTION_SERVER_ERROR:
                title.setText(getString(R.string.error_title_general));
                // The text comes from applicationBase.errorMessage, which must be set before this
                // screen starts; a null value shows an empty message.
                message.setText(applicationBase.errorMessage);
                break;

            case ACTION_AUTH_FAILURE:
                title.setText(getResources().getString(R.string.error_title_auth_failure));
                message.setText(getResources().getString(R.string.error_message_auth_failure));
                break;

            case ACTION_TOKEN_INVALID:
                title.setText(getResources().getString(R.string.error_title_token_invalid));
                message.setText(getResources().getString(R.string.error_message_token_invalid));
                break;

            case ACTION_TOKEN_CHECK_FAILED:
                title.setText(getString(R.string.error_title_token_check_failed));
                message.setText(getString(R.string.error_message_token_check_failed));
                break;

            case ACTION_RESTART_APP:
                title.setText(getResources().getString(R.string.error_title_data_corrupt));
                message.setText(getResources().getString(R.string.error_message_data_corrupt));
                break;

            case ACTION_NO_INTERNET_CONNECTION:
                title.setText(getResources().getString(R.string.error_title_no_connection));
                message.setText(getResources().getString(R.string.error_message_no_internet_connection));
                break;

            case ACTION_LOAD_RECORDING_ERROR:
                title.setText(getString(R.string.error_title_loading_error));
                message.setText(getString(R.string.error_message_loading_error));
                break;

            case ACTION_UPLOAD_ERROR:
                title.setText(getString(R.string.error_title_general));
                message.setText(getString(R.string.error_message_upload_error));
                break;

            case ACTION_DOWNLOAD_ERROR:
                title.setText(getString(R.string.error_title_general));
                message.setText(getString(R.string.error_message_download_error));
                break;

            // Unknown actions, including ACTION_NETWORK_ERROR, get the general title and message.
            default:
                title.setText(getResources().getString(R.string.error_title_general));
                message.setText(getResources().getString(R.string.error_message_general));
                break;
        }

        // Sent on every start after the text is set, so any receiver registered for this action
        // learns that the error screen is up.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_REMOVE_LOAD_SCREEN);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // The error screen can only be left through the dismiss button
    @Override
    public void onBackPressed() {

    }

    /**
     * Does not open this screen; it sends a local ACTION_RESTART_APP broadcast through the
     * application context, so it has an effect only where a receiver for that action is
     * registered.
     */
    public static void restartApp(EkoAndroid applicationBase) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ErrorActivity.ACTION_RESTART_APP);
        LocalBroadcastManager.getInstance(applicationBase).sendBroadcast(errorIntent);
    }
}

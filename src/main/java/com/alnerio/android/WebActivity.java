/*
 * Shows one web page in a WebView, chosen by the EXTRAS_TASK string in the launching intent. It
 * clears all cookies first and refuses third-party cookies. For the EHR sync task, it loads a
 * setup URL carrying the user's authentication token. It then watches each navigation to report
 * SYNC_SUCCESSFUL or CANCELED through setResult and close. Other tasks load a fixed page and close
 * as soon as a link leads to a URL without "vendor" in it. The cancel button always reports
 * CANCELED and closes.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

public class WebActivity extends Activity {

    public static final String TAG = WebActivity.class.getSimpleName();

    /**
     * Accepted values for the EXTRAS_TASK extra; any other value shows the screen with nothing
     * loaded.
     */
    public static final String TASK_HELP = "task_help";
    public static final String TASK_EHR_SYNC = "task_ehr_sync";
    public static final String TASK_TERMS = "get_terms";
    public static final String TASK_CONDITIONS = "get_conditions";
    public static final String TASK_HOME = "home_page";

    public static final String EXTRAS_TASK = "extras_task";

    /**
     * Result codes handed back to the caller through setResult.
     */
    public static final int CANCELED = 0;
    public static final int SYNC_SUCCESSFUL = 1;

    private EkoAndroid applicationBase;

    private TextView mTitle;

    private WebView mWebView;
    private WebViewClient mWebViewClient;

    private String currentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_container);

        applicationBase = (EkoAndroid) getApplicationContext();
        mTitle = (TextView) findViewById(R.id.web_container_title);

        Intent intent = getIntent();

        currentTask = intent.getStringExtra(EXTRAS_TASK);

        // With no task, mWebView stays null, which is why onDestroy checks it before destroying.
        if (currentTask == null) {
            if (Constants.DEBUG) Log.e(TAG, "EXTRAS_TASK is null");
        } else {
            mWebView = (WebView) findViewById(R.id.web_container_view);
            CookieManager cookieManager = CookieManager.getInstance();
            // Passing null skips the completion callback; the removal clears any cookies left from
            // an earlier session.
            cookieManager.removeAllCookies(null);
            cookieManager.setAcceptThirdPartyCookies(mWebView, false);

            if (currentTask.equals(TASK_EHR_SYNC)) {
                mWebViewClient = new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        if (Constants.DEBUG) {
                            Log.d("new url", url);
                            Log.d("check url", Constants.baseURL + "#/dashboard/patients");
                        }

                        // A URL containing either substring stays in the view, and only an exact
                        // match of the dashboard URL counts as success. Any other URL cancels and
                        // closes. Both paths return the default result, so the WebView itself
                        // handles the load.
                        if (url.contains("chrono") || url.contains("vendor")) {
                            String check = Constants.baseURL + "#/dashboard/patients";
                            if (url.trim().equals(check.trim())) {
                                setResult(SYNC_SUCCESSFUL);
                                mWebView.clearCache(true);
                                finish();
                                Toast.makeText(getBaseContext(), "Sync Successful", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            setResult(CANCELED);
                            mWebView.clearCache(true);
                            finish();
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                };
            } else {
                mWebViewClient = new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true stops the WebView loading a URL without "vendor" while
                        // the activity closes; matching URLs fall through to the default handling.
                        boolean result = true;
                        if (!url.contains("vendor")) {
                            setResult(CANCELED);
                            mWebView.clearCache(true);
                            finish();
                        } else {
                            result = super.shouldOverrideUrlLoading(view, url);
                        }

                        return result;
                    }
                };
            }

            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // The cancel button reports CANCELED and clears the WebView cache before closing.
            findViewById(R.id.web_container_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(CANCELED);
                    mWebView.clearCache(true);
                    finish();
                }
            });

            switch (currentTask) {
                case TASK_EHR_SYNC:
                    try {
                        mTitle.setText("EHR Sync");
                        // Reading the token or building the URL can throw; the exception is
                        // printed and the view stays blank.
                        String token = applicationBase.userInfo.getString("authentication_token");

                        URL baseUrl = new URL(Constants.baseURL);
                        // Resolves the relative path against baseURL: after a trailing slash it is
                        // appended, otherwise it replaces the last path segment.
                        URL setupUrl = new URL(baseUrl, "setup_chrono?token=" + token);

                        // log without the query so the token stays out of the log
                        if (Constants.DEBUG) Log.d(TAG, setupUrl.getPath());
                        mWebView.loadUrl(setupUrl.toString()); //Sync UI
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case TASK_HELP:
                    try {
                        mTitle.setText("Help Desk");
                        // Unlike the other cases, this one prints the exception even when DEBUG is
                        // off.
                        mWebView.loadUrl("https://vendor.desk.com");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case TASK_TERMS:
                    try {
                        mTitle.setText("Terms and Conditions");
                        mWebView.loadUrl("https://vendor.example/terms-of-service");
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                    break;
                case TASK_CONDITIONS:
                    try {
                        mTitle.setText("Privacy Policy");
                        mWebView.loadUrl("https://vendor.example/privacy");
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                    break;
                case TASK_HOME:
                    try {
                        mTitle.setText("vendor.example");
                        mWebView.loadUrl("https://vendor.example/");
                    } catch (Exception e) {
                        if (Constants.DEBUG) e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Releases the WebView's resources with the activity; skipped when no task was given.
            mWebView.destroy();
        }
    }
}

/*
 * Harness-driven checks of the app's secondary screens. The web page screen is checked as it opens
 * from the sign-in links, the forgot-password help and the main panel's home button, and as it
 * closes when navigation leaves the site. Each local error broadcast must open its error screen,
 * and a stopped server must lead to the no-connection error. Further checks cover the sign-in
 * scroll that follows the keyboard, the parse loading screen and the message screen. listened
 * reads LocalBroadcastManager's private action map by reflection to see which actions still have
 * receivers.
 */
package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** The web pages, the error screens and the message screen. */
public class ScreensTest extends AppTest {

    /**
     * The URL last handed to the top web screen's WebView, as recorded by its Robolectric shadow.
     */
    private String loadedUrl() {
        return shadowOf((WebView) phone.top(WebActivity.class).findViewById(R.id.web_container_view)).getLastLoadedUrl();
    }

    @Test
    public void webPagesOpenFromTheirLinksAndCloseOnLeavingTheSite() throws Exception {
        phone.launch();
        TextView terms = (TextView) phone.top().findViewById(R.id.log_in_terms_conditions);
        // The terms text carries clickable spans: the first opens the terms page and the second
        // the privacy page.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        phone.settle();
        assertEquals("https://vendor.example/terms-of-service", loadedUrl());
        assertEquals("Terms and Conditions", phone.text(R.id.web_container_title));
        phone.click(R.id.web_container_cancel);
        links[1].onClick(terms);
        phone.settle();
        assertEquals("https://vendor.example/privacy", loadedUrl());
        WebView view = (WebView) phone.top().findViewById(R.id.web_container_view);
        // Navigating to a host outside the site closes the web screen and leaves sign-in on top.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        phone.settle();
        phone.top(LoginActivity.class);

        phone.click(R.id.log_in_forgot_password);
        phone.click(R.id.forgot_password_help);
        assertEquals("https://vendor.desk.com", loadedUrl());
        phone.click(R.id.web_container_cancel);
        phone.click(R.id.forgot_password_cancel);
        // Once cancelled, the forgot-password screen must have unregistered its receiver for
        // password_reset.
        assertFalse("the closed screen stops listening", listened().containsKey("password_reset"));

        newUser("ann@example.com");
        phone.click(R.id.main_user_panel_home);
        // The home button opens the site root, with the host shown as the title.
        assertEquals("https://vendor.example/", loadedUrl());
        assertEquals("vendor.example", phone.text(R.id.web_container_title));
    }

    /** Each error the app broadcasts opens its screen; dismissing returns to sign-in or goes back. */
    @Test
    public void errorBroadcastsOpenTheirScreens() {
        phone.launch();
        // Each row holds the broadcast action, the expected title and message strings, and whether
        // dismissing returns to sign-in (true) or back to the forgot-password screen beneath
        // (false).
        Object[][] errors = {
                {"server_timed_out", R.string.error_title_time_out, R.string.error_message_time_out, false},
                {"authentication_error", R.string.error_title_auth_failure, R.string.error_message_auth_failure, true},
                {"token_invalid", R.string.error_title_token_invalid, R.string.error_message_token_invalid, true},
                {"token_check_failed", R.string.error_title_token_check_failed, R.string.error_message_token_check_failed, true},
                {"restart_app", R.string.error_title_data_corrupt, R.string.error_message_data_corrupt, true},
                {"no_internet_connection", R.string.error_title_no_connection, R.string.error_message_no_internet_connection, true},
                {"load_recording_error", R.string.error_title_loading_error, R.string.error_message_loading_error, false},
                {"upload_error", R.string.error_title_general, R.string.error_message_upload_error, false},
                {"download_error", R.string.error_title_general, R.string.error_message_download_error, false},
                {"client_error", R.string.error_title_general, R.string.error_message_general, false},
                {"general_error", R.string.error_title_general, R.string.error_message_general, false},
        };
        for (Object[] error : errors) {
            // The forgot-password screen is opened under each error so the two dismiss outcomes
            // can be told apart.
            phone.click(R.id.log_in_forgot_password);
            LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent((String) error[0]));
            phone.top(ErrorActivity.class);
            assertEquals(error[0] + " title", phone.app.getString((Integer) error[1]), phone.text(R.id.message_screen_title));
            assertEquals(error[0] + " message", phone.app.getString((Integer) error[2]), phone.text(R.id.message_screen_message));
            // Back is swallowed, so only the dismiss button leaves the error screen.
            phone.back();
            assertTrue("back does not leave it", phone.top() instanceof ErrorActivity);
            phone.click(R.id.message_screen_dismiss);
            if ((Boolean) error[3]) {
                assertTrue(error[0] + " returns to sign-in", phone.top() instanceof LoginActivity);
            } else {
                assertTrue(error[0] + " goes back", phone.top() instanceof ForgotPasswordActivity);
                phone.click(R.id.forgot_password_cancel);
            }
        }
        // server_error shows the message stored on the app rather than a fixed string.
        phone.app.errorMessage = "Something the server said";
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("server_error"));
        phone.top(ErrorActivity.class);
        assertEquals("Something the server said", phone.text(R.id.message_screen_message));
    }

    @Test
    public void noConnectionToTheServerShowsItsScreen() {
        phone.launch();
        // With the server stopped, sign-in cannot connect and must show the no-connection error,
        // whose dismiss returns to sign-in.
        phone.server.stop();
        phone.type(R.id.log_in_email, "ann@example.com");
        phone.type(R.id.log_in_password, "password1");
        phone.click(R.id.log_in_log_in);
        phone.top(ErrorActivity.class);
        assertEquals(phone.app.getString(R.string.error_title_no_connection), phone.text(R.id.message_screen_title));
        phone.click(R.id.message_screen_dismiss);
        phone.top(LoginActivity.class);
    }

    /** The keyboard takes the lower part of the window; the text field screens scroll only then. */
    @Test
    public void textFieldScreensScrollWhileTheKeyboardShows() {
        phone.launch();
        // The keyboard is simulated by halving the content view's height and firing a global
        // layout: scrolling turns on, and restoring the full height turns it off again.
        View content = phone.top().findViewById(android.R.id.content);
        View scroll = phone.top().findViewById(R.id.log_in_scroll);
        assertFalse(scroll.isEnabled());
        int width = content.getWidth();
        int height = content.getHeight();
        content.layout(0, content.getTop(), width, content.getTop() + height / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        phone.settle();
        assertTrue(scroll.isEnabled());
        content.layout(0, content.getTop(), width, content.getTop() + height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        phone.settle();
        assertFalse(scroll.isEnabled());

        newUser("ann@example.com");
        phone.click(R.id.main_user_panel_patients);
        phone.top(DataActivity.class);
        // The Robolectric shadow of the keyboard records show and hide requests: search shows the
        // keyboard, and the add form's cancel hides it.
        InputMethodManager keyboard = (InputMethodManager) phone.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        phone.click(R.id.patient_list_search);
        assertTrue("search opens the keyboard", shadowOf(keyboard).isSoftInputVisible());
        phone.click(R.id.patient_list_add);
        phone.click(R.id.patient_list_add_cancel);
        assertFalse("the form's cancel closes it", shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void parseLoadingScreenClosesOnceTheRecordingFileIsWritten() {
        phone.launch();
        // The loading screen for the parse task finishes on the file-created broadcast, leaving
        // sign-in on top.
        phone.open(new Intent(phone.app, LoadingActivity.class)
                .putExtra(LoadingActivity.EXTRAS_TASK, LoadingActivity.TASK_PARSE_RECORDING));
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent(BLEService.ACTION_FILE_CREATED));
        phone.settle();
        phone.top(LoginActivity.class);
    }

    /** The actions the app's local receivers listen to. */
    private Map<?, ?> listened() throws Exception {
        // The manager keeps its registered actions in the private mActions field, which is made
        // accessible here to read them.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(phone.app));
    }

    @Test
    public void theMessageScreenOpens() {
        // Opened with no extras, the message screen still shows its title and message views.
        phone.open(new Intent(phone.app, MessageActivity.class));
        assertTrue(phone.top() instanceof MessageActivity);
        assertTrue(phone.top().findViewById(R.id.message_screen_title).isShown());
        assertTrue(phone.top().findViewById(R.id.message_screen_message).isShown());
    }
}

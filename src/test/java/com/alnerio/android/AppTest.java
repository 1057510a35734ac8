package com.alnerio.android;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app on a phone with the stand-in server and the device stand-in, and the steps a user takes
 * that many jobs begin with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @After
    public void stopPhone() {
        phone.close();
    }

    /** Fills in the sign-up form of the sign-in screen and sends it. */
    protected void submitSignUp(String first, String last, String email, String password, String confirm) {
        if (!phone.top().findViewById(R.id.log_in_first_name).isShown()) phone.click(R.id.log_in_switch);
        phone.type(R.id.log_in_first_name, first);
        phone.type(R.id.log_in_last_name, last);
        phone.type(R.id.log_in_email, email);
        phone.type(R.id.log_in_password, password);
        phone.type(R.id.log_in_confirm_password, confirm);
        phone.click(R.id.log_in_log_in);
    }

    /** Signs up (from the launcher if the app is not running); ends on the PIN menu a new account gets. */
    protected void signUp(String first, String last, String email, String password) {
        if (!phone.running(LoginActivity.class)) phone.launch();
        submitSignUp(first, last, email, password, password);
        phone.waitFor(() -> phone.top() instanceof MenuActivity, "the PIN menu");
    }

    /** Types a PIN on the pad of the top screen (PinFragment's or PinActivity's buttons). */
    protected void enterPin(String pin, String pad) {
        Activity top = phone.top();
        for (char digit : pin.toCharArray()) {
            int id = top.getResources().getIdentifier(pad + "_button_" + digit, "id", top.getPackageName());
            phone.tap(top.findViewById(id));
        }
    }

    /** A new user's way into the main panel: sign up, set the PIN twice, close the menu. */
    protected MainPanelActivity newUser(String email) {
        signUp("Ann", "Lee", email, "password1");
        enterPin("1234", "pin_menu");
        enterPin("1234", "pin_menu");
        phone.click(R.id.menu_container_residual);
        return phone.top(MainPanelActivity.class);
    }

    /**
     * From the main panel, logs out through the menu once the app's requests are answered (one
     * that reached the server after the sign-out would be refused); ends on the sign-in screen once
     * the sign-out has been answered (it cancels every request still queued then).
     */
    protected void logOut() {
        phone.waitForTheNetwork();
        phone.click(R.id.main_user_panel_menu);
        phone.click(R.id.main_menu_account_settings);
        phone.click(R.id.account_menu_log_out);
        phone.top(LoginActivity.class);
        phone.waitForTheNetwork();
    }

    /** From the main panel, connects the device in the device menu; ends there. */
    protected void connectInDeviceMenu() {
        phone.click(R.id.main_user_panel_menu);
        phone.click(R.id.main_menu_bluetooth);
        ListView devices = (ListView) phone.top().findViewById(R.id.ble_menu_list);
        phone.waitFor(() -> devices.getCount() == 1, "the device in the list");
        devices.performItemClick(null, 0, 0);
        phone.waitFor(() -> phone.app.isNotified, "the connection");
    }

    /** Connects the device from the main menu's Bluetooth row and returns to the main panel. */
    protected void connectDevice() {
        connectInDeviceMenu();
        phone.click(R.id.ble_menu_back);
        phone.click(R.id.menu_container_residual);
        phone.advance(500);
    }

    /**
     * Presses the main button until the recording starts: it starts only once a little sound has
     * come in since the stream began.
     */
    protected void startRecording() {
        phone.waitFor(() -> {
            if (!phone.app.isRecording) phone.top().findViewById(R.id.main_user_panel_main_button).performClick();
            return phone.app.isRecording;
        }, "the recording to start");
    }

    /** Records on the main panel for the given time; ends with the new recording shown. */
    protected void record(long millis) {
        startRecording();
        phone.advance(millis);
        phone.click(R.id.main_user_panel_main_button);
        phone.waitFor(() -> phone.top().findViewById(R.id.main_user_panel_fresh_options).isShown(), "the new recording");
    }

    /** Adds a patient as another client of the server would; answers its id. */
    protected String addPatient(String first, String last, String identifier) throws Exception {
        return new JSONObject(phone.call("POST", "patients", "token", token(), "first_name", first,
                "last_name", last, "dob", "1980-03-15", "identifier", identifier)).getJSONObject("patient").getString("id");
    }

    /** The list of the top screen (the ListView every list screen has). */
    protected ListView list() {
        return (ListView) phone.top().findViewById(android.R.id.list);
    }

    /** A row of that list, as the list would show it. */
    protected View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    protected String token() throws Exception {
        return phone.app.userInfo.getString("authentication_token");
    }
}

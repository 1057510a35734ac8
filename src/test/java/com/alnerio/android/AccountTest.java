/*
 * Drives the app's account flows end to end through the Phone helper: each test starts from a
 * fresh phone and reaches its screen through AppTest's shared sign-up, PIN and log-out steps. It
 * then acts on views by id and checks the latest toast, the top activity, the app's userInfo and
 * preferences, or answers read straight from the server. Form checks are seen as toasts while the
 * form stays open. Refusals from the server appear on ErrorActivity, whose dismiss button returns
 * to the screen the request came from. Tests wait for the network before signing out or in again,
 * so that no queued request reaches the server after the session ends.
 */
package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign up and in, the PIN, the account menu and sign out. */
public class AccountTest extends AppTest {

    /**
     * Three bad submissions are made in turn, each with exactly one fault, so that each toast can
     * be matched to a single rule; none of them leaves the sign-in screen.
     */
    @Test
    public void signUpChecksItsFieldsBeforeSending() {
        phone.launch();
        // Only the last name is empty and every other field is valid, so the toast can only name
        // that field.
        submitSignUp("Ann", "", "ann@example.com", "password1", "password1");
        assertEquals("Last Name cannot be empty", ShadowToast.getTextOfLatestToast());
        // "short" has 5 characters, below the minimum of 8, and both entries match, so only the
        // length rule can fire.
        submitSignUp("Ann", "Lee", "ann@example.com", "short", "short");
        assertEquals("Password length needs to be at least 8", ShadowToast.getTextOfLatestToast());
        // Both passwords are long enough but differ, which leaves the match rule as the only one
        // that fails.
        submitSignUp("Ann", "Lee", "ann@example.com", "password1", "password2");
        assertEquals("Password and Confirm Password do not match", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() {
        // newUser registers the email first, so the second sign-up passes every form check and is
        // refused by the server instead.
        newUser("ann@example.com");
        logOut();
        submitSignUp("Bob", "Ray", "ann@example.com", "password1", "password1");
        phone.top(ErrorActivity.class);
        // The text shown is the server's own message about the duplicate email, not a string from
        // the app.
        assertEquals("Email is already in use", phone.text(R.id.message_screen_message));
        phone.click(R.id.message_screen_dismiss);
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void signInOpensTheMainPanelAndAWrongPasswordTheErrorScreen() throws Exception {
        newUser("ann@example.com");
        logOut();
        // After log-out the sign-in screen keeps the last account's email filled in, so only the
        // password is typed below.
        assertEquals("ann@example.com", phone.text(R.id.log_in_email));

        phone.type(R.id.log_in_password, "wrong-password");
        phone.click(R.id.log_in_log_in);
        phone.top(ErrorActivity.class);
        // The title is compared against the app's string resource, so this check does not depend
        // on the exact wording.
        assertEquals(phone.app.getString(R.string.error_title_auth_failure), phone.text(R.id.message_screen_title));
        phone.click(R.id.message_screen_dismiss);

        phone.type(R.id.log_in_password, "password1");
        phone.click(R.id.log_in_log_in);
        phone.top(MainPanelActivity.class);
        // newUser set the PIN to 1234 before logging out; signing in again with the same email
        // keeps pinSet true and does not ask for a new PIN.
        assertTrue("the PIN set before is kept for the same email", phone.app.pinSet);
        assertEquals("Ann", phone.app.userInfo.getString("first_name"));
    }

    @Test
    public void forgotPasswordSendsTheResetAndReturns() {
        newUser("ann@example.com");
        logOut();

        // First an unknown email is refused by the server; after the error is dismissed, the
        // forgot-password form is still on top and the same field is filled again.
        phone.click(R.id.log_in_forgot_password);
        phone.top(ForgotPasswordActivity.class);
        phone.type(R.id.forgot_password_email, "nobody@example.com");
        phone.click(R.id.forgot_password_send);
        phone.top(ErrorActivity.class);
        assertEquals("Email not found", phone.text(R.id.message_screen_message));
        phone.click(R.id.message_screen_dismiss);

        // A known email is sent, and the app returns to the sign-in screen once the server has
        // answered.
        phone.type(R.id.forgot_password_email, "ann@example.com");
        phone.click(R.id.forgot_password_send);
        phone.top(LoginActivity.class);
    }

    @Test
    public void signingUpSignsInAndAsksForANewPinTwice() throws Exception {
        // signUp ends on the PIN menu of a new account: the first four digits are taken as the new
        // PIN and the next four as its confirmation.
        signUp("Ann", "Lee", "ann@example.com", "password1");
        assertEquals("ann@example.com", phone.app.userInfo.getString("email"));
        assertTrue(phone.running(MainPanelActivity.class));
        assertEquals(phone.app.getString(R.string.pin_menu_new_pin), phone.text(R.id.pin_menu_text));
        enterPin("1234", "pin_menu");
        assertEquals(phone.app.getString(R.string.pin_menu_confirm_pin), phone.text(R.id.pin_menu_text));
        enterPin("4321", "pin_menu");
        // A confirmation of 4321 against 1234 is refused with a toast and pinSet stays false. The
        // two entries that follow start over at the new-PIN step.
        assertEquals("Confirm PIN does not match", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.app.pinSet);

        enterPin("1234", "pin_menu");
        enterPin("1234", "pin_menu");
        assertTrue(phone.app.pinSet);
        // The accepted PIN is read back from the default shared preferences under pin_number. The
        // default "" only applies if the key is missing.
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(phone.app).getString("pin_number", ""));
        // When the PIN is confirmed, the menu switches to the account menu; this is detected by
        // its log-out button being among the top activity's views.
        assertTrue("back on the account menu", phone.top().findViewById(R.id.account_menu_log_out) != null);
    }

    @Test
    public void returningToTheAppAsksForThePin() {
        newUser("ann@example.com");
        // Leaving and returning brings up PinActivity over the main panel. Each wrong PIN shows a
        // toast with the number of tries left.
        phone.leaveAndReturn();
        PinActivity pin = phone.top(PinActivity.class);
        enterPin("1111", "pin_pad");
        // pin_incorrrect is formatted with the tries left: five in all, one used, so 4.
        assertEquals(phone.app.getString(R.string.pin_incorrrect, 4), ShadowToast.getTextOfLatestToast());
        enterPin("1234", "pin_pad");
        // The right PIN finishes the pad, which uncovers the main panel again.
        assertTrue(pin.isFinishing());
        phone.top(MainPanelActivity.class);

        phone.leaveAndReturn();
        phone.top(PinActivity.class);
        // Pending requests are answered first, as logOut does, because running out of tries ends
        // on the sign-in screen.
        phone.waitForTheNetwork();
        // Four misses count down from 5 to 1, so the last toast shows 1; a fifth miss with no
        // tries left leads to sign-in.
        for (int i = 0; i < 4; i++) enterPin("0000", "pin_pad");
        assertEquals(phone.app.getString(R.string.pin_incorrrect, 1), ShadowToast.getTextOfLatestToast());
        enterPin("0000", "pin_pad");
        phone.top(LoginActivity.class);
    }

    @Test
    public void emailLoginOnThePinPadSignsOut() {
        newUser("ann@example.com");
        phone.leaveAndReturn();
        PinActivity pin = phone.top(PinActivity.class);
        phone.waitForTheNetwork();
        phone.tap(pin.findViewById(R.id.pin_pad_email_login));
        phone.top(LoginActivity.class);
        // The pad's email-login link signs out: userInfo is cleared as well as the screen
        // changing.
        assertEquals(null, phone.app.userInfo);
    }

    @Test
    public void accountMenuEditsNameAndEmail() throws Exception {
        newUser("ann@example.com");
        phone.click(R.id.main_user_panel_menu);
        phone.click(R.id.main_menu_account_settings);
        assertEquals("Ann", phone.text(R.id.account_menu_first_name));
        // The account fields are read-only until Edit is pressed, and read-only again after a
        // confirm.
        assertFalse(phone.top().findViewById(R.id.account_menu_first_name).isEnabled());

        phone.click(R.id.account_menu_edit);
        phone.type(R.id.account_menu_first_name, "Anna");
        // Cancel discards the typed "Anna", so the field shows the stored first name again.
        phone.click(R.id.account_menu_edit_cancel);
        assertEquals("Ann", phone.text(R.id.account_menu_first_name));

        phone.click(R.id.account_menu_edit);
        assertTrue(phone.top().findViewById(R.id.account_menu_name_hint).isShown());
        phone.type(R.id.account_menu_first_name, "Anna");
        phone.type(R.id.account_menu_email, "anna@example.com");
        phone.click(R.id.account_menu_edit_confirm);
        // The change is saved in the background, so the test polls userInfo for the new email
        // instead of asserting at once.
        phone.waitFor(() -> "anna@example.com".equals(phone.app.userInfo.optString("email")), "the new email");
        assertEquals("Anna", phone.app.userInfo.getString("first_name"));
        assertFalse(phone.top().findViewById(R.id.account_menu_first_name).isEnabled());
    }

    @Test
    public void changePasswordChecksTheNewOneAndTheServerTheCurrentOne() {
        newUser("ann@example.com");
        phone.click(R.id.main_user_panel_menu);
        phone.click(R.id.main_menu_account_settings);
        phone.click(R.id.account_menu_change_password);
        phone.type(R.id.password_menu_current_password, "password1");
        phone.type(R.id.password_menu_new_password, "short");
        phone.type(R.id.password_menu_confirm_new_password, "short");
        phone.click(R.id.password_menu_confirm);
        // This form's toast says "has to be", while the sign-up form's says "needs to be", so each
        // form is matched on its own text.
        assertEquals("Password length has to be at least 8", ShadowToast.getTextOfLatestToast());
        phone.type(R.id.password_menu_new_password, "password2");
        phone.type(R.id.password_menu_confirm_new_password, "password3");
        phone.click(R.id.password_menu_confirm);
        assertEquals("Confirm password does not match", ShadowToast.getTextOfLatestToast());

        // Only the confirmation is retyped, to password2, so the new pair now matches and passes
        // the local checks; the wrong current password is left for the server to refuse.
        phone.type(R.id.password_menu_current_password, "wrong-password");
        phone.type(R.id.password_menu_confirm_new_password, "password2");
        phone.click(R.id.password_menu_confirm);
        phone.top(ErrorActivity.class);
        assertEquals("Current password is invalid", phone.text(R.id.message_screen_message));
        phone.click(R.id.message_screen_dismiss);

        // Dismissing the error returns to the account menu, so the password menu is opened and
        // filled in again.
        phone.click(R.id.account_menu_change_password);
        phone.type(R.id.password_menu_current_password, "password1");
        phone.type(R.id.password_menu_new_password, "password2");
        phone.type(R.id.password_menu_confirm_new_password, "password2");
        phone.click(R.id.password_menu_confirm);
        // The change must be answered before the log-out, which cancels every request still
        // queued.
        phone.waitForTheNetwork();
        phone.click(R.id.account_menu_log_out);
        phone.top(LoginActivity.class);
        phone.waitForTheNetwork();
        phone.type(R.id.log_in_password, "password2");
        phone.click(R.id.log_in_log_in);
        phone.top(MainPanelActivity.class);
    }

    @Test
    public void logOutEndsTheSessionOnTheServer() throws Exception {
        newUser("ann@example.com");
        String token = phone.app.userInfo.getString("authentication_token");
        logOut();
        assertFalse(phone.running(MainPanelActivity.class));
        assertEquals(null, phone.app.userInfo);
        // The old token is checked against the server after log-out; the server reports it
        // invalid, so the session ended on the server and not only in the app.
        assertEquals("{\"result\":[\"Token invalid\"]}", phone.get("users/1/token?token=" + token));
        // The sign-in screen comes back in sign-in mode, with the sign-up name field hidden.
        assertEquals(View.GONE, phone.top().findViewById(R.id.log_in_first_name).getVisibility());
    }
}

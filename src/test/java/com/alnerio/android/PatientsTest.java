/*
 * Tests the patients drawer in DataActivity and the screens reached from one patient: edit, share
 * and delete. Patients are created on the server through addPatient with the signed-in account's
 * token, and a second account through a direct POST to users, so the app only sees them when it
 * loads or reloads the list. Rows are built through the list's adapter and read by view id, with
 * names shown as "last, first". Loads that follow a click are awaited with waitFor before anything
 * is asserted.
 */
package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The patients drawer and a patient's actions: edit, share, delete. */
public class PatientsTest extends AppTest {

    /**
     * row builds the view through the adapter with no view to reuse, so each call reflects the
     * current data, even after a change that the list has not redrawn.
     */
    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.listitem_patients_name)).getText().toString();
    }

    private DataActivity openDrawer() {
        phone.click(R.id.main_user_panel_patients);
        return phone.top(DataActivity.class);
    }

    /** Taps a patient in the drawer; ends on that patient's recordings. */
    private void openPatient(int position) {
        phone.tap(row(position));
        // The more button exists only on the recordings screen, so its presence marks that the
        // patient has opened.
        phone.waitFor(() -> phone.top().findViewById(R.id.recording_list_more) != null, "the patient's recordings");
    }

    @Test
    public void drawerListsSearchesAndAddsPatients() throws Exception {
        newUser("ann@example.com");
        addPatient("Joe", "Doe", "P-1");
        addPatient("Amy", "Bee", "P-2");
        // With no patient chosen, the patient page gives way to the list at once.
        phone.open(new Intent(phone.app, DataActivity.class).setAction(DataActivity.TASK_TO_PATIENT));
        // The residual area closes the container; at the end of this test the same click leads
        // back to the main panel.
        phone.click(R.id.data_container_residual);
        openDrawer();
        phone.waitFor(() -> list().getCount() == 2, "the patients");
        // The list is sorted by last name: Bee comes before Doe although Joe was added first.
        assertEquals("Bee, Amy", name(0));
        assertEquals("Doe, Joe", name(1));
        // Removing the identifier from the loaded data leaves the row's name unchanged, so the
        // name does not depend on it.
        phone.app.patientList.get(1).remove("identifier");
        assertEquals("a patient without an identifier", "Doe, Joe", name(1));

        phone.click(R.id.patient_list_search);
        EditText search = (EditText) phone.top().findViewById(R.id.patient_list_search_text);
        search.setText("nobody");
        // The search runs on the keyboard's search action, not while typing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitFor(() -> phone.text(R.id.patient_list_empty_message).equals(phone.app.getString(R.string.search_empty_message)),
                "no hits");
        assertEquals(0, list().getCount());
        // "p-1" in lower case finds the patient with identifier "P-1".
        search.setText("p-1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitFor(() -> list().getCount() == 1, "one hit");
        assertEquals("Doe, Joe", name(0));
        phone.click(R.id.patient_list_search_cancel);
        // Cancel brings back the full list at once, with no wait.
        assertEquals(2, list().getCount());

        phone.click(R.id.patient_list_add);
        phone.type(R.id.patient_list_add_first_name, "Cal");
        phone.click(R.id.patient_list_add_add);
        // With only a first name filled in, the toast names the missing patient ID.
        assertEquals("Patient ID cannot be empty", ShadowToast.getTextOfLatestToast());
        phone.type(R.id.patient_list_add_last_name, "Ames");
        phone.type(R.id.patient_list_add_patient_id, "P-3");
        phone.click(R.id.patient_list_add_add);
        phone.waitFor(() -> list().getCount() == 3, "the added patient");
        // Ames now sorts ahead of Bee and Doe.
        assertEquals("Ames, Cal", name(0));

        phone.click(R.id.data_container_residual);
        phone.top(MainPanelActivity.class);
    }

    @Test
    public void ehrSyncReloadsTheListWhenThePageReachesTheDashboard() throws Exception {
        newUser("ann@example.com");
        DataActivity drawer = openDrawer();
        phone.click(R.id.patient_list_sync);
        // Sync first shows a chooser view; the EHR option inside it opens the page in WebActivity.
        assertTrue(phone.top().findViewById(R.id.patient_list_dr_chrono_view).isShown());
        phone.click(R.id.patient_list_sync_dr_chrono);
        WebActivity web = phone.top(WebActivity.class);
        assertEquals("EHR Sync", phone.text(R.id.web_container_title));
        WebView view = (WebView) web.findViewById(R.id.web_container_view);
        String page = shadowOf(view).getLastLoadedUrl();
        // The page is loaded with the account's token in its query, under the app's base URL.
        assertTrue(page, page.startsWith(Constants.baseURL + "setup_chrono?token="));

        addPatient("Joe", "Doe", "P-1");
        // The page sends the web view on, as the stand-in's answer says.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header of the first answer can be read.
        c.setInstanceFollowRedirects(false);
        String next = c.getHeaderField("Location");
        // The next URL is passed to the web view's client as a navigation would be; reaching it
        // sends the app back to the drawer, which reloads and now holds the patient added
        // meanwhile.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
        phone.waitFor(() -> phone.top() == drawer && list().getCount() == 1, "the reloaded list");
    }

    @Test
    public void aPatientIsEditedSharedAndDeleted() throws Exception {
        newUser("ann@example.com");
        // A second account is registered directly on the server, so there is an email to share
        // with.
        phone.call("POST", "users", "user[email]", "bob@example.com", "user[password]", "password1",
                "user[password_confirmation]", "password1", "user[first_name]", "Bob", "user[last_name]", "Ray");
        String joe = addPatient("Joe", "Doe", "P-1");
        addPatient("Amy", "Bee", "P-2");
        openDrawer();
        phone.waitFor(() -> list().getCount() == 2, "the patients");
        // Position 1 is Doe, Joe, because Bee sorts first.
        openPatient(1);
        assertEquals("Doe, Joe", phone.text(R.id.recording_list_name));
        // The birth date set by addPatient is shown in words here and as month/day/year in the
        // edit form.
        assertEquals("b. Mar 15, 1980", phone.text(R.id.recording_list_dob));

        phone.click(R.id.recording_list_more);
        phone.top(PatientActionActivity.class);
        phone.click(R.id.patient_action_edit);
        phone.top(EditPatientActivity.class);
        phone.waitFor(() -> phone.text(R.id.edit_patient_first_name).equals("Joe"), "the patient's fields");
        assertEquals("03/15/1980", phone.text(R.id.edit_patient_dob));
        phone.type(R.id.edit_patient_last_name, "Dough");
        // Leaving during the edit and passing the PIN pad must keep the typed, unsaved last name.
        phone.leaveAndReturn();
        phone.top(PinActivity.class);
        enterPin("1234", "pin_pad");
        phone.top(EditPatientActivity.class);
        phone.waitForTheNetwork();
        assertEquals("the typed name stays", "Dough", phone.text(R.id.edit_patient_last_name));
        phone.click(R.id.edit_patient_confirm);
        phone.top(PatientActionActivity.class);
        phone.waitFor(() -> "Dough".equals(phone.app.selectedPatient.optString("last_name")), "the patient reloaded");
        // The server's copy is read with the token to show that the edit arrived and the
        // identifier was kept.
        JSONObject patient = new JSONObject(phone.get("patients/" + joe + "?token=" + token())).getJSONObject("patient");
        assertEquals("Dough", patient.getString("last_name"));
        assertEquals("P-1", patient.getString("identifier"));

        phone.click(R.id.patient_action_share);
        phone.top(SharePatientActivity.class);
        assertEquals("Share Joe Dough", phone.text(R.id.share_patient_name));
        // The send button stays hidden until an email is typed.
        assertFalse(phone.top().findViewById(R.id.share_patient_send).isShown());
        phone.type(R.id.share_patient_email, "nobody@example.com");
        phone.click(R.id.share_patient_send);
        phone.top(ErrorActivity.class);
        // An email with no account is refused by the server; a known one returns to the patient's
        // actions.
        assertEquals("No user with that email", phone.text(R.id.message_screen_message));
        phone.click(R.id.message_screen_dismiss);
        phone.type(R.id.share_patient_email, "bob@example.com");
        phone.click(R.id.share_patient_send);
        phone.top(PatientActionActivity.class);

        phone.click(R.id.patient_action_delete);
        phone.top(DeleteActivity.class);
        phone.click(R.id.delete_screen_delete);
        phone.top(DataActivity.class);
        // After the delete the drawer reloads, leaving only the other patient.
        phone.waitFor(() -> list().getCount() == 1, "the list without the patient");
        assertEquals("Bee, Amy", name(0));

        // Joe is gone for Bob too; he sees Cy, shared with him now, and may only drop the link.
        phone.call("POST", "patients/" + addPatient("Cy", "Dee", "P-3") + "/accessible_patients",
                "token", token(), "email", "bob@example.com");
        // The drawer is closed first, because logOut starts from the main panel.
        phone.click(R.id.data_container_residual);
        logOut();
        phone.type(R.id.log_in_email, "bob@example.com");
        phone.type(R.id.log_in_password, "password1");
        phone.click(R.id.log_in_log_in);
        // The second account signs in on this phone for the first time, so it is asked to set a
        // PIN twice.
        phone.top(MenuActivity.class);
        enterPin("4321", "pin_menu");
        enterPin("4321", "pin_menu");
        phone.click(R.id.menu_container_residual);
        openDrawer();
        phone.waitFor(() -> list().getCount() == 1, "the shared patient");
        // A patient shared with this account is marked by the shared indicator on its row.
        assertTrue(row(0).findViewById(R.id.listitem_patients_shared).getVisibility() == View.VISIBLE);

        openPatient(0);
        phone.click(R.id.recording_list_more);
        phone.top(PatientActionActivity.class);
        assertEquals("Shared with you by Ann Lee", phone.text(R.id.patient_action_share_message));
        phone.click(R.id.patient_action_edit);
        // Edit does nothing for a shared patient: the action screen stays on top.
        assertTrue("a shared patient is not edited", phone.top() instanceof PatientActionActivity);
        phone.click(R.id.patient_action_delete);
        phone.click(R.id.delete_screen_delete);
        phone.top(DataActivity.class);
        // For this account, deleting removes only its access; the list empties.
        phone.waitFor(() -> list().getCount() == 0, "the link removed");
    }

    @Test
    public void swipingAPatientOffersItsDeletion() throws Exception {
        newUser("ann@example.com");
        addPatient("Joe", "Doe", "P-1");
        openDrawer();
        phone.waitFor(() -> list().getCount() == 1, "the patient");
        View row = row(0);
        // A left swipe on the row reveals its delete button.
        phone.swipeLeft(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.listitem_patients_delete).getVisibility());
        phone.click(row.findViewById(R.id.listitem_patients_delete));
        phone.top(DeleteActivity.class);
        phone.click(R.id.delete_screen_cancel);
        phone.top(DataActivity.class);
        // Cancel on the delete screen keeps the patient in the list.
        assertEquals(1, list().getCount());
    }
}

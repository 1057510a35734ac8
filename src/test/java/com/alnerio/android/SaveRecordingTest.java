/*
 * End-to-end checks, through the phone harness, of saving a fresh recording. The path runs from
 * the main panel's save button to the save screen's patient list, where a patient is created or
 * found by search and then picked. The result screen then offers to open the patient, to start a
 * new recording, or, as the second test shows, the app can be left while the upload runs. Screens
 * are driven by view id, and waitFor polls list and server state. The server's search and
 * recordings endpoints and the storage bucket are then read to confirm what was stored.
 */
package com.alnerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Saving a new recording to a patient, and the result screen's three ways on. */
public class SaveRecordingTest extends AppTest {

    /** Taps the Save button of a row of the save screen's patient list. */
    private void pick(int position) {
        // Asks the adapter for the row's view at that position, then clicks that view's Save
        // button through the harness.
        View row = list().getAdapter().getView(position, null, list());
        phone.click(row.findViewById(R.id.listitem_patients_button));
    }

    @Test
    public void savingToANewPatientUploadsTheWavAndOpensThePatient() throws Exception {
        newUser("ann@example.com");
        connectDevice();
        record(2000);
        // The cached file's bytes are read before saving, to compare later with the uploaded
        // object.
        byte[] wav = Files.readAllBytes(phone.app.cachedRecordingFile.toPath());
        phone.click(R.id.main_user_panel_save_fresh);
        SaveRecordingActivity save = phone.top(SaveRecordingActivity.class);
        // Child 1 of the flipper is the empty-list page.
        phone.waitFor(() -> ((ViewFlipper) save.findViewById(R.id.save_recording_list_flipper)).getDisplayedChild() == 1,
                "the empty list");
        assertEquals(phone.app.getString(R.string.patient_empty_message), phone.text(R.id.save_recording_empty_message));

        phone.click(R.id.save_recording_add_patient);
        phone.type(R.id.save_recording_add_first_name, "Joe");
        phone.type(R.id.save_recording_add_last_name, "Doe");
        // Eight bare digits come back masked as mm/dd/yyyy.
        phone.type(R.id.save_recording_add_dob, "03151980");
        assertEquals("03/15/1980", phone.text(R.id.save_recording_add_dob));
        phone.click(R.id.save_recording_add_add);
        // Adding without a patient id is refused with a toast, and the patient id is then filled
        // in for the second attempt.
        assertEquals("Patient ID cannot be empty", ShadowToast.getTextOfLatestToast());
        phone.type(R.id.save_recording_add_patient_id, "P-1");
        phone.click(R.id.save_recording_add_add);
        phone.waitFor(() -> list().getCount() == 1, "the new patient in the list");

        pick(0);
        RecordingActionActivity result = phone.top(RecordingActionActivity.class);
        assertEquals("Recording saved to Joe Doe.", phone.text(R.id.recording_actions_message));
        assertEquals("Go to Joe Doe's profile", phone.text(R.id.recording_actions_option_patient));

        // The server holds the date of birth in yyyy-mm-dd form and one heart recording for the
        // new patient.
        JSONObject patient = new JSONObject(phone.get("users/1/search?token=" + token() + "&search=&from_record=1&pagination=10"))
                .getJSONArray("patients").getJSONObject(0);
        assertEquals("1980-03-15", patient.getString("dob"));
        JSONArray recordings = new JSONObject(phone.get("patients/" + patient.getString("id") + "/recordings?token=" + token()))
                .getJSONArray("recordings");
        assertEquals(1, recordings.length());
        assertEquals("heart", recordings.getJSONObject(0).getString("kind"));
        // The stored file name plus .wav, under the bucket's base URL, must hold exactly the
        // recorded bytes.
        URL object = new URL(Constants.AWSBaseURL + Constants.AWSBucket + "/"
                + recordings.getJSONObject(0).getString("amazon_file_name") + ".wav");
        try (InputStream in = object.openStream()) {
            assertArrayEquals("the WAV is in the bucket", wav, in.readAllBytes());
        }

        phone.click(result.findViewById(R.id.recording_actions_option_patient));
        DataActivity drawer = phone.top(DataActivity.class);
        // Opening the patient shows the recordings list, with the name header written surname
        // first.
        phone.waitFor(() -> drawer.findViewById(R.id.recording_list_name) != null && list().getCount() == 1,
                "the patient's recordings");
        assertEquals("Doe, Joe", phone.text(R.id.recording_list_name));
    }

    @Test
    public void searchingPicksAPatientAndANewRecordingFollows() throws Exception {
        newUser("ann@example.com");
        addPatient("Joe", "Doe", "P-1");
        addPatient("Amy", "Bee", "P-2");
        connectDevice();
        record(2000);
        phone.click(R.id.main_user_panel_save_fresh);
        phone.top(SaveRecordingActivity.class);
        phone.waitFor(() -> list().getCount() == 2, "both patients");

        phone.click(R.id.save_recording_search);
        EditText search = (EditText) phone.top().findViewById(R.id.save_recording_search_text);
        // The search runs from the keyboard's search action; no hits show the search-specific
        // empty message instead of the empty-list one.
        search.setText("nobody");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitFor(() -> phone.text(R.id.save_recording_empty_message).equals(phone.app.getString(R.string.search_empty_message)),
                "no hits");
        search.setText("amy");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitFor(() -> list().getCount() == 1, "one hit");
        pick(0);
        phone.top(RecordingActionActivity.class);
        assertEquals("Recording saved to Amy Bee.", phone.text(R.id.recording_actions_message));
        // The picked patient's id is kept so the second upload can be checked after the app is
        // left.
        String amy = phone.app.selectedPatient.getString("id");

        // New recording hides the fresh-recording options and takes the panel back to live
        // rendering.
        phone.click(R.id.recording_actions_option_new);
        MainPanelActivity panel = phone.top(MainPanelActivity.class);
        assertFalse(panel.findViewById(R.id.main_user_panel_fresh_options).isShown());
        assertTrue("live again", panel.findViewById(R.id.main_user_panel_position_posture).isShown());
        phone.advance(500);
        assertTrue(phone.app.isRendering);

        // Leaving the app while the next one uploads still saves it to Amy.
        record(2000);
        phone.click(R.id.main_user_panel_save_fresh);
        phone.top(SaveRecordingActivity.class);
        phone.waitFor(() -> list().getCount() == 2, "both patients");
        // The row's button is clicked directly, and the two settles then stop with the loading
        // screen on top, so the app can be left while the upload runs.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.listitem_patients_button).performClick();
        phone.settle(); // the choice's broadcast
        phone.settle(); // the loading screen it opens
        assertTrue(phone.describeStack(), phone.top() instanceof LoadingActivity);
        phone.leaveAndReturn();
        // Polls the server until the picked patient has two recordings; a failed request is
        // rethrown unchecked because the condition cannot throw checked exceptions.
        phone.waitFor(() -> {
            try {
                return new JSONObject(phone.get("patients/" + amy + "/recordings?token=" + token()))
                        .getJSONArray("recordings").length() == 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "the second recording's entry");
    }
}

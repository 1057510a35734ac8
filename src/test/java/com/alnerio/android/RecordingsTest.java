package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnerio.stubs.Stethoscope;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** A patient's recordings: opening one for playback, its notes, deleting and adding one. */
public class RecordingsTest extends AppTest {
    /**
     * Patient id from addPatient, used in the API paths and as the prefix of the uploaded file's
     * name.
     */
    private String patient;
    /**
     * The "recording" object from the server's answer to the registering POST; tests read its
     * created_at and id.
     */
    private JSONObject recording;

    /** A two-second recording of the device's sound, stored as the app stores one. */
    private void givenARecording() throws Exception {
        newUser("ann@example.com");
        patient = addPatient("Joe", "Doe", "P-1");
        // A temp file, so the bytes go through the same header writer the app uses before being
        // uploaded.
        File wav = File.createTempFile("recording", ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // Placeholder for a standard 44-byte WAV header, so the samples start where a WAV
            // reader expects them; Utils.writeWAVHeader is run on the finished file.
            out.write(new byte[44]);
            // FileOutputStream.write(int) keeps only the low 8 bits, so each sample goes out low
            // byte then high byte, as 16-bit little-endian: 0x1234 is written as 0x34, 0x12. 8000
            // samples make 16000 data bytes.
            for (int i = 0; i < 8000; i++) {
                int sample = Stethoscope.signal(i);
                out.write(sample);
                out.write(sample >> 8);
            }
        }
        Utils.writeWAVHeader(wav);
        String name = patient + "_given";
        HttpURLConnection put = (HttpURLConnection) new URL(Constants.AWSBaseURL + Constants.AWSBucket + "/" + name + ".wav")
                .openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(Files.readAllBytes(wav.toPath()));
        // A failed upload stops the test here instead of surfacing later as a playback failure.
        assertEquals(200, put.getResponseCode());
        recording = new JSONObject(phone.call("POST", "patients/" + patient + "/recordings", "token", token(),
                "amazon_file_name", name, "kind", "lung", "position", "upper left", "stance", "sitting"))
                .getJSONObject("recording");
    }

    /** Opens the patient's recordings from the drawer. */
    private void openPatient() {
        // top(DataActivity.class) waits for the screen, and the patient list fills only once its
        // request is answered, hence the waits.
        phone.click(R.id.main_user_panel_patients);
        phone.top(DataActivity.class);
        phone.waitFor(() -> list().getCount() == 1, "the patient");
        phone.tap(row(0));
        // The patients list already has one row, so a count of 1 alone would hold at once; the add
        // button shows that the recordings screen has replaced it.
        phone.waitFor(() -> phone.top().findViewById(R.id.recording_list_add) != null && list().getCount() == 1,
                "the patient's recordings");
    }

    /** Opens the recording from the patient's list; ends on the main panel playing it back. */
    private MainPanelActivity openRecording() {
        openPatient();
        phone.tap(row(0));
        MainPanelActivity panel = phone.top(MainPanelActivity.class);
        // The total time being shown is taken as the sign that the recording was fetched and
        // loaded.
        phone.waitFor(() -> panel.findViewById(R.id.main_user_panel_total_time).isShown(), "the recording");
        return panel;
    }

    private static int icon(MainPanelActivity panel) {
        // Robolectric's drawable shadow records the resource a drawable was built from, so icons
        // are compared by resource id.
        return shadowOf(((ImageView) panel.findViewById(R.id.main_user_panel_main_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingARecordingDownloadsItForPlayback() throws Exception {
        givenARecording();
        openPatient();
        View item = row(0);
        assertEquals("Upper left  /  Sitting", ((TextView) item.findViewById(R.id.listitem_recordings_position_stance)).getText());
        // The local time string holds date and time separated by two spaces; the row shows each
        // part in its own view.
        String[] when = Utils.getLocalTimeString(recording.getString("created_at")).split("  ");
        assertEquals(when[0], ((TextView) item.findViewById(R.id.listitem_recordings_date)).getText());
        assertEquals(when[1], ((TextView) item.findViewById(R.id.listitem_recordings_time)).getText());
        // An unreadable date in the app's cached list must not break building a row; item, taken
        // before the change, is the one tapped.
        phone.app.cachedRecordings.getJSONObject(0).put("created_at", "today");
        assertNotNull("a date it can't read still gives a row", row(0));

        phone.tap(item);
        MainPanelActivity panel = phone.top(MainPanelActivity.class);
        phone.waitFor(() -> panel.findViewById(R.id.main_user_panel_total_time).isShown(), "the recording");
        assertEquals("01:99", phone.text(R.id.main_user_panel_total_time));
        assertEquals("Doe, Joe", phone.text(R.id.main_user_panel_patient_name));
        assertEquals(Utils.getLocalTimeString(recording.getString("created_at")), phone.text(R.id.main_user_panel_recording_date));
        assertEquals("Upper left  /  Sitting", phone.text(R.id.main_user_panel_recording_position_posture));
        assertEquals(1, ((ViewFlipper) panel.findViewById(R.id.main_user_panel_display_flipper)).getDisplayedChild());
        assertTrue(panel.findViewById(R.id.main_user_panel_delete_recording).isShown());
        assertEquals("lung", phone.app.recordingType);
        assertEquals(2, phone.app.recordingPosition);
    }

    @Test
    public void staticPlaybackPlaysPausesSeeksZoomsAndReplays() throws Exception {
        givenARecording();
        MainPanelActivity panel = openRecording();
        assertEquals(R.drawable.triangle_play, icon(panel));

        phone.click(R.id.main_user_panel_main_button);
        assertEquals(R.drawable.pause_icon, icon(panel));
        phone.advance(500);
        // 4000 bytes of 16-bit PCM are 2000 samples, so sound must have been written during the
        // half second.
        assertTrue("the phone plays it", phone.speaker.size() > 4000);
        String playing = phone.text(R.id.main_user_panel_elapsed_time);
        // About 0.5 s after starting; both tenths digits are accepted because time moves in device
        // ticks.
        assertTrue(playing, playing.startsWith("00:4") || playing.startsWith("00:5"));
        phone.click(R.id.main_user_panel_main_button);
        assertEquals(R.drawable.triangle_play, icon(panel));
        phone.advance(500);
        // While paused, a further half second must leave the elapsed time unchanged.
        assertEquals("paused", playing, phone.text(R.id.main_user_panel_elapsed_time));

        WaveformDrawer waveform = (WaveformDrawer) panel.findViewById(R.id.main_user_panel_waveform);
        long down = SystemClock.uptimeMillis();
        // A leftward drag of 100 pixels across the waveform; the times share the "mm:ss" form, so
        // comparing the strings compares the positions.
        touch(waveform, down, MotionEvent.ACTION_DOWN, 200, 300);
        touch(waveform, down, MotionEvent.ACTION_MOVE, 150, 300);
        touch(waveform, down, MotionEvent.ACTION_MOVE, 100, 300);
        touch(waveform, down, MotionEvent.ACTION_UP, 100, 300);
        assertTrue("seeks forward", phone.text(R.id.main_user_panel_elapsed_time).compareTo(playing) > 0);

        // Fingers 200 pixels apart spread to 280, which must raise both scales above 1.
        pinch(waveform, 200, 280);
        assertTrue("zooms in", waveform.xScale > 1 && waveform.yScale > 1);

        phone.click(R.id.main_user_panel_main_button);
        // 2.5 s is longer than the two-second recording, so playback reaches its end and the
        // button offers replay.
        phone.advance(2500);
        assertEquals("at the end", R.drawable.replay_icon, icon(panel));
        // Cleared so that only the sound of the replay is counted.
        phone.speaker.reset();
        phone.click(R.id.main_user_panel_main_button);
        assertEquals(R.drawable.pause_icon, icon(panel));
        phone.advance(200);
        assertTrue("plays again", phone.speaker.size() > 0);
        assertTrue(phone.text(R.id.main_user_panel_elapsed_time).startsWith("00:"));
    }

    @Test
    public void aRecordingIsDeletedFromThePanel() throws Exception {
        givenARecording();
        MainPanelActivity panel = openRecording();
        phone.click(R.id.main_user_panel_delete_recording);
        phone.top(DeleteActivity.class);
        phone.click(R.id.delete_screen_delete);
        phone.top(MainPanelActivity.class);
        assertFalse(panel.findViewById(R.id.main_user_panel_total_time).isShown());
        assertEquals(null, phone.app.currentRecording);
        // The server's exact answer for a patient with no recordings left.
        assertEquals("{\"recordings\":[]}", phone.get("patients/" + patient + "/recordings?token=" + token()));
    }

    @Test
    public void aRecordingIsDeletedFromThePatientsList() throws Exception {
        givenARecording();
        openPatient();
        View item = row(0);
        // The swipe comes before the click on the row's delete control.
        phone.swipeLeft(item);
        phone.click(item.findViewById(R.id.listitem_recordings_delete));
        phone.top(DeleteActivity.class);
        phone.click(R.id.delete_screen_delete);
        phone.top(DataActivity.class);
        phone.waitFor(() -> phone.top().findViewById(R.id.recording_list_empty_message).isShown(), "the empty list");
        assertEquals("Joe has no recordings yet", phone.text(R.id.recording_list_empty_message));
    }

    @Test
    public void notesAreListedAddedAndDeleted() throws Exception {
        givenARecording();
        // Bob is created and signed in through the API, given access to the patient, and writes a
        // note as himself, so the list holds a note by another author.
        phone.call("POST", "users", "user[email]", "bob@example.com", "user[password]", "password1",
                "user[password_confirmation]", "password1", "user[first_name]", "Bob", "user[last_name]", "Ray");
        String bob = new JSONObject(phone.call("POST", "users/sign_in", "user[email]", "bob@example.com",
                "user[password]", "password1")).getString("authentication_token");
        phone.call("POST", "patients/" + patient + "/accessible_patients", "token", token(), "email", "bob@example.com");
        phone.call("POST", "recordings/" + recording.getString("id") + "/notes", "token", bob, "content", "Murmur?");

        MainPanelActivity panel = openRecording();
        phone.click(R.id.main_user_panel_note);
        assertTrue(panel.findViewById(R.id.main_user_panel_note_view).isShown());
        phone.waitFor(() -> list().getCount() == 1, "Bob's note");
        View bobs = row(0);
        assertEquals("Bob Ray", ((TextView) bobs.findViewById(R.id.listitem_note_author)).getText());
        assertEquals("Murmur?", ((TextView) bobs.findViewById(R.id.listitem_note_note)).getText());
        phone.app.currentNotes.getJSONObject(0).put("updated_at", "today");
        assertNotNull("a date it can't read still gives a row", row(0));

        phone.click(R.id.main_user_panel_note_add);
        // The padding spaces must be trimmed, as the row check after saving shows.
        phone.type(R.id.main_user_panel_note_add_content, "  Clear S1 and S2 ");
        phone.click(R.id.main_user_panel_note_add_confirm);
        phone.waitFor(() -> list().getCount() == 2, "the new note");
        assertEquals(0, ((ViewFlipper) panel.findViewById(R.id.main_user_panel_notes_flipper)).getDisplayedChild());
        View mine = row(0);
        assertEquals("Clear S1 and S2", ((TextView) mine.findViewById(R.id.listitem_note_note)).getText());
        assertEquals("Ann Lee", ((TextView) mine.findViewById(R.id.listitem_note_author)).getText());

        // A layout pass may come before the notes are fetched again: the list knows at once.
        ListView notes = list();
        // Starts at -1 so that a missing broadcast fails the check; an array lets the anonymous
        // receiver write to it.
        int[] listed = {-1};
        // Registered with the same local hub the app uses. The receiver stores the list's count at
        // the moment the deletion is broadcast, before any new fetch of the notes.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listed[0] = notes.getCount();
            }
        }, new IntentFilter("note_deleted"));

        phone.swipeLeft(mine);
        phone.click(mine.findViewById(R.id.listitem_note_delete));
        phone.waitFor(() -> list().getCount() == 1, "the note deleted");
        assertEquals("the notes dropped at the deletion", 0, listed[0]);
        assertEquals("Murmur?", ((TextView) row(0).findViewById(R.id.listitem_note_note)).getText());
        phone.click(R.id.main_user_panel_note_cancel);
        assertFalse(panel.findViewById(R.id.main_user_panel_note_view).isShown());
    }

    @Test
    public void addingFromAPatientSavesTheNewRecordingToThem() throws Exception {
        givenARecording();
        openPatient();
        phone.click(R.id.recording_list_add);
        MainPanelActivity panel = phone.top(MainPanelActivity.class);
        assertEquals("Doe, Joe", phone.text(R.id.main_user_panel_patient_name));
        connectDevice();
        assertTrue(panel.findViewById(R.id.main_user_panel_patient_name_view).isShown());
        record(2000);
        phone.click(R.id.main_user_panel_save_fresh);
        phone.top(RecordingActionActivity.class);
        assertEquals("Recording saved to Joe Doe.", phone.text(R.id.recording_actions_message));
        phone.click(R.id.recording_actions_option_return);
        phone.top(MainPanelActivity.class);
        assertTrue(panel.findViewById(R.id.main_user_panel_recording_date).isShown());
        // Two recordings: the given one and the one just saved.
        assertEquals(2, new JSONObject(phone.get("patients/" + patient + "/recordings?token=" + token()))
                .getJSONArray("recordings").length());
    }

    private void touch(View view, long down, int action, float x, float y) {
        // Unlike Phone.touch, which passes 0 as down time, every event of a gesture here carries
        // the same down time, and 16 ms pass after each event, so the moves are spread over time.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        phone.advance(16);
    }

    /** Two fingers moving apart, from the given span to the wider one. */
    private void pinch(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // The fingers are centred on x = 300: a span of 200 puts them at 200 and 400, a span of
        // 280 at 160 and 440.
        send(view, down, MotionEvent.ACTION_DOWN, 1, 300 - from / 2, 0);
        // The pointer index shifted into the action marks the second finger, index 1, as the one
        // going down.
        send(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300 - from / 2, 300 + from / 2);
        for (int step = 1; step <= 5; step++) {
            // Five even steps from the start span to the end span: with 200 and 280, 216, 232,
            // 248, 264, 280.
            float span = from + (to - from) * step / 5;
            send(view, down, MotionEvent.ACTION_MOVE, 2, 300 - span / 2, 300 + span / 2);
        }
        // The second finger lifts first, then the first ends the gesture with a one-pointer
        // ACTION_UP.
        send(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300 - to / 2, 300 + to / 2);
        send(view, down, MotionEvent.ACTION_UP, 1, 300 - to / 2, 0);
    }

    private void send(View view, long down, int action, int pointers, float x0, float x1) {
        // Pointer ids run from 0, all are fingers, and all sit at y = 100; only x differs, from x0
        // or x1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 100;
        }
        // After the pointer arrays come meta state, button state, x and y precision of 1, device
        // id, edge flags, source and flags, all 0 except the precisions.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        phone.advance(16);
    }
}

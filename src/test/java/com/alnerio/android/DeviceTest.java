/*
 * Tests the device menu, the main menu's device state and volume, live sound and recording,
 * against phone.device and a phone speaker captured as bytes. Audio is turned from raw 16-bit
 * little-endian PCM into samples and compared against the device's known signal after a round trip
 * through AudioDecoder's encode and decode, done in 32-sample blocks. A recording or a playback
 * therefore passes only if it matches sample for sample at a block boundary. Time is moved by
 * phone.advance, which drives streaming, the length limits of a recording and the wheel scrolling.
 * Service tasks are sent as intent actions, followed by phone.settle.
 */
package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ViewFlipper;

import com.alnerio.stubs.Stethoscope;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

/** The device menu, the main menu's device state, live sound and recording. */
public class DeviceTest extends AppTest {

    /**
     * Reads 16-bit little-endian samples starting at byte offset from, and drops an odd trailing
     * byte by halving. For example, a WAV file with from = 44 skips the header: 8044 bytes give
     * 4000 samples.
     */
    private static short[] samples(byte[] pcm, int from) {
        short[] samples = new short[(pcm.length - from) / 2];
        // wrap with an offset sets the position to from, so the short view starts at the first
        // sample. The order is set before asShortBuffer because the view takes the byte order it
        // has when created.
        ByteBuffer.wrap(pcm, from, pcm.length - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Peak absolute amplitude, 0 for an empty array. Each short is widened to int before Math.abs,
     * so -32768 gives 32768 without overflow.
     */
    private static int loudest(short[] samples) {
        int max = 0;
        for (short s : samples) max = Math.max(max, Math.abs(s));
        return max;
    }

    @Test
    public void deviceMenuScansConnectsAndDisconnects() {
        newUser("ann@example.com");
        connectInDeviceMenu();
        // While connected, the status shows the device's name and address on two lines.
        assertEquals(Stethoscope.NAME + "\n" + Stethoscope.ADDRESS, phone.text(R.id.ble_menu_status));
        assertEquals(1, ((ListView) phone.top().findViewById(R.id.ble_menu_list)).getCount());

        phone.click(R.id.ble_menu_disconnect);
        phone.waitFor(() -> !phone.app.isNotified, "the disconnection");
        // After the disconnect, both the app's isNotified flag and the device's own notifications
        // are off.
        assertFalse(phone.device.isNotifying());
        assertEquals("Not connected", phone.text(R.id.ble_menu_status));
        phone.click(R.id.ble_menu_back);
        // Child 0 of the Bluetooth status flipper shows the disconnected state; the next test sees
        // child 1 once connected.
        assertEquals(0, ((ViewFlipper) phone.top().findViewById(R.id.main_menu_bluetooth_status)).getDisplayedChild());

        // closing or clearing the service ends the menu's scan, and the menu scans again after
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The device menu has left a scan running on the default adapter's LE scanner, and each of
        // the two service tasks below must stop it.
        assertFalse(scanner.getActiveScans().isEmpty());
        send(BLEService.class, BLEService.TASK_CLOSE);
        assertTrue(scanner.getActiveScans().isEmpty());
        // Reopening the menu shows the device in the list again, so scanning starts anew after the
        // close.
        phone.click(R.id.main_menu_bluetooth);
        ListView devices = (ListView) phone.top().findViewById(R.id.ble_menu_list);
        phone.waitFor(() -> devices.getCount() == 1, "the device in the list");
        phone.click(R.id.ble_menu_back);
        send(BLEService.class, BLEService.TASK_CLEAR_TASKS);
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void mainMenuShowsTheDeviceAndSetsItsVolume() {
        newUser("ann@example.com");
        phone.click(R.id.main_user_panel_menu);
        assertEquals(Utils.getCompleteDateString(), phone.text(R.id.main_menu_date));
        assertEquals("1.0", phone.text(R.id.main_menu_version));
        // Before any device is connected, the volume reads OFF and the play-from-phone switch is
        // disabled.
        assertEquals("OFF", phone.text(R.id.main_menu_volume_status));
        assertFalse(phone.top().findViewById(R.id.main_menu_play_from_phone).isEnabled());
        phone.click(R.id.menu_container_residual);

        connectInDeviceMenu();
        phone.click(R.id.ble_menu_back);
        // Once connected, the main menu shows the device's battery and volume level, and the
        // switch becomes usable.
        assertEquals(1, ((ViewFlipper) phone.top().findViewById(R.id.main_menu_bluetooth_status)).getDisplayedChild());
        assertEquals("80%", phone.text(R.id.main_menu_device_battery_percentage));
        assertEquals("4", phone.text(R.id.main_menu_volume_status));
        Switch playFromPhone = (Switch) phone.top().findViewById(R.id.main_menu_play_from_phone);
        assertTrue(playFromPhone.isEnabled());
        // The switch is checked when sound plays on the phone, the inverse of playOnDevice.
        assertEquals(playFromPhone.isChecked(), !phone.app.playOnDevice);

        SeekBar volume = (SeekBar) phone.top().findViewById(R.id.main_menu_volume_bar);
        // One DPAD-right press moves the seek bar one step. After 100 ms the device and the app
        // both hold level 4 while the label reads "5", having read "4" before, so the label is the
        // level plus one.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        phone.advance(100);
        assertEquals(4, phone.device.volume());
        assertEquals(4, phone.app.currentVolume);
        assertEquals("5", phone.text(R.id.main_menu_volume_status));

        boolean onPhone = playFromPhone.isChecked();
        // A click flips playOnDevice to the switch's old checked state, again the inverse of its
        // new state.
        phone.click(playFromPhone);
        assertEquals(onPhone, phone.app.playOnDevice);
        phone.click(R.id.main_menu_help);
        assertEquals("Help Desk", phone.top(WebActivity.class).<android.widget.TextView>findViewById(R.id.web_container_title).getText().toString());
    }

    @Test
    public void liveSoundDrawsTheWaveformAndPlaysOnThePhone() {
        MainPanelActivity panel = newUser("ann@example.com");
        connectDevice();
        playFromPhone(true);
        // Display child 1 is the live view; it shows as soon as the device is connected and sound
        // plays on the phone.
        assertEquals(1, ((ViewFlipper) panel.findViewById(R.id.main_user_panel_display_flipper)).getDisplayedChild());

        phone.advance(2000);
        assertTrue("rendering", phone.app.isRendering);
        WaveformDrawer waveform = (WaveformDrawer) panel.findViewById(R.id.main_user_panel_waveform);
        // drawEnd passing 100 shows the waveform has been filled from the incoming samples during
        // the 2 s advance.
        assertTrue("the waveform fills", waveform.drawEnd > 100);
        short[] played = samples(phone.speaker.toByteArray(), 0);
        // At the 4000 Hz sample rate checked in the recording test, 2000 ms is about 8000 samples;
        // the bound of 7000 leaves room for the start of the stream.
        assertTrue("the phone plays about what arrived: " + played.length, played.length > 7000);
        assertTrue("the heartbeat is heard", loudest(played) > 20000);
        assertTrue("the device stays connected", phone.app.isNotified);
    }

    /** Sets the main menu's "play from phone" switch. */
    private void playFromPhone(boolean on) {
        phone.click(R.id.main_user_panel_menu);
        Switch playFromPhone = (Switch) phone.top().findViewById(R.id.main_menu_play_from_phone);
        // The switch is clicked only when its state differs from the one wanted, so calling this
        // twice with the same value changes nothing.
        if (playFromPhone.isChecked() != on) phone.click(playFromPhone);
        assertEquals(!on, phone.app.playOnDevice);
        phone.click(R.id.menu_container_residual);
        phone.advance(500);
    }

    @Test
    public void recordingNeedsOneAndAHalfSecondsAndPlaysOnTheDevice() throws Exception {
        MainPanelActivity panel = newUser("ann@example.com");
        connectDevice();
        playFromPhone(false);

        startRecording();
        // Pressed at once, before a frame has timed the recording, it is too short too.
        panel.findViewById(R.id.main_user_panel_main_button).performClick();
        assertEquals("Recording needs to be at least 1.5 seconds long", ShadowToast.getTextOfLatestToast());
        phone.advance(1000);
        phone.click(R.id.main_user_panel_main_button);
        assertEquals("Recording needs to be at least 1.5 seconds long", ShadowToast.getTextOfLatestToast());
        // With this advance, 2000 ms have passed since the start, above the 1.5 s minimum.
        phone.advance(1000);
        phone.click(R.id.main_user_panel_main_button);
        phone.waitFor(() -> panel.findViewById(R.id.main_user_panel_fresh_options).isShown(), "the new recording");

        byte[] wav = Files.readAllBytes(phone.app.cachedRecordingFile.toPath());
        AudioFormat format = AudioSystem.getAudioFileFormat(phone.app.cachedRecordingFile).getFormat();
        // The delta of 0 requires exactly 4000 Hz.
        assertEquals(4000, format.getSampleRate(), 0);
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(1, format.getChannels());
        // Offset 44 skips the header of a plain PCM WAV file, leaving the 16-bit mono data.
        short[] recorded = samples(wav, 44);
        // 2 s at 4000 Hz is 8000 samples; the range 7000 to 9000 allows for start and stop falling
        // between incoming frames.
        assertTrue("about two seconds: " + recorded.length, recorded.length > 7000 && recorded.length < 9000);
        assertTrue("the device's signal after the codec", fromDevice(recorded));

        // Clearing the speaker capture means the check that the phone stays silent counts only
        // what happens after this press.
        phone.speaker.reset();
        phone.click(R.id.main_user_panel_main_button);
        phone.advance(2500);
        short[] onDevice = samples(phone.device.played.toByteArray(), 0);
        // Of the roughly 8000 recorded samples, more than 6000 must have reached the device within
        // the 2.5 s advance.
        assertTrue("the device plays the recording: " + onDevice.length, onDevice.length > 6000);
        assertTrue("the recording after the codec", fromRecording(onDevice, recorded));
        assertEquals("nothing on the phone", 0, phone.speaker.size());
        send(AudioService.class, AudioService.TASK_STOP);
    }

    @Test
    public void leavingTheAppAsARecordingStartsBringsBackTheMenu() {
        MainPanelActivity panel = newUser("ann@example.com");
        connectDevice();
        startRecording();
        phone.leaveAndReturn();
        phone.top(PinActivity.class);
        assertTrue(panel.findViewById(R.id.main_user_panel_top_menu).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, panel.findViewById(R.id.main_user_panel_top_banner).getVisibility());
    }

    @Test
    public void recordingStopsItselfAtFifteenSecondsAndPlaysOnThePhone() throws Exception {
        MainPanelActivity panel = newUser("ann@example.com");
        connectDevice();
        playFromPhone(true);
        startRecording();
        // 16 s is advanced, yet the recording stops by itself, and the file holds 15 s.
        phone.advance(16000);
        assertFalse(phone.app.isRecording);
        assertTrue(panel.findViewById(R.id.main_user_panel_fresh_options).isShown());
        // Bytes after the 44-byte header, divided by 8000 bytes per second (4000 samples of 2
        // bytes). For example, 120044 bytes give 120000 / 8000 = 15; integer division floors any
        // part second.
        long seconds = (phone.app.cachedRecordingFile.length() - 44) / 8000;
        assertEquals(15, seconds);

        phone.speaker.reset();
        phone.click(R.id.main_user_panel_main_button);
        phone.advance(500);
        assertTrue("the phone plays the recording", loudest(samples(phone.speaker.toByteArray(), 0)) > 20000);
        // With play on the phone, the device receives none of the playback.
        assertEquals(0, phone.device.played.size());
    }

    /** Sends a task to one of the app's services. */
    private void send(Class<?> service, String task) {
        // The task string is the intent's action, which the service reads to choose what to do.
        phone.app.startService(new Intent(phone.app, service).setAction(task));
        phone.settle();
    }

    /** The samples after the codec: coded by one AudioDecoder, decoded by another, fresh. */
    private static short[] codec(int[] samples) {
        // Separate instances encode and decode, and each is initialized before its first block.
        AudioDecoder encoder = new AudioDecoder();
        AudioDecoder decoder = new AudioDecoder();
        encoder.initialize();
        decoder.initialize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Works in blocks of 32 samples, writing each decoded block as 64 bytes of 16-bit samples.
        // A tail shorter than 32 is dropped: 100 samples give 3 blocks, 96 samples out.
        for (int i = 0; i + 32 <= samples.length; i += 32) {
            out.write(decoder.decode(encoder.encode(java.util.Arrays.copyOfRange(samples, i, i + 32))), 0, 64);
        }
        return samples(out.toByteArray(), 0);
    }

    /** Whether the needle stands in the haystack at a position that is a multiple of step. */
    private static boolean contains(short[] haystack, short[] needle, int step) {
        // Only positions that are multiples of step are tried. A needle longer than the haystack
        // never matches, and an empty one matches at position 0.
        for (int p = 0; p + needle.length <= haystack.length; p += step) {
            int i = 0;
            while (i < needle.length && haystack[p + i] == needle[i]) i++;
            if (i == needle.length) return true;
        }
        return false;
    }

    /** The recording is the device's signal after the codec, from the stream start on. */
    private static boolean fromDevice(short[] recorded) {
        // Tries each 32-sample start below 20000, up to 625 of them. For each, 24000 samples of
        // the device's signal are coded afresh from that start and searched for the whole
        // recording at block boundaries.
        for (int start = 0; start < 20000; start += 32) {
            int[] signal = new int[24000];
            // Stethoscope.signal gives the device's sample at an absolute index, so start shifts
            // the window along the stream.
            for (int i = 0; i < signal.length; i++) signal[i] = Stethoscope.signal(start + i);
            if (contains(codec(signal), recorded, 32)) return true;
        }
        return false;
    }

    /** What the device played is the recording after the codec, from some point of it on. */
    private static boolean fromRecording(short[] played, short[] recording) {
        // For each start in steps of 8, the rest of the recording is coded afresh. What was played
        // must be a prefix of it: a step of coded.length tries position 0 only, after checking
        // that coded is long enough.
        for (int start = 0; start < recording.length; start += 8) {
            int[] rest = new int[recording.length - start];
            for (int i = 0; i < rest.length; i++) rest[i] = recording[start + i];
            short[] coded = codec(rest);
            if (coded.length >= played.length && contains(coded, played, coded.length)) return true;
        }
        return false;
    }

    @Test
    public void recordingTypePositionAndPostureAreChosenOnTheWheels() {
        MainPanelActivity panel = newUser("ann@example.com");
        phone.click(R.id.main_user_panel_position_posture);
        RecordingTypeActivity type = phone.top(RecordingTypeActivity.class);
        phone.click(R.id.recording_type_lung);
        // Choosing lung switches the mannequin flipper to child 1.
        assertEquals(1, ((ViewFlipper) type.findViewById(R.id.recording_type_mannequin_flipper)).getDisplayedChild());

        View wheel = type.findViewById(R.id.recording_type_position_selector);
        // One wheel item is taken as twice 17 sp in pixels for this display. At a scale of 1 that
        // is 34 px, so the position drag covers 68 px.
        float item = 2 * android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 17,
                type.getResources().getDisplayMetrics());
        drag(wheel, 2 * item);
        // The second of time lets the wheel settle on an item before its effect is checked.
        phone.advance(1000);
        assertEquals(R.drawable.ring_oval_filled, org.robolectric.Shadows.shadowOf(
                ((android.widget.ImageView) type.findViewById(R.id.recording_type_lung_position_1)).getDrawable()).getCreatedFromResId());
        drag(type.findViewById(R.id.recording_type_posture_selector), item);
        phone.advance(1000);

        phone.click(R.id.recording_type_save_and_close);
        phone.top(MainPanelActivity.class);
        // Saving stores the type and the chosen indices on the app: two items up gives position 2
        // and one item gives posture 1, shown as "Upper left" and "Sitting".
        assertEquals("lung", phone.app.recordingType);
        assertEquals(2, phone.app.recordingPosition);
        assertEquals(1, phone.app.recordingPosture);
        assertEquals("Upper left", phone.text(R.id.main_user_panel_position_text));
        assertEquals("Sitting", phone.text(R.id.main_user_panel_posture_text));
    }

    /** A slow upward drag by the given distance, held still before lifting. */
    private void drag(View view, float distance) {
        // The gesture is timed from the current uptime, the clock that motion events use, so the
        // move times are consistent with the down time.
        long start = android.os.SystemClock.uptimeMillis();
        float y = 100;
        send(view, start, start, android.view.MotionEvent.ACTION_DOWN, y);
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 50 ms apart, each cover a tenth of the distance: step 5 of a 68 px drag
            // sits at 100 - 34 = 66.
            send(view, start, start + step * 50, android.view.MotionEvent.ACTION_MOVE, y - distance * step / 10);
        }
        // The last move comes 400 ms after the previous one, at the same y, so the lift carries
        // almost no speed.
        send(view, start, start + 900, android.view.MotionEvent.ACTION_MOVE, y - distance);
        send(view, start, start + 950, android.view.MotionEvent.ACTION_UP, y - distance);
    }

    private static void send(View view, long down, long time, int action, float y) {
        // x stays at 50 and the meta state is 0. The event is recycled after dispatch because
        // obtain takes it from a pool.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, time, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

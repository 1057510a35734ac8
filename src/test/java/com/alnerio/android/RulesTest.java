/*
 * Unit checks, run under Robolectric against the real application object, of the rules the app's
 * screens and jobs use. They cover date and time conversions and the date input mask, and name and
 * recording label formatting. They also cover the paged patient cache and its sync merges, the
 * 4-bit audio codec round trip, and the WAV header and its parser. The last group covers the
 * waveform coordinator's live fetch, time labels, seeking and scaling. The application's
 * isRecording and reduceBuffer flags are set directly before the coordinator checks that depend on
 * them.
 */
package com.alnerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: conversions, the patient list, the codec, the waveform's source. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, cast to the app's own class so tests can build its inner
     * CachedPatientList and set its recording flags.
     */
    private final EkoAndroid app = (EkoAndroid) RuntimeEnvironment.getApplication();

    /**
     * Builds the smallest patient record the list and name code read: an id, a first name, a last
     * name and an identifier, all as strings.
     */
    private static JSONObject patient(String id, String first, String last, String identifier) throws Exception {
        return new JSONObject().put("id", id).put("first_name", first).put("last_name", last).put("identifier", identifier);
    }

    /**
     * Concatenates every id in list order, so one string such as "012345" states the whole order
     * in a single assertion; the ids here are single characters, so the string cannot be read two
     * ways.
     */
    private static String ids(EkoAndroid.CachedPatientList list) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getLength(); i++) ids.append(list.get(i).getString("id"));
        return ids.toString();
    }

    @Test
    public void datesAndTimesConvertBetweenTheServerAndTheScreens() {
        // The rendered sync stamp must split on two spaces into exactly a date and a time, and the
        // date part must hold exactly one ", " separator.
        String shown = Utils.getLocalTimeString(Utils.getSyncTimeStamp());
        String[] dateAndTime = shown.split("  ");
        assertEquals(shown, 2, dateAndTime.length);
        assertEquals(2, dateAndTime[0].split(", ").length);
        // Text that cannot be parsed comes back unchanged rather than blanked.
        assertEquals("not a time", Utils.getLocalTimeString("not a time"));

        // The edit form mm/dd/yyyy becomes the server's yyyy-mm-dd; a mask placeholder left
        // unfilled and an impossible month and day both give the empty string.
        assertEquals("1980-03-15", Utils.dobEditToServer("03/15/1980"));
        assertEquals("", Utils.dobEditToServer("03/15/yyyy"));
        assertEquals("", Utils.dobEditToServer("13/45/1980"));
        assertEquals("03/15/1980", Utils.dobServerToEdit("1980-03-15"));
        // The text "null" gives an empty edit field, not a date.
        assertEquals("", Utils.dobServerToEdit("null"));
        assertEquals("Mar 15, 1980", Utils.dateTextFromDob("1980-03-15"));
        // Recording stamps are exactly fourteen digits and nothing else.
        assertTrue(Utils.getRecordingTimeStamp().matches("[0-9]{14}"));
    }

    @Test
    public void dateFieldKeepsTheMask() {
        // The watcher rewrites the field on each change: typed digits fill the month, day and year
        // slots in order, the slashes are supplied, and unfilled slots keep their letters.
        EditText field = new EditText(app);
        field.addTextChangedListener(new Utils.DateFormatEnforser(field));
        // One digit fills only the first month slot, so "0" becomes 0m/dd/yyyy.
        field.setText("0");
        assertEquals("0m/dd/yyyy", field.getText().toString());
        field.setText("031");
        assertEquals("03/1d/yyyy", field.getText().toString());
        // Eight bare digits fill the whole mask; anything typed beyond the full date is dropped.
        field.setText("03151980");
        assertEquals("03/15/1980", field.getText().toString());
        field.setText("03/15/1980 7");
        assertEquals("03/15/1980", field.getText().toString());
        // Text that is only the mask, with no digits in it, clears the field.
        field.setText("mm/dd/yyyy");
        assertEquals("", field.getText().toString());
    }

    @Test
    public void namesPositionsAndPosturesReadTheWayTheyAreWritten() throws Exception {
        // Surname first with a comma when the flag is false, given name first when it is true; an
        // empty part also drops its separator.
        assertEquals("Doe, Joe", Utils.getPatientNameString(patient("1", "Joe", "Doe", "P"), false));
        assertEquals("Joe Doe", Utils.getPatientNameString(patient("1", "Joe", "Doe", "P"), true));
        assertEquals("Doe", Utils.getPatientNameString(patient("1", "", "Doe", "P"), false));
        assertEquals("Joe", Utils.getPatientNameString(patient("1", "Joe", "", "P"), true));

        // For each type, the labels written by the three label helpers must parse back to the same
        // type, position 2 and posture 3, so writing and parsing stay inverses.
        for (String type : new String[]{"heart", "lung", "other"}) {
            JSONObject recording = new JSONObject().put("kind", Utils.getRecordingTypeString(type, true))
                    .put("position", Utils.getRecordingPositionString(type, 2, true))
                    .put("stance", Utils.getRecordingPostureString(3, true));
            assertArrayEquals(new String[]{type, "2", "3"}, Utils.parsePositionPostureInfo(recording));
        }
        // A missing kind and position, or unknown ones, fall back to heart, position 0 and posture
        // 0.
        assertArrayEquals(new String[]{"heart", "0", "0"}, Utils.parsePositionPostureInfo(new JSONObject()));
        assertArrayEquals(new String[]{"heart", "0", "0"},
                Utils.parsePositionPostureInfo(new JSONObject().put("kind", "knee").put("position", "elbow")));
        // A lung position of 0 is written with the lowercased name of the first heart position.
        assertEquals(Constants.HEART_POSITIONS[0].toLowerCase(), Utils.getRecordingPositionString("lung", 0, true));
        assertEquals("Heart", Utils.getRecordingTypeString("heart", false));

        // The ends of the battery scale: a raw 0 reads as 0 percent and a raw 127 as 100 percent.
        assertEquals(0, Utils.adjustBatteryLevel(0));
        assertEquals(100, Utils.adjustBatteryLevel(127));
    }

    @Test
    public void cachedPatientListTakesPositionsFromItsStartIndex() throws Exception {
        // The list holds a page of server positions starting at its start index: with index 21 and
        // five entries it covers 21 to 25, where 25 is the append slot just past the last entry.
        EkoAndroid.CachedPatientList list = app.new CachedPatientList();
        list.setStartIndex(21);
        for (int i = 0; i < 5; i++) list.add(patient("" + i, "F", "L" + i, "P"));
        // Position 19, position 26 and a record without an id are each refused, and the list is
        // left as it was.
        assertFalse("before the page", list.add(19, patient("x", "F", "L", "P")));
        assertFalse("after the page", list.add(26, patient("x", "F", "L", "P")));
        assertFalse("without an id", list.add(22, new JSONObject()));
        // Position 25 is the append slot, so id 5 becomes the sixth entry.
        assertTrue(list.add(25, patient("5", "F", "L5", "P")));
        assertEquals("012345", ids(list));
        // An id already at that position has its data replaced while the order stays the same.
        assertTrue("an update in place", list.add(22, patient("2", "F", "Changed", "P")));
        assertEquals("012345", ids(list));
        assertEquals("Changed", list.get(2).getString("last_name"));
        // Position 20, one below the start index, is accepted here and moves the existing id 4 to
        // the front, turning 012345 into 401235, while 19 was refused above.
        assertTrue("a move", list.add(20, patient("4", "F", "L4", "P")));
        assertEquals("401235", ids(list));
        // Removal by id reports whether the id was found, so a second removal of the same id
        // returns false.
        assertTrue(list.remove("0"));
        assertFalse(list.remove("0"));
        assertEquals("41235", ids(list));
        // After the removal five entries remain, so 25 is the append slot again; the existing id 1
        // moves there, turning 41235 into 42351.
        assertTrue("a move to the append slot", list.add(25, patient("1", "F", "L1", "P")));
        assertEquals("42351", ids(list));
    }

    @Test
    public void syncMergesChangedPatientsInTheServersOrder() throws Exception {
        // addPatientsToList appends a page as it is given; insertPatientsInList then places
        // changed patients, and the asserted orders trace where each one lands.
        EkoAndroid.CachedPatientList list = app.new CachedPatientList();
        Utils.addPatientsToList(new JSONArray().put(patient("a", "Amy", "Bee", "1")).put(patient("c", "Joe", "Doe", "3")), list);
        // b, with a lowercase surname, lands between a and c, giving abc.
        Utils.insertPatientsInList(new JSONArray().put(patient("b", "Cal", "cole", "2")), list);
        assertEquals("abc", ids(list));
        // Renamed c moves to the front, and a keeps its place after c while its identifier is
        // updated in place: abc becomes cab.
        Utils.insertPatientsInList(new JSONArray().put(patient("c", "Joe", "Aaron", "3")).put(patient("a", "Amy", "Bee", "9")), list);
        assertEquals("cab", ids(list));
        assertEquals("9", list.get(1).getString("identifier"));
        // d, which shares a's surname, lands after a and before b: cab becomes cadb.
        Utils.insertPatientsInList(new JSONArray().put(patient("d", "Bo", "Bee", "0")), list);
        assertEquals("cadb", ids(list));
        // Deleted ids are removed, and an id that is not in the list is ignored.
        Utils.removeDeletedInList(new JSONArray().put("a").put("x"), list);
        assertEquals("cdb", ids(list));
    }

    @Test
    public void codecGivesBackTheSignalItCoded() {
        // Two separate instances, because each carries state from packet to packet; the decoder
        // follows the encoder only while both see the same packet stream from initialize onward.
        AudioDecoder encoder = new AudioDecoder();
        AudioDecoder decoder = new AudioDecoder();
        encoder.initialize();
        decoder.initialize();
        int worst = 0;
        for (int packet = 0; packet < 50; packet++) {
            int[] samples = new int[32];
            // A 100 Hz sine at amplitude 10000 sampled at 4000 Hz, continued across packets so the
            // phase never jumps.
            for (int i = 0; i < 32; i++) samples[i] = (int) (10000 * Math.sin(2 * Math.PI * 100 * (packet * 32 + i) / 4000.0));
            byte[] coded = encoder.encode(samples);
            // 32 samples pack into 16 bytes, four bits each; decoding gives 64 bytes, which are 32
            // little-endian 16-bit samples.
            assertEquals(16, coded.length);
            byte[] pcm = decoder.decode(coded);
            assertEquals(64, pcm.length);
            // The first three packets are left out of the error measure while the coder moves away
            // from its initial state.
            for (int i = 0; packet > 2 && i < 32; i++) {
                // The low byte is masked to unsigned and the high byte carries the sign; the short
                // cast restores negative samples.
                int decoded = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
                worst = Math.max(worst, Math.abs(decoded - samples[i]));
            }
        }
        assertTrue("only the 4-bit step's error: " + worst, worst < 1000);

        int[] silence = new int[32];
        // Silence coded right after the sine gives nonzero bytes from leftover state, while the
        // same silence after initialize codes to all zero bytes.
        byte[] first = encoder.encode(silence);
        encoder.initialize();
        assertArrayEquals("initialize starts over", new byte[16], encoder.encode(silence));
        assertFalse(java.util.Arrays.equals(new byte[16], first));
    }

    /** A WAV as the app writes one: 44 bytes left for the header, then the samples. */
    private File wav(int samples) throws Exception {
        // Writes a 44-byte blank header and then 16-bit little-endian samples of a 60 Hz sine at
        // 4000 Hz; writeWAVHeader fills the header in afterwards, and 800 samples give 44 + 1600 =
        // 1644 bytes.
        File file = File.createTempFile("rules", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[44]);
            for (int i = 0; i < samples; i++) {
                int value = (int) (8000 * Math.sin(2 * Math.PI * 60 * i / 4000.0));
                // write(int) keeps only the low eight bits, so these two calls store the low byte
                // and then the high byte.
                out.write(value);
                out.write(value >> 8);
            }
        }
        Utils.writeWAVHeader(file);
        return file;
    }

    @Test
    public void wavHeaderDescribesTheRecordingAndParsingTakesEveryEighthSample() throws Exception {
        File file = wav(800);
        assertEquals(1644, file.length());
        // Java Sound reads the written header back: mono, signed 16-bit little-endian PCM at 4000
        // Hz, with 800 frames.
        AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
        assertEquals(AudioFileFormat.Type.WAVE, format.getType());
        assertEquals(800, format.getFrameLength());
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getFormat().getEncoding());
        assertEquals(4000, format.getFormat().getSampleRate(), 0);
        assertEquals(16, format.getFormat().getSampleSizeInBits());
        assertEquals(1, format.getFormat().getChannels());
        assertFalse(format.getFormat().isBigEndian());

        // The parser keeps one sample in eight, so 800 samples give 100 points, and the last is
        // taken from sample 792; getTotalTime is that offset divided by four, 792 / 4 = 198.
        DataCoordinator.StaticSource source = new DataCoordinator.StaticSource(file);
        assertTrue(source.parseWAV());
        assertEquals(100, source.samples.length);
        assertEquals(792, source.sampleLocations[99]);
        assertEquals(198, source.getTotalTime());
        // A null file makes parsing return false instead of throwing.
        assertFalse(new DataCoordinator.StaticSource(null).parseWAV());
    }

    private DataCoordinator coordinator() {
        // The drawer is initialized and laid out to a fixed 750 by 400 area, so the coordinator
        // has a size to fit points to.
        WaveformDrawer drawer = new WaveformDrawer(app);
        drawer.init();
        drawer.layout(0, 0, 750, 400);
        return new DataCoordinator(drawer, app);
    }

    @Test
    public void liveFetchKeepsOneSampleInEightAndCountsTheRecordingsTime() {
        DataCoordinator coordinator = coordinator();
        LinkedList<Short> live = new LinkedList<>();
        coordinator.setDynamicSource(live);
        coordinator.setPlayMode(DataCoordinator.MODE_DYNAMIC);
        coordinator.initializeWaveform();
        // 32 live samples at eight samples a point are enough for three points but not for four.
        for (int i = 0; i < 32; i++) live.add((short) 1000);
        assertTrue(coordinator.sourceReady(3));
        assertFalse(coordinator.sourceReady(4));
        app.isRecording = true;
        // While isRecording is set, fetching also keeps each point's sample and source offset: two
        // fetches of two points use up all 32 samples and keep offsets 0, 8, 16 and 24.
        assertTrue(coordinator.fetchPoints(2));
        assertTrue(coordinator.fetchPoints(2));
        assertEquals("[0, 8, 16, 24]", coordinator.cachedRecordingTimeIndices.toString());
        assertEquals(4, coordinator.cachedRecording.size());
        assertEquals(0, live.size());
        assertFalse("an empty source", coordinator.fetchPoints(1));
        // With reduceBuffer set, 36 samples still give three points but not four.
        app.reduceBuffer = true;
        for (int i = 0; i < 36; i++) live.add((short) 1000);
        assertTrue(coordinator.sourceReady(3));
        assertFalse("ten samples a point", coordinator.sourceReady(4));

        // The part before the colon is the value divided by 1000 and the part after it is the
        // remaining hundredths: 5230 gives 5 and 23, and 125000 gives 125 with no wrapping into
        // larger units.
        assertEquals("05:23", coordinator.getTimeString(5230));
        assertEquals("125:00", coordinator.getTimeString(125000));
        assertEquals("00:00", coordinator.getTimeString(0));
    }

    @Test
    public void staticPlaybackSeeksOnlyWithinTheRecording() throws Exception {
        DataCoordinator coordinator = coordinator();
        // 16000 samples at one in eight give 2000 parsed points.
        DataCoordinator.StaticSource source = new DataCoordinator.StaticSource(wav(16000));
        source.parseWAV();
        coordinator.setStaticSource(source);
        coordinator.setPlayMode(DataCoordinator.MODE_STATIC);
        coordinator.initializeWaveform();
        // Seeks move nextIndex by a count of points: +100 from 0 lands on 101, then -50 lands on
        // 50, while -10 from the start and +2000 past the end are refused.
        assertEquals(0, source.nextIndex);
        assertFalse("not before the start", coordinator.seekTrack(-10));
        assertTrue(coordinator.seekTrack(100));
        assertEquals(101, source.nextIndex);
        // The current time is the next point's sample offset divided by four, which is the number
        // of samples per millisecond at 4000 Hz.
        assertEquals(source.sampleLocations[101] / 4, source.getCurrentTime());
        assertTrue(coordinator.seekTrack(-50));
        assertEquals(50, source.nextIndex);
        assertFalse("not past the end", coordinator.seekTrack(2000));
        // After two enlarging calls xScale reads 5, and a shrinking factor of 0.01 leaves yScale
        // at 1 rather than a hundredth.
        coordinator.changeScale(2);
        coordinator.changeScale(3);
        assertEquals(5.0f, coordinator.waveformDrawer.xScale, 0);
        coordinator.changeScale(0.01f);
        assertEquals(1.0f, coordinator.waveformDrawer.yScale, 0);
    }
}

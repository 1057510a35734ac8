package com.alnerio.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between the server's data and what the screens show, patient list merging and the
 * WAV header of recordings.
 */
public class Utils {

    private static final String SERVER_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String SERVER_DATE = "yyyy-MM-dd";
    private static final String EDIT_DATE = "MM/dd/yyyy";
    private static final String DATE_MASK = "mmddyyyy";

    private static SimpleDateFormat format(String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The time now in the server's time format, sent back as retrieve_after_date_time.
     */
    public static String getSyncTimeStamp() {
        return format(SERVER_TIME, true).format(new Date());
    }

    public static String getRecordingTimeStamp() {
        return format("yyyyMMddHHmmss", false).format(new Date());
    }

    /**
     * A server time as local "date  time" text, e.g. "Dec 18, 2026  9:05 AM". An unreadable time
     * is returned as it is.
     */
    public static String getLocalTimeString(String serverTime) {
        try {
            return format("MMM d, yyyy  h:mm a", false).format(format(SERVER_TIME, true).parse(serverTime));
        } catch (ParseException e) {
            return serverTime;
        }
    }

    public static String getCompleteDateString() {
        return format("EEEE, MMMM d, yyyy", false).format(new Date());
    }

    /**
     * The battery field of a device packet (0 to 127) as a percentage.
     */
    public static int adjustBatteryLevel(int level) {
        return level * 100 / 127;
    }

    public static String dateTextFromDob(String dob) {
        try {
            return format("MMM d, yyyy", false).format(format(SERVER_DATE, false).parse(dob));
        } catch (ParseException e) {
            return dob;
        }
    }

    /**
     * "mm/dd/yyyy" from the edit field to the server's date; anything unfinished gives "".
     */
    public static String dobEditToServer(String text) {
        return convertDate(text, EDIT_DATE, SERVER_DATE);
    }

    public static String dobServerToEdit(String dob) {
        return convertDate(dob, SERVER_DATE, EDIT_DATE);
    }

    private static String convertDate(String text, String from, String to) {
        try {
            if (text.length() == from.length()) {
                return format(to, false).format(format(from, false).parse(text));
            }
        } catch (ParseException e) {
            if (Constants.DEBUG) e.printStackTrace();
        }
        return "";
    }

    /**
     * "Last, First" for lists, "First Last" for sentences; empty parts are left out.
     */
    public static String getPatientNameString(JSONObject patient, boolean fullName) {
        String first = patient.optString("first_name");
        String last = patient.optString("last_name");
        if (first.length() == 0 || last.length() == 0) return first + last;
        return fullName ? first + " " + last : last + ", " + first;
    }

    private static String[] positionsOf(String type) {
        switch (type) {
            case RecordingTypeActivity.TYPE_LUNG:
                return Constants.LUNG_POSITIONS;
            case RecordingTypeActivity.TYPE_OTHER:
                return Constants.OTHER_POSITIONS;
            default:
                return Constants.HEART_POSITIONS;
        }
    }

    private static String option(String text, boolean forServer) {
        return forServer ? text.toLowerCase(Locale.US) : text;
    }

    public static String getRecordingPositionString(String type, int index, boolean forServer) {
        return option(positionsOf(type)[index], forServer);
    }

    public static String getRecordingPostureString(int index, boolean forServer) {
        return option(Constants.POSTURE_OPTIONS[index], forServer);
    }

    public static String getRecordingTypeString(String type, boolean forServer) {
        return forServer ? type : type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
    }

    /**
     * {type, position index, posture index} of a recording, read back from its kind, position and
     * stance. Unknown or missing values give "heart" and 0.
     */
    public static String[] parsePositionPostureInfo(JSONObject recording) {
        String type = recording.optString("kind");
        if (!type.equals(RecordingTypeActivity.TYPE_LUNG) && !type.equals(RecordingTypeActivity.TYPE_OTHER)) {
            type = RecordingTypeActivity.TYPE_HEART;
        }
        int position = indexOf(positionsOf(type), recording.optString("position"));
        int posture = indexOf(Constants.POSTURE_OPTIONS, recording.optString("stance"));
        return new String[]{type, String.valueOf(position), String.valueOf(posture)};
    }

    private static int indexOf(String[] options, String serverText) {
        for (int i = 0; i < options.length; i++) {
            if (option(options[i], true).equals(serverText)) return i;
        }
        return 0;
    }

    public static void addPatientsToList(JSONArray patients, EkoAndroid.CachedPatientList list) throws Exception {
        for (int i = 0; i < patients.length(); i++) {
            list.add(patients.getJSONObject(i));
        }
    }

    /**
     * Puts each changed patient at its place in the server's order (last name, first name,
     * identifier), replacing the entry it had.
     */
    public static void insertPatientsInList(JSONArray patients, EkoAndroid.CachedPatientList list) throws Exception {
        for (int i = 0; i < patients.length(); i++) {
            JSONObject patient = patients.getJSONObject(i);
            String id = patient.getString("id");
            int position = 0;
            for (int j = 0; j < list.getLength(); j++) {
                JSONObject other = list.get(j);
                if (!other.getString("id").equals(id) && compareInOrder(other, patient) <= 0) position++;
            }
            list.add(list.getStartIndex() - 1 + position, patient);
        }
    }

    private static int compareInOrder(JSONObject a, JSONObject b) {
        for (String key : new String[]{"last_name", "first_name", "identifier"}) {
            int c = a.optString(key).compareToIgnoreCase(b.optString(key));
            if (c != 0) return c;
        }
        return 0;
    }

    public static void removeDeletedInList(JSONArray ids, EkoAndroid.CachedPatientList list) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            list.remove(ids.getString(i));
        }
    }

    /**
     * Fills the 44 bytes left at the start of a recording with the header of a 16-bit mono PCM WAV
     * at 4000 Hz.
     */
    public static void writeWAVHeader(File file) throws IOException {
        RandomAccessFile wav = new RandomAccessFile(file, "rw");
        int dataLength = (int) wav.length() - 44;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(4000).putInt(8000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        wav.seek(0);
        wav.write(header.array());
        wav.close();
    }

    /**
     * Keeps a date field in the "mm/dd/yyyy" mask: typed digits fill the places in order and the
     * letters stand for the places still open. A field without digits is left empty.
     */
    public static class DateFormatEnforser implements TextWatcher {
        private final EditText field;
        private boolean editing = false;

        public DateFormatEnforser(EditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editing) return;
            String digits = s.toString().replaceAll("[^0-9]", "");
            if (digits.length() > DATE_MASK.length()) digits = digits.substring(0, DATE_MASK.length());
            String text = "";
            int cursor = 0;
            if (digits.length() > 0) {
                String filled = digits + DATE_MASK.substring(digits.length());
                text = filled.substring(0, 2) + "/" + filled.substring(2, 4) + "/" + filled.substring(4);
                cursor = digits.length() + (digits.length() > 4 ? 2 : digits.length() > 2 ? 1 : 0);
            }
            if (!text.equals(s.toString())) {
                editing = true;
                s.replace(0, s.length(), text);
                editing = false;
                field.setSelection(Math.min(cursor, field.length()));
            }
        }
    }
}

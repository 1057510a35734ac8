/*
 * Lets the user pick a recording type (heart, lung or other), a position from that type's list and
 * a posture, starting from the values held on the EkoAndroid application object. setType switches
 * the mannequin image, the position list and the highlighted type button, and a position listener
 * fills the matching marker on the heart or lung mannequin. Only the save and close button writes
 * the choices back to the application and finishes the activity.
 */
package com.alnerio.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnerio.android.WheelPicker.LoopView;
import com.alnerio.android.WheelPicker.OnItemSelectedListener;

import java.util.Arrays;

public class RecordingTypeActivity extends Activity {
	public static final String TAG = RecordingTypeActivity.class.getSimpleName();
	/**
	 * These strings are matched in setType and in the marker listener and stored in
	 * applicationBase.recordingType.
	 */
	public static final String TYPE_HEART = "heart";
    public static final String TYPE_LUNG = "lung";
    public static final String TYPE_OTHER = "other";

	private EkoAndroid applicationBase;
    private String currentRecordingType;
    private ViewFlipper mMannequinFlipper;
    private TextView buttonHeart;
    private TextView buttonLung;
    private TextView buttonOther;
    private LoopView positionSelector;
    private LoopView postureSelector;

    /**
     * Marker i matches position index i + 1; index 0 has no marker. There are four heart markers
     * and eight lung markers.
     */
    private ImageView[] heartPositions;
    private ImageView[] lungPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_type);
		applicationBase = (EkoAndroid) getApplicationContext();
        mMannequinFlipper = (ViewFlipper) findViewById(R.id.recording_type_mannequin_flipper);
        buttonHeart = (TextView) findViewById(R.id.recording_type_heart);
        buttonLung = (TextView) findViewById(R.id.recording_type_lung);
        buttonOther = (TextView) findViewById(R.id.recording_type_other);
        positionSelector = (LoopView) findViewById(R.id.recording_type_position_selector);
        postureSelector = (LoopView) findViewById(R.id.recording_type_posture_selector);

        heartPositions = new ImageView[] {
          (ImageView) findViewById(R.id.recording_type_heart_position_0),
          (ImageView) findViewById(R.id.recording_type_heart_position_1),
          (ImageView) findViewById(R.id.recording_type_heart_position_2),
          (ImageView) findViewById(R.id.recording_type_heart_position_3)
        };

        lungPositions = new ImageView[] {
                (ImageView) findViewById(R.id.recording_type_lung_position_0),
                (ImageView) findViewById(R.id.recording_type_lung_position_1),
                (ImageView) findViewById(R.id.recording_type_lung_position_2),
                (ImageView) findViewById(R.id.recording_type_lung_position_3),
                (ImageView) findViewById(R.id.recording_type_lung_position_4),
                (ImageView) findViewById(R.id.recording_type_lung_position_5),
                (ImageView) findViewById(R.id.recording_type_lung_position_6),
                (ImageView) findViewById(R.id.recording_type_lung_position_7)
        };

        // setType resets the position selector to 0, so the saved position has to be applied after
        // it. The saved type must not be null, since a switch on a null String throws
        // NullPointerException.
        setType(applicationBase.recordingType);

        positionSelector.setInitPosition(applicationBase.recordingPosition);
        positionSelector.setTextSize(17.0f);
        positionSelector.setNotLoop();

        // The posture list is the same for every type, so it is set once here, while the position
        // list changes in setType.
        postureSelector.setItems(Arrays.asList(Constants.POSTURE_OPTIONS));
        postureSelector.setInitPosition(applicationBase.recordingPosture);
        postureSelector.setTextSize(17.0f);
        postureSelector.setNotLoop();

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.recording_type_heart:
                        setType(TYPE_HEART);
                        break;

                    case R.id.recording_type_lung:
                        setType(TYPE_LUNG);
                        break;

                    case R.id.recording_type_other:
                        setType(TYPE_OTHER);
                        break;

                    case R.id.recording_type_save_and_close:
                        // The only place the choices are stored; the type buttons change only
                        // currentRecordingType.
                        applicationBase.recordingType = currentRecordingType;
                        applicationBase.recordingPosition = positionSelector.getSelectedItem();
                        applicationBase.recordingPosture = postureSelector.getSelectedItem();
                        finish();
                        break;
                }
            }
        };

        findViewById(R.id.recording_type_save_and_close).setOnClickListener(clickListener);
        buttonHeart.setOnClickListener(clickListener);
        buttonLung.setOnClickListener(clickListener);
        buttonOther.setOnClickListener(clickListener);

        OnItemSelectedListener mListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Reads the type at selection time; for the other type there is no marker set, so
                // nothing changes.
                switch (currentRecordingType) {
                    case TYPE_HEART:
                        for (ImageView hp : heartPositions) {
                            hp.setImageResource(R.drawable.ring_oval);
                        }
                        // All markers are cleared first so only one stays filled; for example
                        // index 3 under lung fills lungPositions[2], and index 0 fills none.
                        if (index > 0) heartPositions[index - 1].setImageResource(R.drawable.ring_oval_filled);
                        break;

                    case TYPE_LUNG:
                        for (ImageView lp : lungPositions) {
                            lp.setImageResource(R.drawable.ring_oval);
                        }
                        if (index > 0) lungPositions[index - 1].setImageResource(R.drawable.ring_oval_filled);
                        break;
                }
            }
        };

        positionSelector.setListener(mListener);
    }

    /**
     * Records the type, shows mannequin child 0, 1 or 2, loads that type's position list and
     * colours the chosen button with the primary colour and the other two with the secondary one.
     */
    private void setType(String recordingType) {
        currentRecordingType = recordingType;
        switch (recordingType) {
            case TYPE_HEART:
                mMannequinFlipper.setDisplayedChild(0);
                positionSelector.setItems(Arrays.asList(Constants.HEART_POSITIONS));
                // Resets to the first entry so an index from the previous type's list is not
                // carried over.
                positionSelector.setInitPosition(0);

                buttonHeart.setTextColor(getResources().getColor(R.color.colorPrimary));
                buttonLung.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                buttonOther.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                break;

            case TYPE_LUNG:
                mMannequinFlipper.setDisplayedChild(1);
                positionSelector.setItems(Arrays.asList(Constants.LUNG_POSITIONS));
                positionSelector.setInitPosition(0);

                buttonHeart.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                buttonLung.setTextColor(getResources().getColor(R.color.colorPrimary));
                buttonOther.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                break;

            case TYPE_OTHER:
                mMannequinFlipper.setDisplayedChild(2);
                positionSelector.setItems(Arrays.asList(Constants.OTHER_POSITIONS));
                positionSelector.setInitPosition(0);

                buttonHeart.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                buttonLung.setTextColor(getResources().getColor(R.color.colorTextSecondaryDark));
                buttonOther.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;

            // An unrecognised type shows child 2 but keeps the previous position list and button
            // colours.
            default:
                mMannequinFlipper.setDisplayedChild(2);
                if (Constants.DEBUG) {
                    Log.e(TAG, recordingType + " not recognized");
                }
                break;
        }
    }
}

/*
 * Gates the app behind a four-digit PIN when the application object reports that one is set, and
 * otherwise starts the login screen. The PIN is read from the default shared preferences under
 * "pin_number". One touch listener turns each key release into buttonPress. buttonPress keeps at
 * most four entered digits, redraws the four slot images through showPinStatus, and compares the
 * entry with the stored PIN once four digits are in. A match resets the shared attempt counter to
 * five. A miss decrements the counter and opens login once it reaches zero. Creation also checks
 * for Bluetooth LE support and, on Android M and later, asks for coarse location permission.
 */
package com.alnerio.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.LinkedList;

public class PinActivity extends Activity {

    public static final String TAG = PinActivity.class.getSimpleName();

    /**
     * Application-wide state object; its pinSet, remainingPinInput and bleEnabled fields are read
     * and written here and seen by other screens.
     */
    private EkoAndroid applicationBase;
	private ViewFlipper mFlipper;
	/**
	 * Digits entered so far, oldest first; buttonPress keeps it at four entries or fewer.
	 */
	private LinkedList<Integer> pinSequence;
	/**
	 * PIN read from preferences; an empty string if none was stored, which makes onCreate finish
	 * the activity.
	 */
	private String storedPin;

	private ImageView pinSlot0;
	private ImageView pinSlot1;
	private ImageView pinSlot2;
	private ImageView pinSlot3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_pad);

        applicationBase = (EkoAndroid) getApplicationContext();

        ButtonTouchListener mTouchListener = new ButtonTouchListener();

        findViewById(R.id.pin_pad_email_login).setOnTouchListener(mTouchListener);

        // Digit and delete keys, the flipper and the slots are wired only when a PIN exists;
        // without one only the email-login key gets a listener, so buttonPress and showPinStatus
        // run only with the fields set up on this branch.
        if (applicationBase.pinSet) {
			findViewById(R.id.pin_pad_delete).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_0).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_1).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_2).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_3).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_4).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_5).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_6).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_7).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_8).setOnTouchListener(mTouchListener);
			findViewById(R.id.pin_pad_button_9).setOnTouchListener(mTouchListener);

			mFlipper = (ViewFlipper) findViewById(R.id.pin_pad_flipper);
			pinSlot0 = (ImageView) findViewById(R.id.pin_pad_slot_0);
			pinSlot1 = (ImageView) findViewById(R.id.pin_pad_slot_1);
			pinSlot2 = (ImageView) findViewById(R.id.pin_pad_slot_2);
			pinSlot3 = (ImageView) findViewById(R.id.pin_pad_slot_3);

			pinSequence = new LinkedList<Integer>();

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationBase);
			storedPin = preferences.getString("pin_number", "");


			if (Constants.DEBUG) Log.d(TAG, "stored pin loaded");
			// A stored value shorter than four characters can never equal the four-digit input, so
			// the screen closes instead of showing a pad that cannot succeed.
			if (storedPin.length() < 4) {
				if (Constants.DEBUG) Log.e(TAG, "stored pin invalid");
				finish();
			}
		} else {
			// load the login activity
			Intent toLoginIntent = new Intent(getBaseContext(), LoginActivity.class);
			toLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(toLoginIntent);
		}

		// Devices without BLE get a toast and have the shared bleEnabled flag cleared, which later
		// decides whether a correct PIN returns with finish or opens the main panel.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
			applicationBase.bleEnabled = false;
		} else {
			// Runtime permissions exist only from API 23; the dialog explains the request, and the
			// system prompt fires only once the dialog is dismissed, whether by OK or by back.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("This app needs location access");
				builder.setMessage("Please grant location access so this app can detect devices.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// The annotation only quiets the API-level check; the inner SDK test still
					// guards the call because requestPermissions is absent below API 23.
					@TargetApi(23)
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
									LoginActivity.REQUEST_LOCATION_PERMISSION);
					}
				});
				builder.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to the foreground, not only on first creation.
		APICalls.checkToken(applicationBase);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancelled Bluetooth request is handled, with a notice that Bluetooth features are
		// unavailable; the empty dismiss listener adds no behaviour.
		switch(requestCode) {
			case LoginActivity.REQUEST_BLUETOOTH_PERMISSION:
				if (resultCode == Activity.RESULT_CANCELED) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Functionality limited");
					builder.setMessage("Since bluetooth permission has not been fully granted" +
							", this app will not be able to utilize its bluetooth based functions.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					builder.show();
				}
				break;
			default:
				break;
		}
	}

    /**
     * Left empty so the back key cannot skip the PIN check.
     */
    @Override
    public void onBackPressed() {
        // block back press
    }

	/**
	 * Applies one key release: delete drops the last digit, a digit key appends while fewer than
	 * four are held. Example: with 1,2,3 held, pressing 7 gives 1,2,3,7, all slots fill, and the
	 * check below runs in the same call.
	 */
	private void buttonPress(int id) {
		if (id == R.id.pin_pad_delete) {
			// Delete on an empty list does nothing, not even a redraw.
			if (pinSequence.size() > 0) {
				pinSequence.pollLast();
				showPinStatus();
			}
		} else {
			// Digit presses past the fourth are ignored; an unrecognised id is logged but still
			// triggers a redraw.
			if (pinSequence.size() < 4) {
				switch(id) {
					case R.id.pin_pad_button_1:
						pinSequence.add(1);
						break;
					case R.id.pin_pad_button_2:
						pinSequence.add(2);
						break;
					case R.id.pin_pad_button_3:
						pinSequence.add(3);
						break;
					case R.id.pin_pad_button_4:
						pinSequence.add(4);
						break;
					case R.id.pin_pad_button_5:
						pinSequence.add(5);
						break;
					case R.id.pin_pad_button_6:
						pinSequence.add(6);
						break;
					case R.id.pin_pad_button_7:
						pinSequence.add(7);
						break;
					case R.id.pin_pad_button_8:
						pinSequence.add(8);
						break;
					case R.id.pin_pad_button_9:
						pinSequence.add(9);
						break;
					case R.id.pin_pad_button_0:
						pinSequence.add(0);
						break;
					default:
						if (Constants.DEBUG) Log.e(TAG, "num press not recognized");
						break;
				}
				showPinStatus();
			}

			// Checked after appending so the fourth digit triggers verification at once; digits
			// are joined in entry order, e.g. [0,4,2,9] becomes "0429", keeping leading zeros.
			if (pinSequence.size() >= 4) {
				String inputPin =
						String.valueOf(pinSequence.get(0)) +
								String.valueOf(pinSequence.get(1)) +
								String.valueOf(pinSequence.get(2)) +
								String.valueOf(pinSequence.get(3));

				if (inputPin.equals(storedPin)) {
					// success

					applicationBase.remainingPinInput = 5;

					// With BLE available the activity just closes back to whatever started it;
					// otherwise the main panel is started with CLEAR_TOP, which removes activities
					// above it if it is already in the task.
					if (applicationBase.bleEnabled) {
					    // go back to previous activity
                        finish();
                    } else {
                        // load the main panel activity
                        Intent toMainPanelIntent = new Intent(getBaseContext(), MainPanelActivity.class);
                        toMainPanelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(toMainPanelIntent);
                    }
				} else {
					// fail
					applicationBase.remainingPinInput--;
					
					if (applicationBase.remainingPinInput > 0) {
						Toast mToast =
								Toast.makeText(
										getBaseContext(),
										String.format(getString(R.string.pin_incorrrect), applicationBase.remainingPinInput),
										Toast.LENGTH_SHORT);
						mToast.show();

						// Clearing resets the slots so the next attempt starts from an empty pad.
						pinSequence.clear();
						showPinStatus();
					} else {
						// load the login activity
						Intent toLoginIntent = new Intent(getBaseContext(), LoginActivity.class);
						toLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(toLoginIntent);
					}
				}
			}
		}
	}

	/**
	 * Redraws the entry indicator from the list size: flipper child 1 with the first n slots
	 * filled for n from 1 to 4, and child 0 when nothing is entered. All slots are reset to empty
	 * rings first so that a deletion unfills the last one.
	 */
	private void showPinStatus() {
		mFlipper.setDisplayedChild(1);

		pinSlot0.setImageResource(R.drawable.ring_oval);
		pinSlot1.setImageResource(R.drawable.ring_oval);
		pinSlot2.setImageResource(R.drawable.ring_oval);
		pinSlot3.setImageResource(R.drawable.ring_oval);

		switch(pinSequence.size()) {
			case 0:
				mFlipper.setDisplayedChild(0);
				break;
			case 1:
				pinSlot0.setImageResource(R.drawable.ring_oval_filled);
				break;
			case 2:
				pinSlot0.setImageResource(R.drawable.ring_oval_filled);
				pinSlot1.setImageResource(R.drawable.ring_oval_filled);
				break;
			case 3:
				pinSlot0.setImageResource(R.drawable.ring_oval_filled);
				pinSlot1.setImageResource(R.drawable.ring_oval_filled);
				pinSlot2.setImageResource(R.drawable.ring_oval_filled);
				break;
			case 4:
				pinSlot0.setImageResource(R.drawable.ring_oval_filled);
				pinSlot1.setImageResource(R.drawable.ring_oval_filled);
				pinSlot2.setImageResource(R.drawable.ring_oval_filled);
				pinSlot3.setImageResource(R.drawable.ring_oval_filled);
				break;
			default:
				if (Constants.DEBUG) Log.e(TAG, "pin sequence length oob");
				break;
		}
	}

    /**
     * Drives every pad key: ACTION_DOWN is consumed so the view keeps receiving the gesture, and
     * the action happens on ACTION_UP, which returns false; other actions such as moves keep the
     * default true.
     */
    private class ButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent mEvent) {
            boolean touchConsumed = true;

            if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
                touchConsumed = true;
            } else if (mEvent.getAction() == MotionEvent.ACTION_UP) {
                touchConsumed = false;
				switch(v.getId()) {
					case R.id.pin_pad_email_login:
                        // The email-login key logs out through APICalls before switching to the
                        // login screen, and it is wired whether or not a PIN is set.
                        APICalls.requestLogOut(applicationBase);

						// load the login activity
						Intent backToLoginIntent = new Intent(getBaseContext(), LoginActivity.class);
						backToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(backToLoginIntent);
						break;
					default:
						buttonPress(v.getId());
						break;
				}
            }

            return touchConsumed;
        }
    }
}

/*
 * Lets the user choose a new four-digit PIN by entering it twice on a keypad. If both entries
 * agree, the PIN is stored in the default shared preferences under "pin_number" and the
 * application object is marked as having a PIN. Key touches go through one listener to
 * buttonPress, which fills a digit list of at most four and redraws the slots through
 * showPinStatus; reaching four digits there calls checkPin. checkPin moves through two steps held
 * in newPin and confirmPin, first capturing an entry and then comparing the second entry with it.
 * The host activity must implement MenuContainerInterface, whose removeCurrentFragment is called
 * both on cancel and after a successful save.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.LinkedList;

public class PinFragment extends Fragment {

    private static final String TAG = PinFragment.class.getSimpleName();

	private View mView;
	private EkoAndroid applicationBase;
	private MenuContainerInterface mInterface;
	private ViewFlipper mFlipper;
	private LinkedList<Integer> pinSequence;

	private ImageView pinSlot0;
	private ImageView pinSlot1;
	private ImageView pinSlot2;
	private ImageView pinSlot3;
	private TextView mText;

	/**
	 * First entry, or null until it is captured; together with confirmPin it marks which of the
	 * two entry steps is active.
	 */
	private String newPin;
	private String confirmPin;

	/**
	 * Implemented by the host activity so the fragment can ask to be closed without knowing how it
	 * was added.
	 */
	public interface MenuContainerInterface {

		public void removeCurrentFragment();
	}

	/**
	 * Fails at attach time, with a message naming the activity, if the host lacks
	 * MenuContainerInterface, rather than later when cancel or save tries to close the fragment.
	 */
	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);

		try {
			mInterface = (MenuContainerInterface) mActivity;
		} catch(ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement MenuContainerInterface");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		mView = inflater.inflate(R.layout.pin_menu, container, false);

		applicationBase = (EkoAndroid) getActivity().getApplicationContext();

		mFlipper = (ViewFlipper) mView.findViewById(R.id.pin_menu_flipper);
		pinSlot0 = (ImageView) mView.findViewById(R.id.pin_menu_slot_0);
		pinSlot1 = (ImageView) mView.findViewById(R.id.pin_menu_slot_1);
		pinSlot2 = (ImageView) mView.findViewById(R.id.pin_menu_slot_2);
		pinSlot3 = (ImageView) mView.findViewById(R.id.pin_menu_slot_3);
		mText = (TextView) mView.findViewById(R.id.pin_menu_text);

		pinSequence = new LinkedList<Integer>();

		ButtonTouchListener mTouchListener = new ButtonTouchListener();

		mView.findViewById(R.id.pin_menu_cancel).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_delete).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_0).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_1).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_2).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_3).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_4).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_5).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_6).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_7).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_8).setOnTouchListener(mTouchListener);
		mView.findViewById(R.id.pin_menu_button_9).setOnTouchListener(mTouchListener);

		return mView;
	}

	/**
	 * Same key handling as the unlock pad: delete removes the last digit if there is one, a digit
	 * is appended only while fewer than four are held, and each accepted press redraws.
	 * Verification happens inside showPinStatus, not here.
	 */
	private void buttonPress(int id) {
		if (id == R.id.pin_menu_delete) {
			if (pinSequence.size() > 0) {
				pinSequence.pollLast();
				showPinStatus();
			}
		} else {
			if (pinSequence.size() < 4) {
				switch(id) {
					case R.id.pin_menu_button_1:
						pinSequence.add(1);
						break;
					case R.id.pin_menu_button_2:
						pinSequence.add(2);
						break;
					case R.id.pin_menu_button_3:
						pinSequence.add(3);
						break;
					case R.id.pin_menu_button_4:
						pinSequence.add(4);
						break;
					case R.id.pin_menu_button_5:
						pinSequence.add(5);
						break;
					case R.id.pin_menu_button_6:
						pinSequence.add(6);
						break;
					case R.id.pin_menu_button_7:
						pinSequence.add(7);
						break;
					case R.id.pin_menu_button_8:
						pinSequence.add(8);
						break;
					case R.id.pin_menu_button_9:
						pinSequence.add(9);
						break;
					case R.id.pin_menu_button_0:
						pinSequence.add(0);
						break;
					default:
						if (Constants.DEBUG) Log.e(TAG, "num press not recognized");
						break;
				}
				showPinStatus();
			}
		}
	}

	/**
	 * Besides drawing, this is where a full sequence is acted on: filling the fourth slot calls
	 * checkPin, which clears the list and calls back into this method, leaving an empty pad on
	 * child 0.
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

				checkPin();
				break;
			default:
				if (Constants.DEBUG) Log.e(TAG, "pin sequence length oob");
				break;
		}
	}

	private void checkPin() {
		// Step one: capture the digits in entry order, e.g. [1,9,0,5] becomes "1905", clear the
		// list and change the prompt to ask for confirmation.
		if (newPin == null) {
			// first pin input

			newPin =
					String.valueOf(pinSequence.get(0)) +
							String.valueOf(pinSequence.get(1)) +
							String.valueOf(pinSequence.get(2)) +
							String.valueOf(pinSequence.get(3));

			pinSequence.clear();

			mText.setText(getResources().getString(R.string.pin_menu_confirm_pin));
			showPinStatus();
		} else if (confirmPin == null) {
			// second pin input

			confirmPin =
					String.valueOf(pinSequence.get(0)) +
							String.valueOf(pinSequence.get(1)) +
							String.valueOf(pinSequence.get(2)) +
							String.valueOf(pinSequence.get(3));

			pinSequence.clear();

			// Step two: matching entries are written with apply, which saves in the background,
			// and pinSet is raised, which PinActivity checks to decide whether to show its pad.
			if (confirmPin.equals(newPin)) {
				// matched

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationBase);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("pin_number", newPin);
				editor.apply();

				applicationBase.pinSet = true;

				if (Constants.DEBUG) Log.d(TAG, "new pin saved");

				// Both steps are reset before closing so a reused fragment starts again at step
				// one.
				newPin = null;
				confirmPin = null;

				mInterface.removeCurrentFragment();
			} else {
				if (Constants.DEBUG) Log.e(TAG, "confirm pin doesn't match");

				Toast.makeText(getActivity(), "Confirm PIN does not match", Toast.LENGTH_SHORT).show();

				// A mismatch discards both entries, restores the new-PIN prompt and starts over
				// from step one without saving. Example: "1905" then "1950" shows the toast and an
				// empty pad.
				newPin = null;
				confirmPin = null;

				mText.setText(getResources().getString(R.string.pin_menu_new_pin));
				showPinStatus();
			}
		}
	}

	private class ButtonTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent mEvent) {
			// Same touch handling as the unlock pad: down is consumed and the action runs on up,
			// which returns false; cancel closes the fragment without saving.
			boolean touchConsumed = true;

			if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
				touchConsumed = true;
			} else if (mEvent.getAction() == MotionEvent.ACTION_UP) {
				touchConsumed = false;
				switch(v.getId()) {
					case R.id.pin_menu_cancel:
						mInterface.removeCurrentFragment();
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

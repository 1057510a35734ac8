package com.alnerio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * Password change form. The host pops it through removeCurrentFragment on confirm or cancel.
 */
public class PasswordFragment extends Fragment {

    private static final String TAG = PasswordFragment.class.getSimpleName();

    // reference to the app base
    private EkoAndroid applicationBase;
    // onClickListener
    private View.OnClickListener mClickListener;
    // main view
    private View mView;
    // need a reference to the parent activity
    private PasswordFragment.MenuContainerInterface mInterface;
    // text fields
    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    // scroll view
    private ScrollView mScrollView;
    // keyboard listener used to toggle the scroll view
    private SoftKeyboard softKeyboard;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // inflate callback interface, allow container to handle some tasks
        try {
            mInterface = (PasswordFragment.MenuContainerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuContainerInterface");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.password_menu, container, false);

        applicationBase = (EkoAndroid)getActivity().getApplicationContext();

        // attach a soft keyboard visibility listener
        ViewGroup rootView = (ViewGroup)mView.getRootView();
        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // mView has no parent yet, so getRootView returns mView itself. The keyboard listener
        // therefore watches this fragment's layout.
        softKeyboard = new SoftKeyboard(rootView, im);
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
                // this callback function is called when the visibility of soft keyboard changed to hidden;
                // the scroll view is disabled while the keyboard is down
                Log.d(TAG, "keyboard down");
                // View state is changed only on the UI thread, whatever thread the callback comes
                // from.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mScrollView.setEnabled(false);
                        if (!mScrollView.isEnabled()) Log.d(TAG, "disable successful");
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow() {
                // this callback function is called when the visibility of soft keyboard changed to shown
                Log.d(TAG, "keyboard up");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mScrollView.setEnabled(true);
                        if (mScrollView.isEnabled()) Log.d(TAG, "enable successful");
                    }
                });
            }
        });

        // The keyboard callbacks use mScrollView, so it must be assigned before the keyboard first
        // changes state.
        mScrollView = (ScrollView)mView.findViewById(R.id.password_menu_scroll);
        // Starts disabled to match the keyboard-down state.
        mScrollView.setEnabled(false);

        // add clickListener
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case (R.id.password_menu_confirm): {
                        // The current password is not checked locally and may be empty.
                        if (checkPasswordValidity()) {
                            // The fragment is popped right after this call, without waiting for a
                            // response.
                            APICalls.updatePassword(mCurrentPassword.getText().toString(), mNewPassword.getText().toString(), applicationBase);
                            mInterface.removeCurrentFragment();
                        }
                        break;
                    }
                    case (R.id.password_menu_cancel): {
                        mInterface.removeCurrentFragment();
                        break;
                    }
                }
            }
        };
        mView.findViewById(R.id.password_menu_confirm).setOnClickListener(mClickListener);
        mView.findViewById(R.id.password_menu_cancel).setOnClickListener(mClickListener);

        mCurrentPassword = (EditText)mView.findViewById(R.id.password_menu_current_password);
        mNewPassword = (EditText)mView.findViewById(R.id.password_menu_new_password);
        mConfirmPassword = (EditText)mView.findViewById(R.id.password_menu_confirm_new_password);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // need to close soft keyboard when the fragment is paused
        softKeyboard.closeSoftKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the listener created in onCreateView.
        softKeyboard.unRegisterSoftKeyboardCallback();
    }

    /**
     * helper function for checking if the two new password is valid or not
     * @return valid or not
     */
    private boolean checkPasswordValidity() {
        // Checks run in this order, and only the first failure is shown. For example "abc"/"abc"
        // gives the length message, and "abcdefgh"/"abcdefgX" gives the mismatch message.
        String newPassword = mNewPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        if (newPassword.length() == 0 || confirmPassword.length() == 0) {
            Toast.makeText(getActivity(), "Password fields cannot be empty", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only the new password's length is checked. The equality check below implies the same
        // length for the confirmation. length counts UTF-16 chars.
        if (newPassword.length() < 8) {
            Toast.makeText(getActivity(), "Password length has to be at least 8", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(getActivity(), "Confirm password does not match", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Need to implement this interface
     */
    public interface MenuContainerInterface {
        void removeCurrentFragment();
    }
}

/*
 * Shows the signed-in user's name and email, lets the user edit and save them, and routes the
 * other menu buttons either to the hosting activity or to log-out. The host activity must
 * implement MenuContainerInterface, which onAttach checks. The fragment asks the host to remove it
 * or to open the password and PIN screens by tag. One click listener handles every button, and
 * buttonEnabled gates it so a navigation tap can't fire twice before onResume re-arms it. Field
 * values are reloaded from the application object's userInfo on every resume and on cancel.
 */
package com.alnerio.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class AccountFragment extends Fragment {
    /**
     * Callbacks the hosting activity supplies. startFragment takes a tag string such as
     * change_password and whether the change goes on the back stack.
     */
    public interface MenuContainerInterface {
        void removeCurrentFragment();
        void startFragment(String fragmentTag, boolean addToBackStack);
    }
    private EkoAndroid applicationBase;
    private MenuContainerInterface mInterface;
    private View.OnClickListener mClickListener;
    private EditText mFirstName, mLastName, mEmail;
    private TextView mNameHint, mEmailHint;
    private ViewFlipper mEditOptions;
    private View mView;

    /**
     * Click gate. The back, password, PIN and log-out buttons set it to false, and onResume,
     * enableEdit and disableEdit set it back to true. While it is false, every button tap is
     * ignored.
     */
    private boolean buttonEnabled = true;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the interface fails here, at attach time, with a
            // message naming the activity, rather than later at the first button tap.
            mInterface = (MenuContainerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuContainerInterface");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.account_menu, container, false);
        // The application context is cast to EkoAndroid so this fragment can read userInfo and
        // pass the object to APICalls. The cast fails if the app's Application class is any other
        // type.
        applicationBase = (EkoAndroid)getActivity().getApplicationContext();

        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled) {
                    switch (v.getId()) {
                        case R.id.account_menu_back:
                            // The gate is turned off before handing off, so a second tap during
                            // the fragment change does nothing. onResume turns it back on when
                            // this fragment returns.
                            buttonEnabled = false;
                            mInterface.removeCurrentFragment();
                            break;
                        case R.id.account_menu_change_password:
                            buttonEnabled = false;
                            mInterface.startFragment("change_password", true);
                            break;
                        case R.id.account_menu_change_pin:
                            buttonEnabled = false;
                            mInterface.startFragment("change_pin", true);
                            break;
                        case R.id.account_menu_edit:
                            // Edit doesn't close the gate, and enableEdit sets it true, so confirm
                            // and cancel stay usable.
                            enableEdit();
                            break;
                        case R.id.account_menu_log_out:
                            buttonEnabled = false;
                            // Log-out shows LoadingActivity in its logging_out mode, sends the
                            // log-out request, then opens LoginActivity. FLAG_ACTIVITY_CLEAR_TOP
                            // finishes any activities above an existing LoginActivity in the task.
                            Intent intent = new Intent(getActivity(), LoadingActivity.class);
                            intent.putExtra("activity_mode", "logging_out");
                            startActivity(intent);
                            APICalls.requestLogOut((EkoAndroid) getActivity().getApplicationContext());
                            Intent logOutIntent = new Intent(getActivity(), LoginActivity.class);
                            logOutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(logOutIntent);
                            break;
                        case R.id.account_menu_edit_confirm:
                            // Sends the three field texts exactly as typed, then locks the fields.
                            // The typed values stay on screen until the next loadFields.
                            APICalls.updateUserInfo(mFirstName.getText().toString(), mLastName.getText().toString(), mEmail.getText().toString(),
                                    applicationBase);
                            disableEdit();
                            break;
                        case R.id.account_menu_edit_cancel:
                            // Cancel locks the fields first, then overwrites them from userInfo,
                            // which drops anything typed.
                            disableEdit();
                            loadFields();
                            break;
                        default: break;
                    }
                }
            }
        };
        mView.findViewById(R.id.account_menu_back).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_change_password).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_change_pin).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_edit).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_log_out).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_edit_confirm).setOnClickListener(mClickListener);
        mView.findViewById(R.id.account_menu_edit_cancel).setOnClickListener(mClickListener);

        mFirstName = (EditText)mView.findViewById(R.id.account_menu_first_name);
        mLastName = (EditText)mView.findViewById(R.id.account_menu_last_name);
        mEmail = (EditText)mView.findViewById(R.id.account_menu_email);

        mNameHint = (TextView)mView.findViewById(R.id.account_menu_name_hint);
        mEmailHint = (TextView)mView.findViewById(R.id.account_menu_email_hint);

        mEditOptions = (ViewFlipper)mView.findViewById(R.id.account_menu_edit_options);

        return mView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the fields each time the fragment comes back, and re-arms the click gate that
        // navigation taps turned off.
        loadFields();
        buttonEnabled = true;
    }




    /**
     * Any failure, such as a missing key, is printed and skipped. Fields already set keep their
     * new text, so a missing email leaves the names filled in and the email field unchanged.
     */
    private void loadFields() {
        try {
            mFirstName.setText(applicationBase.userInfo.getString("first_name"));
            mLastName.setText(applicationBase.userInfo.getString("last_name"));
            mEmail.setText(applicationBase.userInfo.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlocks the three fields, shows the hints and switches the flipper to child 1. disableEdit
     * is its exact inverse and uses child 0. Both re-arm buttonEnabled.
     */
    private void enableEdit() {
        mFirstName.setFocusableInTouchMode(true);
        mFirstName.setEnabled(true);
        mLastName.setFocusableInTouchMode(true);
        mLastName.setEnabled(true);
        mEmail.setFocusableInTouchMode(true);
        mEmail.setEnabled(true);
        mNameHint.setVisibility(View.VISIBLE);
        mEmailHint.setVisibility(View.VISIBLE);
        mEditOptions.setDisplayedChild(1);
        buttonEnabled = true;
    }


    private void disableEdit() {
        mFirstName.setFocusableInTouchMode(false);
        mFirstName.setEnabled(false);
        mLastName.setFocusableInTouchMode(false);
        mLastName.setEnabled(false);
        mEmail.setFocusableInTouchMode(false);
        mEmail.setEnabled(false);
        mNameHint.setVisibility(View.GONE);
        mEmailHint.setVisibility(View.GONE);
        mEditOptions.setDisplayedChild(0);
        buttonEnabled = true;
    }
}

/*
 * Hosts the menu fragments in one container and carries out the navigation they request through
 * their container interfaces. onCreate adds the main menu on first creation, then may push further
 * screens chosen by the launching intent's action. startFragment swaps the container's fragment by
 * name, optionally recording the swap on the back stack, and removeCurrentFragment pops it.
 * Tapping the area outside the container closes the activity.
 */
package com.alnerio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MenuActivity extends Activity implements MainMenuFragment.MenuContainerInterface,
                                                      BLEMenuFragment.MenuContainerInterface,
                                                      AccountFragment.MenuContainerInterface,
                                                      PasswordFragment.MenuContainerInterface,
                                                      PinFragment.MenuContainerInterface {

    /**
     * These names also serve as fragment tags; the main menu sends the literal strings ble_menu
     * and account_settings, which must keep matching BLE_MENU and ACCOUNT_SETTINGS.
     */
    public static final String MAIN_MENU = "main_menu";
    public static final String BLE_MENU = "ble_menu";
    public static final String ACCOUNT_SETTINGS = "account_settings";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String CHANGE_PIN = "change_pin";
    /**
     * Intent actions that let a caller open the menu straight at the PIN screen or the BLE screen.
     */
    public static final String TASK_TO_PIN = "to_pin_menu";
    public static final String TASK_TO_BLE = "to_ble_menu";

    private static final String TAG = MenuActivity.class.getSimpleName();

    private EkoAndroid applicationBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationBase = (EkoAndroid)getApplicationContext();

        setContentView(R.layout.menu_container);

        // set up clickListener
        findViewById(R.id.menu_container_residual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case (R.id.menu_container_residual): {
                        finish();
                        break;
                    }
                }
            }
        });

        // On re-creation the fragment manager restores the fragments itself, so returning early
        // avoids adding a second main menu; it also skips the intent task below, so that task runs
        // only on first creation.
        if (findViewById(R.id.menu_container_container) != null) {
            if (savedInstanceState != null) {
                return;
            }

            MainMenuFragment fragment = new MainMenuFragment();
            getFragmentManager().beginTransaction().add(R.id.menu_container_container, fragment, MAIN_MENU).commit();
        }

        // get task
        Intent intent = getIntent();
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                // Pushes account settings and then PIN, so Back from PIN returns to account
                // settings and then to the main menu.
                case (TASK_TO_PIN): {
                    startFragment(ACCOUNT_SETTINGS, true);
                    startFragment(CHANGE_PIN, true);
                    break;
                }
                case (TASK_TO_BLE): {
                    startFragment(BLE_MENU, true);
                    break;
                }
            }
        }
    }

    @Override
    public void startFragment(String fragmentName, boolean addCurrentToStack ) {
        // Each case replaces the container's content and tags it with fragmentName; with
        // addCurrentToStack the swap is recorded, so popping restores the previous fragment. Other
        // names, including main_menu, do nothing.
        switch (fragmentName) {
            case (BLE_MENU): {
                BLEMenuFragment bleMenuFragment = new BLEMenuFragment();
                if (addCurrentToStack) {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, bleMenuFragment, fragmentName).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, bleMenuFragment, fragmentName).commit();
                }
                break;
            }
            case (ACCOUNT_SETTINGS) : {
                AccountFragment accountFragment = new AccountFragment();
                if (addCurrentToStack) {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, accountFragment, fragmentName).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, accountFragment, fragmentName).commit();
                }
                break;
            }

            case (CHANGE_PASSWORD) : {
                PasswordFragment passwordFragment = new PasswordFragment();
                if (addCurrentToStack) {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, passwordFragment, fragmentName).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, passwordFragment, fragmentName).commit();
                }
                break;
            }

            case (CHANGE_PIN) : {
                PinFragment pinFragment = new PinFragment();
                if (addCurrentToStack) {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, pinFragment, fragmentName).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.menu_container_container, pinFragment, fragmentName).commit();
                }
                break;
            }
        }
    }

    @Override
    public void removeCurrentFragment() {
        // Pops synchronously; with an empty back stack nothing changes and the activity stays
        // open.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void loadHelpPage() {

        // Opens help as a separate activity, passing task_help in the extras_task extra.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extras_task", "task_help");
        startActivity(intent);
    }
}

/*
 * Launches the app through the inherited phone helper and checks that the first activity is the
 * login screen, with its button labelled and its email field shown.
 */
package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsTheSignInScreen() {
        assertTrue(phone.launch() instanceof LoginActivity);
        assertEquals("Log In", phone.text(R.id.log_in_log_in));
        assertTrue(phone.top().findViewById(R.id.log_in_email).isShown());
    }
}

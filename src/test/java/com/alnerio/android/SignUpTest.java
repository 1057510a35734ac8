package com.alnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTest {
    @Test
    public void newAccountIsSignedInAndAskedForAPin() throws Exception {
        signUp("Ann", "Lee", "ann@example.com", "password1");
        assertEquals("ann@example.com", phone.app.userInfo.getString("email"));
        assertTrue(phone.running(MainPanelActivity.class));
    }
}

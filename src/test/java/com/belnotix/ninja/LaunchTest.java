/*
 * Launching with nobody signed in must end on the login screen; launch gives back the activity it
 * ends on.
 */
package com.belnotix.ninja;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithNobodySignedInReachesLogin() {
        assertEquals(LoginActivity.class, new AppDriver().launch().getClass());
    }
}

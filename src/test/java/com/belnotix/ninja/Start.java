package com.belnotix.ninja;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test): launches SplashScreenActivity under Robolectric with the stand-in server
 * running and prints the screens it reaches (bottom to top). -Duser=<email> first creates that user on the server and
 * signs it in.  Run: mvn -q test -Dtest=Start [-Duser=you@example.com]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String user = System.getProperty("user");
        if (user != null && !user.isEmpty()) {
            AppDriver.signIn("Start User", user, "9876543210", "91");
        }
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.settle(3000);
        for (Activity screen : driver.activities) {
            if (!screen.isFinishing()) {
                System.out.println("Screen: " + screen.getClass().getSimpleName());
                for (String text : AppDriver.texts(screen.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
        }
    }
}

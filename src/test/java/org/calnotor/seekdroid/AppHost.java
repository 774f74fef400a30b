/*
 * Boots a server at the server_url address and MainActivity, prints the app name and screen class,
 * then every text on the screen, and stops the server.
 */
package org.calnotor.seekdroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.calnotor.seekdroid.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: starts the stub server and MainActivity under Robolectric, and prints what the
 * screen shows. Run it with mvn test -Dtest=AppHost (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + main.getString(R.string.app_name) + ": " + main.getClass().getSimpleName());
        // Starts from the window's root view, above the inflated layout.
        print(main.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Depth-first walk of the view tree. Buttons are TextViews too, so a button labelled Log in
     * prints as [Button] Log in.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

package com.rentedor.typingtest;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric from the manifest's launcher intent, waits for the
 * first-run quote load and prints what the start screen lists. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Both the ListView type and the modesMenu id must match the start screen's layout, or
        // this line fails.
        ListView modes = AppDriver.launch().findViewById(R.id.modesMenu);
        for (int i = 0; i < modes.getCount(); i++) {
            // Each line prints the item's toString(), so the output depends on the adapter's item
            // type.
            System.out.println(modes.getItemAtPosition(i));
        }
    }
}

/*
 * Drives the start screen through AppDriver on a fresh database. The first launch fills the quote
 * table behind a loading alert, then lists rows 0 to 3 for test lengths and row 4 for Highscores.
 * The options menu opens the About alert.
 */
package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EntranceTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void firstRunLoadsQuotesAndListsLengthsAndHighscores() throws Exception {
        // Before the first launch the fresh database still needs its lengthy update, so launch
        // takes the first-run path.
        assertTrue(Database.needsLengthyUpdate(RuntimeEnvironment.getApplication()));
        Entrance entrance = launch();
        // launch returns only once the latest dialog has closed, so the loading alert is still the
        // latest dialog but no longer showing.
        assertEquals("Loading database...", shadowOf((AlertDialog) dialog()).getMessage());
        assertFalse(dialog().isShowing());
        ListView modes = entrance.findViewById(R.id.modesMenu);
        assertEquals(5, modes.getCount());
        assertEquals("30 seconds", modes.getItemAtPosition(0));
        assertEquals("Highscores", modes.getItemAtPosition(4));
        // A random quote longer than 30 characters shows that the quote table was filled.
        assertTrue(Database.get(entrance).getRandomQuote().length() > 30);
    }

    @Test
    public void optionsMenuOpensAbout() throws Exception {
        Entrance entrance = launch();
        shadowOf(entrance).clickMenuItem(R.id.options_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle());
    }
}

/*
 * Tests the highscore screen against the local score server. Scores reach the server through
 * Record.post, and tables open from the start screen's chooser or from an intent carrying a
 * duration extra. Moving https.proxyPort changes what the server looks like. A ServerSocket held
 * open but never accepted keeps a request waiting. One bound and then closed refuses connections.
 * A tapped row is fetched, replayed in TypingTest and shown on the results screen.
 */
package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HighscoresTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Registers a player and posts a highscore for a test length. */
    private static void post(String name, String website, Record record, int duration) throws Exception {
        Account account = new Account();
        account.reg(name + "@example.com", name, website);
        // The duration set here picks the table the score is posted to, overriding whatever length
        // the record already had.
        record.duration = duration;
        record.post(account);
    }

    /** Opens the table for a row of the chooser that the start screen's Highscores row shows. */
    private static Highscores openTable(int row) throws Exception {
        Entrance entrance = launch();
        // Row 4 is Highscores, which opens a chooser of lengths; clicking its row opens that
        // length's table.
        tapRow(entrance, 4);
        shadowOf((AlertDialog) dialog()).clickOnItem(row);
        Highscores table = next(entrance);
        // Waits until the latest dialog, the table's loading one, has closed so that the rows are
        // in place.
        waitFor(() -> !dialog().isShowing());
        return table;
    }

    /** The table for a test length, started as the results' Highscores button starts it. */
    private static ActivityController<Highscores> table(int duration) {
        // Returned unbuilt so each test can choose setup() or setup(Bundle); the duration extra
        // picks the table.
        return Robolectric.buildActivity(Highscores.class,
                new Intent(RuntimeEnvironment.getApplication(), Highscores.class).putExtra("duration", duration));
    }

    private static String column(ListView table, int row, int column) {
        // Builds the row's view from the adapter instead of reading a child of the list, so rows
        // scrolled out of view can be read too.
        return ((TextView) table.getAdapter().getView(row, null, table).findViewById(column)).getText().toString();
    }

    @Test
    public void theTableShowsTwentyRowsThenTheRestOnScrolling() throws Exception {
        // Twenty-five players post scores 10 to 250 to the 300-second table, the one chooser row 3
        // opens.
        for (int i = 1; i <= 25; i++) {
            post("Player" + i, "", record(10 * i, 300), 300);
        }
        Highscores screen = openTable(3);
        ListView table = screen.findViewById(R.id.highscores);
        // Twenty ranked rows plus a Loading row make 21.
        assertEquals(21, table.getCount());
        // Player25's score of 250 shows as 50.0 wpm, a fifth of the score.
        assertEquals("#1 Player25 50.0 wpm Pad", column(table, 0, R.id.rankColumn) + " " + column(table, 0, R.id.nameColumn)
                + " " + column(table, 0, R.id.scoreColumn) + " " + column(table, 0, R.id.methodColumn));
        assertEquals("Loading...", column(table, 20, R.id.nameColumn));

        // Bringing the Loading row into view is what starts the fetch of the remaining rows.
        table.setSelection(20);
        // the scroll starts the load; its rows join the list only on the UI thread, once posted there
        long end = System.currentTimeMillis() + 10000;
        // Runs main-looper tasks one at a time, only until the loading flag is set, so the fetched
        // rows are not yet posted back.
        while (!(Boolean) ReflectionHelpers.getField(screen, "loading") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Then it waits without running the looper until the background load has posted to the
        // main thread. The count must still be 21 because those rows join only when that task
        // runs.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(21, table.getAdapter().getCount());
        // waitFor runs the posted task, and the last five rows replace the Loading row: 25 in all,
        // with Player1's score of 10 last.
        waitFor(() -> table.getCount() == 25);
        assertEquals("Player1", column(table, 24, R.id.nameColumn));
    }

    @Test
    public void aTableRecreatedAfterTheAppWasKilledLoadsAgain() throws Exception {
        post("Pat", "", record(100000, 60), 60);
        // Clearing the static records and adapter is the state a killed process leaves, so the
        // restored screen must fetch the table again instead of showing cached rows.
        ReflectionHelpers.setStaticField(Highscores.class, "records", null);
        ReflectionHelpers.setStaticField(Highscores.class, "adapter", null);
        // setup with a Bundle creates the activity as one restored from saved state.
        ListView rows = table(60).setup(new Bundle()).get().findViewById(R.id.highscores);
        waitFor(() -> !dialog().isShowing());
        assertEquals("Pat", column(rows, 0, R.id.nameColumn));
    }

    @Test
    public void leavingTheTableWhileItLoadsShowsNoError() throws Exception {
        ActivityController<Highscores> table;
        // The held socket is never accepted, so the table's request stays waiting while the screen
        // is left.
        try (ServerSocket held = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", "" + held.getLocalPort());
            table = table(30).setup();
            // Back is pressed, then the activity is torn down fully while the request still waits.
            table.get().onBackPressed();
            table.pause().stop().destroy();
        }
        // Once the socket closes, the request fails and the loading flag drops, and no error
        // dialog may be left showing.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(table.get(), "loading"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void theResultsOpenTheTableAndNoServerGivesTheError() throws Exception {
        After after = (After) start(results());
        // Waits for the New record offer but leaves it unanswered; the Highscores button is tapped
        // behind it.
        alert("New record");
        // Binding a port and closing it at once leaves nothing listening there, so the table's
        // request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", "" + closed.getLocalPort());
        }
        after.findViewById(R.id.highscoresButton).performClick();
        Highscores table = next(after);
        // The results pass their own test length, 30 seconds, as the duration extra.
        assertEquals(30, table.getIntent().getIntExtra("duration", 0));
        alert("Failed to establish connection");
    }

    @Test
    public void aTappedRowIsFetchedAndReplayed() throws Exception {
        // The record the one test taken by results() produced, decoded from the intent's string
        // extra.
        Record typed = new Record(results().getStringExtra("record"));
        // The settings name the keyboard that reset enabled, its label form-encoded with '+' for
        // the space, so the results can show that label.
        typed.settings = "method=" + KEYBOARD_LABEL.replace(' ', '+') + "&kp=" + KEYBOARD_PACKAGE;
        post("Zed", "http://zed.example", typed, 120);
        // Chooser row 2 opens the table for 120 seconds, the length the post used.
        Highscores table = openTable(2);
        ListView rows = table.findViewById(R.id.highscores);
        // Tapping the top row fetches Zed's record and replays it, and the replay then starts the
        // results.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        TypingTest replay = next(table);
        After after = next(replay);
        // The expected title divides the typed count by the 120 seconds and by five characters a
        // word, in integer steps first. For example, a count of 101 gives 101*60/120 = 50, and
        // then 10.0 wpm.
        assertEquals("Zed's highscore of " + typed.data.count * 60 / 120 / 5.0 + "wpm",
                ((TextView) after.findViewById(R.id.afterTitle)).getText().toString());
        assertEquals("Visit Zed's website: http://zed.example",
                ((TextView) after.findViewById(R.id.websiteDisplay)).getText().toString());
        assertEquals("This highscore was typed using " + KEYBOARD_LABEL,
                ((TextView) after.findViewById(R.id.keyboardDisplay)).getText().toString());
    }

    @Test
    public void leavingAWatchedReplayClosesItWithoutResults() throws Exception {
        // A record extra makes TypingTest replay that record instead of taking a new test.
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), TypingTest.class)
                .putExtra("duration", 30).putExtra("record", results().getStringExtra("record"));
        ActivityController<TypingTest> replay = Robolectric.buildActivity(TypingTest.class, watch).setup();
        // The join returns only after the replay thread has ended, so the check below sees
        // anything the replay would have started.
        replay.pause();
        ((Thread) ReflectionHelpers.getField(replay.get(), "replayThread")).join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(replay.get()).peekNextStartedActivity());
        replay.resume();
        // Resuming a screen whose replay was left makes it finish rather than continue.
        assertTrue(replay.get().isFinishing());
    }
}

package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        record.duration = duration;
        record.post(account);
    }

    /** Opens the table for a row of the chooser that the start screen's Highscores row shows. */
    private static Highscores openTable(int row) throws Exception {
        Entrance entrance = launch();
        tapRow(entrance, 4);
        shadowOf((AlertDialog) dialog()).clickOnItem(row);
        Highscores table = next(entrance);
        waitFor(() -> !dialog().isShowing());
        return table;
    }

    private static String column(ListView table, int row, int column) {
        return ((TextView) table.getAdapter().getView(row, null, table).findViewById(column)).getText().toString();
    }

    @Test
    public void theTableShowsTwentyRowsThenTheRestOnScrolling() throws Exception {
        for (int i = 1; i <= 25; i++) {
            post("Player" + i, "", record(10 * i, 300), 300);
        }
        ListView table = openTable(3).findViewById(R.id.highscores);
        assertEquals(21, table.getCount());
        assertEquals("#1 Player25 50.0 wpm Pad", column(table, 0, R.id.rankColumn) + " " + column(table, 0, R.id.nameColumn)
                + " " + column(table, 0, R.id.scoreColumn) + " " + column(table, 0, R.id.methodColumn));
        assertEquals("Loading...", column(table, 20, R.id.nameColumn));

        table.setSelection(20);
        waitFor(() -> table.getCount() == 25);
        assertEquals("Player1", column(table, 24, R.id.nameColumn));
    }

    @Test
    public void theResultsOpenTheTableAndNoServerGivesTheError() throws Exception {
        After after = (After) start(results());
        alert("New record");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        after.findViewById(R.id.highscoresButton).performClick();
        Highscores table = next(after);
        assertEquals(30, table.getIntent().getIntExtra("duration", 0));
        alert("Failed to establish connection");
    }

    @Test
    public void aTappedRowIsFetchedAndReplayed() throws Exception {
        Record typed = new Record(results().getStringExtra("record"));
        typed.settings = "method=" + KEYBOARD_LABEL.replace(' ', '+') + "&kp=" + KEYBOARD_PACKAGE;
        post("Zed", "http://zed.example", typed, 120);
        Highscores table = openTable(2);
        ListView rows = table.findViewById(R.id.highscores);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        TypingTest replay = next(table);
        After after = next(replay);
        assertEquals("Zed's highscore of " + typed.data.count * 60 / 120 / 5.0 + "wpm",
                ((TextView) after.findViewById(R.id.afterTitle)).getText().toString());
        assertEquals("Visit Zed's website: http://zed.example",
                ((TextView) after.findViewById(R.id.websiteDisplay)).getText().toString());
        assertEquals("This highscore was typed using " + KEYBOARD_LABEL,
                ((TextView) after.findViewById(R.id.keyboardDisplay)).getText().toString());
    }
}

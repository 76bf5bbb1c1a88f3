/*
 * The tests play a timed typing test through AppDriver's shared helpers and check what it
 * produces: the results Intent's extras, the keystroke record decoded by Record, the After
 * screen's score, mistakes view and graph, and a replay of the same record. setUp calls reset
 * before every test, so each test starts with fresh driver state and no state from an earlier
 * test.
 */
package com.rentedor.typingtest;

import static com.rentedor.typingtest.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypingTestTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void takingATestMarksTheWrongKeyGrowsTheTextAndOpensResults() throws Exception {
        Intent results = results();
        assertEquals(1, redAfterWrongKey);
        assertEquals(-1, redAfterMending);
        assertTrue(textGrew);
        assertEquals(After.class.getName(), results.getComponent().getClassName());
        assertEquals(30, results.getIntExtra("duration", 0));
        assertEquals(KEYBOARD_LABEL, results.getStringExtra("keyboardLabel"));
        String quotes = new String(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.english).readAllBytes());
        // The first 40 characters of the recorded text must occur in the bundled english quotes.
        // If the text is shorter than 40 characters, substring throws and the test fails.
        assertTrue(quotes.contains(new Record(results.getStringExtra("record")).data.text.substring(0, 40)));
    }

    @Test
    public void aMendedWordRecordsItsDeletionThenItsInsertions() throws Exception {
        RecordData data = new Record(results().getStringExtra("record")).data;
        String word = data.text.substring(0, 3);
        // For a word "the", typed must start with "t#he": the first letter, "#" where the mistake
        // was mended, then the remaining letters.
        assertTrue(data.typed.startsWith(word.charAt(0) + "#" + word.substring(1)));
        int[] i = data.intervals;
        // This is the position of the first -1 in intervals, which marks the deletion. The checks
        // below read entries relative to this position.
        int deletion = Arrays.stream(i).boxed().toList().indexOf(-1);
        // the cursor after "#", one deletion, then two insertions in the same moment
        assertEquals(Arrays.asList(-2, 2, 2), Arrays.asList(i[deletion - 4], i[deletion - 3], i[deletion - 2]));
        // After the deletion, the next interval must be a real positive gap, followed by two zero
        // intervals.
        assertTrue(i[deletion + 1] > 0);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(i[deletion + 2], i[deletion + 3]));
    }

    @Test
    public void resultsShowTheScoreTheGraphAndTheMendedMistake() throws Exception {
        RecordData data = new Record(results().getStringExtra("record")).data;
        After after = (After) start(results());
        TextView title = after.findViewById(R.id.afterTitle);
        // The test runs for 30 seconds, as asserted in the first test. So count/5 words over half
        // a minute gives count*2/5.0. For example, 95 characters gives 38.0, shown as "Typing Test
        // Score: 38.0wpm".
        assertEquals("Typing Test Score: " + data.count * 2 / 5.0 + "wpm", title.getText().toString());
        TextView mistakes = after.findViewById(R.id.TestMistakesView);
        // The mistakes view shows exactly the first count characters of the quote, which is the
        // part that was typed.
        assertEquals(data.text.substring(0, data.count), mistakes.getText().toString());
        assertEquals(1, redFrom(mistakes));
        GraphView graph = after.findViewById(R.id.GraphView);
        // the graph grows, then offers to post the new highscore
        alert("New record of " + data.count * 2 / 5.0 + "wpm! Would you like to post this highscore?");
        assertEquals(mistakes.getWidth(), graph.getWidth());
    }

    @Test
    public void replayFromTheResultsTypesTheTestAgain() throws Exception {
        RecordData data = new Record(results().getStringExtra("record")).data;
        After after = (After) start(results());
        alert("New record");
        after.findViewById(R.id.replayButton).performClick();
        // The replay activity started from the results screen is waited on until it is finishing.
        // Its input view must then hold the same typed span as the original record.
        TypingTest replay = next(after);
        waitFor(replay::isFinishing);
        TextView input = replay.findViewById(R.id.TestInputView);
        assertEquals(data.text.substring(0, data.count), input.getText().toString());
    }
}

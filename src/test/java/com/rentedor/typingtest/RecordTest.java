/*
 * Plain JUnit tests, without Robolectric for most checks, of how a record's key data and a whole
 * record survive encoding, of Utils' base64, and of the answers Record.post gets from the local
 * score server. The decoded text is the typed part, cut at the first error, followed by the rest
 * of the quote.
 */
package com.rentedor.typingtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordTest {

    @Test
    public void decodingReplaysInsertionsBackspacesAndSelectionMoves() {
        // a, b, backspace, c, cursor to 0, d: "dac"; the first error at 2 counts 2
        int[] intervals = { 5, 5, -1, 5, 5, -2, 0, 0, 5, 5 };
        // The keys typed make "dac". A first error at 2 cuts that to "da", and "xyz" follows, so
        // the decoded text is "daxyz" with a count of 2.
        RecordData data = new RecordData(new RecordData(intervals, "abcd", 2, "xyz", null, 0).encode());
        assertEquals("daxyz", data.text);
        assertEquals(2, data.count);
        assertArrayEquals(intervals, data.intervals);

        // An error position of -1 means no error, so all three typed characters count: "dacxyz".
        RecordData noError = new RecordData(new RecordData(intervals, "abcd", -1, "xyz", null, 0).encode());
        assertEquals("dacxyz", noError.text);
        assertEquals(3, noError.count);
    }

    @Test
    public void aRecordComesBackWholeFromItsEncoding() {
        Record record = new Record(new RecordData(new int[] { 3 }, "a", -1, "b", null, 0), 7, "Ann", 120,
                "Pad", "1", true, "http://ann.example", 60, "method=Pad&kp=pad");
        Record back = new Record(record.encode());
        // Only the first count characters of the decoded text are the typed part.
        assertEquals("a", back.data.text.substring(0, back.data.count));
        assertEquals(record.toString(), back.toString());
        assertEquals("Ann Pad 1 http://ann.example method=Pad&kp=pad",
                back.username + " " + back.method + " " + back.version + " " + back.website + " " + back.settings);
    }

    @Test
    public void base64KeepsTailsOfOneTwoAndThreeBytesAndRefusesBadInput() {
        // One, two and three input bytes give two, one and no padding characters.
        assertEquals("YQ==", Utils.encodeBase64("a"));
        assertEquals("YWI=", Utils.encodeBase64("ab"));
        assertEquals("YWJj", Utils.encodeBase64("abc"));
        for (String s : new String[] { "a", "ab", "abc", "abcd" }) {
            assertEquals(s, new String(Utils.decodeBase64(Utils.encodeBase64(s))));
        }
        // Input whose length is not a multiple of four is refused, as are a character outside the
        // base64 alphabet and a non-ASCII one.
        assertThrows(RuntimeException.class, () -> Utils.decodeBase64("YWJ"));
        assertThrows(IllegalArgumentException.class, () -> Utils.decodeBase64("YW!j"));
        assertThrows(RuntimeException.class, () -> Utils.decodeBase64("YW\u00e9j"));
    }

    @Test
    public void postingTakesTheServersAnswer() throws Exception {
        // No reset runs in this class, so the local server is started and HTTPS pointed at it
        // here.
        AppDriver.useServer();
        Account account = new Account();
        account.reg("dee@example.com", "Dee", "");
        Record record = AppDriver.record(200, 60);
        assertEquals("success", record.post(account));
        assertTrue(record.posted);

        Record lower = AppDriver.record(150, 60);
        // A lower score for the same account and length is not stored. The answer carries the
        // existing 200, and the record's score is raised to it.
        assertEquals("existing:200", lower.post(account));
        assertEquals(200, lower.score);

        // A session id the server does not know fails with SessionExpiredException, even with a
        // valid userid.
        assertThrows(SessionExpiredException.class, () -> record.post(new Account("unknown", account.userid)));
        record.duration = 45;
        // A length without a server table is refused with this message.
        assertEquals("Unknown test length 45", assertThrows(Exception.class, () -> record.post(account)).getMessage());
    }
}

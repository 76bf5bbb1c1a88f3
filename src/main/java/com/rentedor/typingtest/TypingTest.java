/*
 * Runs a timed typing test, and when given an encoded record it replays that record keystroke by
 * keystroke. Every edit of the input view arrives through the TextWatcher callbacks. onTextChanged
 * logs each edit into intervals and typed, marks the first mismatch against the reference text in
 * testTextView, tops that text up with quotes and centres the cursor in the scroll view. onStart
 * launches TimerThread, and also ReplayThread in replay mode; both run off the UI thread and post
 * view work back with runOnUiThread. When time runs out, or a replay of someone else's record
 * ends, showGraph packs the record into an Intent for the After activity.
 */
package com.rentedor.typingtest;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TypingTest extends TypingTestActivity implements TextWatcher
{
    /**
     * The reference text is kept at least this many characters ahead of the correctly typed
     * prefix; see fillText.
     */
    private static final int MIN_CHARS = 30;

    public static final int[] DURATIONS = new int[] { 30, 60, 120, 300 };
    
    public static final String VERSION = "1";
    
    public static final String ryan = "Alex";
    public static final String heise = "Sample";

    private long startTime;
    
    private ProgressBar progressBar;
    private TimerThread timerThread;
    private ReplayThread replayThread;
    
    /**
     * Reference text shown in testTextView; the input is compared against it character by
     * character.
     */
    private Editable text;
    private int lastCursor;
    
    /**
     * Decoded from the "record" extra; non-null means replay mode, where ReplayThread drives the
     * input.
     */
    private Record record;

    
    private TestInputView testInputView;
    
    private TextView testTextView;

    private int duration;

    /**
     * Every inserted character in order, including ones later deleted; a replay consumes one per
     * insertion entry.
     */
    private StringBuffer typed;

    /**
     * Time of the last recorded event in now() units (hundredths of a second); each new interval
     * is measured from it.
     */
    private long lastKeyTime;

    private HorizontalScrollView scroll;

    /**
     * Index of the first character that differs from the reference text, or -1 while the input
     * matches.
     */
    private int errorStart;

    private ForegroundColorSpan errorSpan = new ForegroundColorSpan(Color.RED);

    /**
     * Red background over the error region, applied only when replaying someone else's record.
     */
    private BackgroundColorSpan maskSpan = new BackgroundColorSpan(Color.RED);
    
    /**
     * Set by TimerThread when time runs out; onResume closes the activity if it returns after
     * that.
     */
    private boolean finished;
    
    /**
     * Set when a worker thread is interrupted or throws; a later onResume then closes the
     * activity.
     */
    private boolean interrupted;
    
    private String keyboardPackageName;
    private String keyboardServiceName;
    private String keyboardLabel;

    /**
     * Event log in hundredths of a second. A plain value is the delay before inserting the next
     * character of typed; -1 followed by a delay is one deletion; -2, start, end, delay is a
     * selection change. ReplayThread reads this same layout.
     */
    private List<Integer> intervals = new ArrayList<Integer>();

    /**
     * True when the "ownReplay" extra is present; such a replay closes at its end and never shows
     * the red mask.
     */
    private boolean ownReplay;

    /**
     * Text about to be replaced, captured in beforeTextChanged so onTextChanged can compare old
     * and new characters.
     */
    private CharSequence replacedText;

    /**
     * Selection changes queued until the next text change decides which of them to record.
     */
    private List<SelectionEvent> pendingSelections = new ArrayList<SelectionEvent>();

    class SelectionEvent {
        public long time;
        public int start;
        public int end;

        public SelectionEvent(long time, int start, int end) {
            this.time = time;
            this.start = start;
            this.end = end;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("TypingTest.onCreate");
        System.out.println("savedInstanceState = " + savedInstanceState);
        setContentView(R.layout.test);

        testInputView = (TestInputView)findViewById(R.id.TestInputView);
        testInputView.setHorizontallyScrolling(false);

        // A recreated activity is not continued: the keyboard is hidden and finish is requested,
        // though the rest of onCreate still runs.
        if (savedInstanceState != null) {
            // hide the keyboard and finish the activity
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(testInputView.getWindowToken(), 0);
            finish();
        }
        
        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry extras. duration is in seconds, because TimerThread
        // sleeps duration * 1000 ms.
        duration = extras.getInt("duration");
        ownReplay = extras.getString("ownReplay") != null;

        String recordStr = extras.getString("record");
        if (recordStr != null) {
            record = new Record(recordStr);
        }

        scroll = (HorizontalScrollView) findViewById(R.id.ScrollView);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalScrollBarEnabled(false);

            testTextView = (TextView)findViewById(R.id.TestTextView);
            testTextView.setText("", TextView.BufferType.EDITABLE);
            text = (Editable)testTextView.getText();
            fillText();
        
        lastCursor = 0;
        timerThread = null;
        
        typed = new StringBuffer();
        errorStart = -1;

        // Every edit of the input view, including those ReplayThread applies, reaches
        // beforeTextChanged and onTextChanged.
        testInputView.addTextChangedListener(this);
        
        if (record != null) {
            testInputView.setReplayMode();
        }
    }
    
    class Scroller extends Thread {
        @Override
        public void run() {
        }
    }
    
    /**
     * Appends space-separated quotes until the reference text reaches MIN_CHARS past count(); with
     * 12 correct characters it grows to at least 42. In replay mode the first chunk is the
     * record's own text, so the replay is checked against the text originally shown.
     */
    private void fillText() {
        boolean first;
        int n = 0;
        while (text.length() < count() + MIN_CHARS)
        {
            first = (text.length() == 0);
            if (!first) text.append(" ");
            if (first && record != null) {
                text.append(record.data.text);
            }
            else {
                text.append(Database.get(this).getRandomQuote());
            }
            n++;
        }
        // Re-layout is requested only when text was actually added.
        if (n > 0) {
            testTextView.requestLayout();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", text.toString());
        System.out.println("save instance state");
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        System.out.println("TypingTest.onRestart");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        System.out.println("TypingTest.onStart");

        // The active keyboard is taken to be an enabled input method whose service is running; if
        // several match, the last in the list wins.
        Set<ComponentName> runningServices = new HashSet<ComponentName>();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // 1000000 is only the upper bound on how many running services are returned.
        Iterator<ActivityManager.RunningServiceInfo> serv = activityManager.getRunningServices(1000000).iterator();
        while (serv.hasNext()) {
            ActivityManager.RunningServiceInfo rs = serv.next();
            runningServices.add(rs.service);
        }
        
        // find the enabled input method that is currently running
        if (imm != null) {
            Iterator<InputMethodInfo> it = imm.getEnabledInputMethodList().iterator();
            while (it.hasNext()) {
                InputMethodInfo ii = it.next();
                ComponentName key = ii.getComponent();
                if (runningServices.contains(key)) {
                    System.out.println("                         " + ii.getPackageName() + " " + ii.getServiceName());
                    System.out.println("                         " + ii.getServiceInfo().loadLabel(getPackageManager()));
                    keyboardPackageName = ii.getPackageName();
                    keyboardServiceName = ii.getPackageName();
                    keyboardLabel = ii.getServiceInfo().loadLabel(getPackageManager()).toString();                    
                }
            }
        }
        
        progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
        progressBar.setDuration(duration);
        timerThread = new TimerThread();
        timerThread.start();

        startTime = lastKeyTime = now();
        
        if (record != null) {
            replayThread = new ReplayThread();
            replayThread.start();
        }
    }

    /**
     * Hundredths of a second; every recorded interval uses this unit, which is why ReplayThread
     * multiplies by 10. For example, 1234567 ms gives 123456.
     */
    private static long now() {
        return AnimationUtils.currentAnimationTimeMillis() / 10;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("TypingTest.onResume()");
        if (finished || interrupted) {
            finish();
            System.out.println("TypingTest finished - aborting");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("TypingTest.onPause");
        // Interrupting sets interrupted in each thread, so the timer shows no results and a later
        // onResume closes the test.
        if (timerThread != null)
            timerThread.interrupt();
        if (replayThread != null)
            replayThread.interrupt();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        System.out.println("TypingTest.onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("TypingTest.onDestroy");
    }
    
    /**
     * Unboxes each element; a null element throws NullPointerException.
     */
    public static int[] list2array(List<Integer> list) {
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }
    
    /**
     * Throws NumberFormatException on any element that is not an integer.
     */
    public static int[] str2int(String[] a)
    {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++)
        {
            r[i] = Integer.parseInt(a[i]);
        }
        return r;
    }
    
    /**
     * Joins the string forms of the elements with delim between them; an empty list gives an empty
     * string.
     */
    public static String join(String delim, List c)
    {
        String d = "";
        String s = "";
        int len = c.size();
            for (int i = 0; i < len; i++) {
                Object o = c.get(i);
                s += d + o;
                d = delim;
            }
        return s;
    }
    
    /**
     * delim is a regular expression; null or empty input gives an empty array rather than the
     * one-element array String.split would return.
     */
    public static String[] split(String delim, String s) {
        if (s == null || s.length() == 0) return new String[0];
        return s.split(delim);
    }
    
    /**
     * Replays record.data.intervals against the input view. pos mirrors the cursor: a selection
     * moves it to its end, a deletion removes the character before it, and an insertion puts the
     * next character of typed at it. Delays add up on an absolute schedule, so time spent waking
     * and posting does not accumulate as drift.
     */
    class ReplayThread extends Thread {

        public void run()
        {
            try
            {
                int interval;
                int typedCol = 0;
                char typedChar;
                int[] intervals = record.data.intervals;
                String typed = record.data.typed;
                final Editable text = testInputView.getText();
                long time = AnimationUtils.currentAnimationTimeMillis();
                int pos = 0;

                for (int i = 0; i < intervals.length; i++)
                {
                    Runnable doit = null;
                    if (intervals[i] == -2) {
                        // selection: -2, start, end, interval
                        final int _start = intervals[++i];
                        final int _end = intervals[++i];
                        interval = intervals[++i];
                        pos = _end;
                        doit = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                    Selection.setSelection(text, _start, _end);
                                    
                                    // Centres the selection start in the scroll view, just as
                                    // onTextChanged does for live typing.
                                    Layout layout = testInputView.getLayout();
                                    if (layout != null) {
                                        float cursorPos = layout.getSecondaryHorizontal(_start);
                                        int mx = (int)cursorPos - scroll.getWidth() / 2;
                                        scroll.smoothScrollTo(mx, 0);
                                    }
                            }
                        };
                    }                    
                    else if (intervals[i] == -1) {
                        // deletion: -1, interval
                        interval = intervals[++i];
                        // Deletes the character before the cursor, like backspace; pos moves back
                        // first.
                        final int _pos = --pos;                        

                        doit = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                text.delete(_pos, _pos + 1);
                            }
                        };
                    }
                    else {
                        interval = intervals[i];
                        typedChar = typed.charAt(typedCol++);
                        final int _pos = pos++;                        
                                          
                        final CharSequence _cs = String.valueOf(typedChar);
                        
                        doit = new Runnable() {
                            public void run() {
                                text.insert(_pos, _cs);
                            }
                        };
                    }
                    
                    // Entries of 12 and then 30 schedule edits 120 ms and 420 ms after the start.
                    // A late wake-up gives a non-positive sleepTime, and the edit then runs at
                    // once.
                    time += interval * 10;
                    long sleepTime = time - AnimationUtils.currentAnimationTimeMillis();
                    if (sleepTime > 0)
                    {
                        Thread.sleep(sleepTime);
                    }
                    
                    if (doit != null) {
                        // Edits must run on the UI thread; there they pass through the text
                        // watcher like live typing.
                        runOnUiThread(doit);
                    }
                }                
            }
            catch (InterruptedException ex)
            {
                // kill the replay
                interrupted = true;
            }
            catch (Exception ex) {
                // kill the replay if we encounter a problem
                interrupted = true;
                ex.printStackTrace();
            }
            
                // After one's own replay the activity just closes. Otherwise a replay that ran to
                // its end shows the results for the replayed record.
                if (ownReplay) {
                    finish();
                }
                else if (!interrupted) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showGraph();
                        }
                    });
                }
        }
    }
    
    /**
     * Ends the test after duration seconds. It marks the test finished, hides the keyboard and, in
     * a normal test, opens the results. In replay mode the results come from ReplayThread instead.
     * An interrupt from onPause ends the thread without showing results.
     */
    class TimerThread extends Thread {
        public void run() {
            try {
                sleep(duration * 1000);
                finished = true;
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow(testInputView.getWindowToken(), 0); 

                if (record == null)
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showGraph();
                        }
                    });
                }
            } catch (InterruptedException e) {
                interrupted = true;
            }
            catch (Exception ex) {
                interrupted = true;
                ex.printStackTrace();
            }
        }        
    } 
    
    public void onSelectionChanged(int selStart, int selEnd) {
        // Only queues the selection with its time; onTextChanged decides whether it is recorded.
        pendingSelections.add(new SelectionEvent(now(), selStart, selEnd));
    }
    
    public void afterTextChanged(Editable s)
    {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // onTextChanged compares this with the new characters to find how much of the replacement
        // is unchanged.
        replacedText = s.subSequence(start, start + count);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (pendingSelections.size() > 0) {
            // keep only the selections up to the one ending where this change applies
            for (int i = pendingSelections.size() - 1; i >= 0; i--) {
                SelectionEvent e = pendingSelections.get(i);
                // The selection ending where the replaced range ends is the one this edit came
                // from, and any later ones are dropped. If none matches, the whole queue is
                // dropped.
                if (e.end == start + before)
                    break;
                pendingSelections.remove(i);
            }
            Iterator<SelectionEvent> it = pendingSelections.iterator();
            while (it.hasNext()) {
                SelectionEvent e = it.next();
                // Each event lands at least one unit after the previous one, so no recorded delay
                // is zero or negative: with lastKeyTime 500 and an event at 500, dt is 1.
                long time = e.time <= lastKeyTime ? lastKeyTime + 1 : e.time;
                int dt = (int)(time - lastKeyTime);
                intervals.add(-2);
                intervals.add(e.start);
                intervals.add(e.end);
                intervals.add(dt);
                lastKeyTime = time;
            }
            pendingSelections.clear();
        }
        
        long time = now();
        // The same at-least-one-unit rule applies to the edit itself.
        long t = time <= lastKeyTime ? lastKeyTime + 1 : time;
        int interval = (int)(t - lastKeyTime);

        // length of the unchanged prefix of the replaced text
        int unchangedPrefix = 0;
        // For example, replacing "cat" with "cart" keeps "ca" (unchangedPrefix = 2). One deletion is
        // then recorded, for "t", followed by insertion of "rt".
        for (int i = 0; i < before && i < count; i++) {
            if (replacedText.charAt(i) != s.charAt(start + i)) {
                break;
            }
            unchangedPrefix++;
        }
        
        if (unchangedPrefix < before) {
            // Only the first deletion carries the delay; the remaining deletions and the
            // insertions after them get 0, so a multi-character change replays as one instant
            // step.
            for (int i = before - 1; i >= unchangedPrefix; i--) {
                intervals.add(-1);
                intervals.add(interval);
                interval = 0;
            }
        }
        
        boolean contentAdded = false;
        if (count > unchangedPrefix) {
                for (int i = unchangedPrefix; i < count; i++) {
                    intervals.add(interval);
                    typed.append(s.charAt(start + i));
                    interval = 0;
                }
            contentAdded = true;
        }
        
        if (contentAdded) {
            fillText();
        }
        
        // Keeps the cursor centred: a cursor 500 px in, inside a 400 px wide scroll view, scrolls
        // to 300.
        final CharSequence _s = testInputView.getText();
        final Layout layout = testInputView.getLayout();
        if (layout != null) {
            int selStart = Selection.getSelectionStart(_s);
            float cursorPos = layout.getSecondaryHorizontal(selStart);
            int mx = (int)cursorPos - scroll.getWidth() / 2;
            scroll.smoothScrollTo(mx, 0);
        }
        
        // An edit after an existing error cannot clear it, so the scan runs only when there is no
        // error yet or the edit starts at or before it.
        if (errorStart < 0 || start <= errorStart) {
            recalculateErrorSpan((Spannable)s, start);
        }
        
        // lastKeyTime advances only when something was recorded, so a change that alters nothing
        // does not shift the next interval.
        if (unchangedPrefix < before || contentAdded)
            lastKeyTime = t;

        // End of the last change in the input.
        lastCursor = start + count;
    }
    
    /**
     * Finds the first position where input differs from the reference text, scanning from start.
     * It colours from there to the end of the input. The span is SPAN_EXCLUSIVE_INCLUSIVE, so it
     * grows as characters are added at its end. errorStart is -1 when there is no mismatch.
     */
    private void recalculateErrorSpan(Spannable s, int start) {
        s.removeSpan(errorSpan);
        if (record != null && !ownReplay) s.removeSpan(maskSpan);
        for (int i = start; i < text.length() && i < s.length(); i++) {
            if (s.charAt(i) != text.charAt(i)) {
                errorStart = i;
                s.setSpan(errorSpan, i, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                if (record != null && !ownReplay) s.setSpan(maskSpan, i, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                return;
            }
        }
        // no mismatch found
        errorStart = -1;
    }
    
    /**
     * The reference text from the first error, or from the end of the input when there is no
     * error.
     */
    private String remainder() {
        int i = (errorStart >= 0 ? errorStart : testInputView.getText().length());
        return text.toString().substring(i);
    }
        
    /**
     * Number of correctly typed characters: the input length when everything matches, otherwise
     * the index of the first error.
     */
    private int count() {
        return (errorStart == -1
                ? testInputView.getText().length()
                : errorStart);
    }
        
    
    /**
     * A replay reuses the record it was given; a normal test builds one from the logged intervals,
     * typed characters, error position and both texts. The encoded record and keyboard details are
     * passed to the After activity.
     */
    private void showGraph() {
        Intent intent = new Intent(this, After.class);
        Bundle extras = new Bundle();
        extras.putInt("duration", duration);
        Record r;
        if (record != null) {
            r = record;
        }
        // a normal test, so create a new record
        else {
            r = new Record();
            r.data = new RecordData(list2array(intervals),
                    typed.toString(),
                    errorStart,
                    remainder(),
                    text.toString(),
                    count());
        }
        extras.putString("record", r.encode());
        extras.putString("keyboardPackage", keyboardPackageName);
        extras.putString("keyboardLabel", keyboardLabel);
        intent.putExtras(extras);
        startActivity(intent);
    }
}

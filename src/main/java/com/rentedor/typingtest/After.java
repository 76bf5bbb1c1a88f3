/*
 * Shows a finished typing test, or someone's posted highscore, as a title, the typed text with
 * mistakes in red, and a graph, and drives posting that score through managed dialogs and
 * background tasks. onCreate builds the Record from intent extras and fills in score and settings
 * if it has not been posted. Once graphReady runs, it either confirms a pending account and posts
 * pending records first, or checks the score against the stored highscore and offers to post it.
 * Accepting leads to requestPost, which either opens registration or posts with the account.
 * Messages reach dialogs through dialogMessage, and background tasks reach the activity through
 * the static context.
 */
package com.rentedor.typingtest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class After extends TypingTestActivity
implements View.OnClickListener  {
    
    /**
     * Ids for the managed dialogs; onCreateDialog builds each one the first time it is shown and
     * onPrepareDialog refreshes the message-bearing ones.
     */
    private static final int POST_DIALOG = 0;
    private static final int REGISTER_DIALOG = 1;
    private static final int DETECTED_DIALOG = 2;
    private static final int OK_DIALOG = 3;
    private static final int PROGRESS_DIALOG = 4;
    private static final int NOT_ACTIVATED_DIALOG = 5;
    
    /**
     * Set in onCreate so that background task callbacks and UI-thread runnables act on the current
     * activity's dialogs and account.
     */
    static After context;
    
    /**
     * Non-null when the activity is being recreated; graphReady then skips the automatic posting
     * and highscore prompts so they are not repeated.
     */
    private Bundle savedInstanceState;
    private Record record;
    
    private Button replayButton;
    private Button highscoresButton;
    
    private Dialog registerDialog;
    private AlertDialog detectedDialog;
    private ProgressDialog progressDialog;
    private AlertDialog postDialog;
    /**
     * Written by showDialog(int, String) just before showing, and read by onPrepareDialog to set
     * the text of the register, OK and progress dialogs.
     */
    private String dialogMessage;
    /**
     * Static so it is shared across instances; graphReady starts no new work while a task is still
     * pending or running.
     */
    private static AsyncTask<Void, Void, Exception> bgtask;
    /**
     * Test length taken from the intent; cpm divides by it after multiplying the character count
     * by 60.
     */
    private int duration;
    Account account;
    Database db;
    /**
     * Stays false until graphReady runs; onClick ignores the buttons until then.
     */
    private boolean graphReady;
    
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.after);
        //retrieve Database object
        db = Database.get(this);
        
        Bundle b = getIntent().getExtras();
        duration = b.getInt("duration");
        account = db.getAccount();
        record = new Record(b.getString("record"));
        // A record that was already posted keeps the values it arrived with; only a fresh result
        // is stamped with version, score, method, settings and duration.
        if (!record.posted) {
            record.version = TypingTest.VERSION;
            record.score = cpm();
            record.method = b.getString("keyboardLabel");
            // Settings are stored as "method=...&kp=..." with URL-encoded values, which is the
            // format split apart again when a posted record is shown.
            record.settings = "method=" + URLEncoder.encode(b.getString("keyboardLabel")) + "&kp=" + URLEncoder.encode(b.getString("keyboardPackage"));
            record.duration = duration;
        }
        //set up the data to use
        int cursor = record.data.count;
        String text = record.data.text;
        int[] intervals = record.data.intervals;
        
        TextView title = (TextView) findViewById(R.id.afterTitle);
        if (record.posted)
            title.setText(record.username + "'s highscore of " + wpm() + "wpm");
        else
            title.setText("Typing Test Score: " + wpm() + "wpm");
        
        if (record.posted) {
            if (record.website != null && record.website.length() > 0) {
                TextView website = (TextView) findViewById(R.id.websiteDisplay);
                website.setText("Visit " + record.username + "'s website: "  +  record.website);
                Linkify.addLinks(website, Linkify.WEB_URLS);
            }
            if (record.settings != null) {
                TextView keyboardDisplay = (TextView) findViewById(R.id.keyboardDisplay);
                // Each "name=value" pair is checked; a "kp" entry turns the method label into a
                // market link built from the decoded package value, with both parts HTML-escaped
                // before Html.fromHtml.
                for (String setting : record.settings.split("&")) {
                    String[] parts = setting.split("=");
                    if ("kp".equals(parts[0])) {
                        keyboardDisplay.setMovementMethod(LinkMovementMethod.getInstance());
                        keyboardDisplay.setText(Html.fromHtml("This highscore was typed using <a href=\"market://details?id=" + TextUtils.htmlEncode(URLDecoder.decode(parts[1])) + "\">" + TextUtils.htmlEncode(String.valueOf(record.method)) + "</a>"));
                    }
                }
            }
        }
        
        TextView textView = (TextView) findViewById(R.id.TestMistakesView);
        // SPANNABLE buffer type is what allows the text to be cast to Spannable below so error
        // spans can be added.
        textView.setText(text.substring(0, cursor), TextView.BufferType.SPANNABLE);
        
        Spannable st = (Spannable) textView.getText();
        markErrors(st, intervals);
        
        GraphView graphView = ((GraphView) findViewById(R.id.GraphView));
        graphView.setText(this, text, intervals, cursor, textView.getCompoundPaddingLeft());
        
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.StatsScrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        
        replayButton = (Button) findViewById(R.id.replayButton);
        replayButton.setOnClickListener(this);
        highscoresButton = (Button) findViewById(R.id.highscoresButton);
        highscoresButton.setOnClickListener(this);
        
        graphView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow));
        
        // A posted highscore is only viewed, so the replay and highscore buttons are removed from
        // their parents.
        if (record.posted) {
            ViewGroup group = (ViewGroup) replayButton.getParent();
            group.removeView(replayButton);
            group = (ViewGroup) highscoresButton.getParent();
            group.removeView(highscoresButton);
        }
    }
    
    // marks the graph as ready and, for a fresh result, posts pending data or offers to post a new highscore
    public void graphReady() {
        graphReady = true;
        // Automatic work runs only for a fresh, unposted result in a first creation, and only if
        // no earlier task is still active.
        if (savedInstanceState == null && !record.posted && (bgtask == null || bgtask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Final so the anonymous task below can read it.
            final boolean accountPending = db.accountPending();
            // With no stored account there is nothing pending to send, so the immediate highscore
            // check runs instead.
            if (account != null && (accountPending || db.recordsPending())) {
                System.out.println("###  POST PENDING");
                showDialog(PROGRESS_DIALOG, "Logging in...");
                bgtask = new AsyncTask<Void, Void, Exception>() {
                    private boolean pendingPosted;
                    private boolean accountCreated;
                    @Override
                    protected Exception doInBackground(Void... params) {
                        Exception ex = null;
                        try {
                            // If checkReg throws, updateAccount is skipped and accountCreated
                            // stays false, which onPostExecute uses to show the not-activated
                            // dialog.
                            if (accountPending) {
                                account.checkReg();
                                db.updateAccount(account);
                                accountCreated = true;
                                System.out.println("###  Account fully registered");
                                System.out.println("###  account.userid == " + account.userid);
                            }
                            try {
                                // The progress dialog belongs to the UI thread, so its message is
                                // changed through runOnUiThread rather than from this background
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        context.progressDialog.setMessage(context.dialogMessage = "Posting pending highscores...");
                                    }
                                });
                                db.postPendingRecords();
                                pendingPosted = true;
                            } catch (Exception e) {
                                ex = e;
                            }
                        } catch (Exception e) {
                            ex = e;
                        }
                        return ex;
                    }
                    @Override
                    protected void onProgressUpdate(Void... values) {
                    }
                    @Override
                    protected void onPostExecute(Exception ex) {
                        // The stored record for this duration is read on the UI thread after the
                        // pending work.
                        Record existingRecord = Database.get(After.this).getRecord(duration);
                        // A score counts as new only when positive and above the stored one: 300
                        // against a stored 280 offers posting, 280 against 280 does not.
                        boolean newHighscore = cpm() > 0 && (existingRecord == null || cpm() > existingRecord.score);
                        context.dismissDialog(PROGRESS_DIALOG);
                        if (ex != null) {
                            // A failure before the account was confirmed means activation has not
                            // happened, so the user is asked whether to keep waiting or cancel.
                            if (accountPending && !accountCreated) {
                                context.showDialog(NOT_ACTIVATED_DIALOG);
                            } else {
                                context.showError(ex);
                            }
                        } else {
                            if (newHighscore) {
                                System.out.println("showDialog POST_DIALOG");
                                context.showDialog(POST_DIALOG);
                            } else if (pendingPosted) {
                                context.showDialog(OK_DIALOG, "Your pending highscore has been posted.");
                            } else if (accountCreated) {
                                context.showDialog(OK_DIALOG, "Login successful.");
                            }
                        }
                    }
                };
                bgtask.execute();
            } else {
                System.out.println("###  POST IMMEDIATE");
                // check if new highscore
                Record existingRecord = Database.get(this).getRecord(duration);
                boolean newHighscore = cpm() > 0 && (existingRecord == null || cpm() > existingRecord.score);
                if (newHighscore) {
                    showDialog(POST_DIALOG);
                }
            }
        }
    }
    
    /**
     * Runs every time a managed dialog is shown, whereas onCreateDialog runs once per id, so the
     * per-show messages are applied here.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case REGISTER_DIALOG:
            System.out.println("onPrepare registerDialog = "  +  registerDialog);
            TextView error = (TextView) dialog.findViewById(R.id.reg_error);
            // Cleared first so an error from an earlier showing does not remain when no message is
            // given.
            error.setText("");
            if (dialogMessage != null) {
                error.setText(dialogMessage);
            }
            break;
        case OK_DIALOG:
            ((AlertDialog) dialog).setMessage(dialogMessage);
            break;
        case PROGRESS_DIALOG:
            ((ProgressDialog) dialog).setMessage(dialogMessage);
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    /**
     * Builds each dialog once; later showings reuse it and only pass through onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case POST_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("New record of " + wpm() + "wpm! Would you like to post this highscore?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           System.out.println("dismissDialog(0)");
                           After.this.dismissDialog(POST_DIALOG);
                           requestPost();
                       }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            After.this.dismissDialog(POST_DIALOG);
                       }
                   });
            postDialog = builder.create();
            dialog = postDialog;
            break;
        case REGISTER_DIALOG:
            registerDialog = new Dialog(this);
            registerDialog.setContentView(R.layout.reg);
            registerDialog.setTitle("Register");
            Button registerCancelButton = (Button) registerDialog.findViewById(R.id.registerCancelButton);
            registerCancelButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View button) {
                    dismissDialog(REGISTER_DIALOG);
                }
            });
            Button registerButton = (Button) registerDialog.findViewById(R.id.registerButton);
            registerButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View button) {
                    dismissDialog(REGISTER_DIALOG);
                    showDialog(PROGRESS_DIALOG, "Sending registration details...");
                    // The form fields are read on the UI thread before the task starts, and the
                    // name and website go straight into the record to be posted.
                    final String email = ((EditText) registerDialog.findViewById(R.id.reg_email)).getText().toString();
                    record.username = ((EditText) registerDialog.findViewById(R.id.reg_name)).getText().toString();
                    record.website = ((EditText) registerDialog.findViewById(R.id.reg_website)).getText().toString();
                    bgtask = new AsyncTask<Void, Void, Exception>() {
                        @Override
                        protected Exception doInBackground(Void... params) {
                            Exception ex = null;
                            try {
                                // Each registration replaces the activity's account with a new one
                                // filled in by reg.
                                context.account = new Account();
                                context.account.reg(email, record.username, record.website);
                                db.updateAccount(context.account);
                                // A user id of -1 means the server returned no id yet, so posting
                                // waits until the account is activated.
                                if (context.account.userid != -1) {
                                    record.post(context.account);
                                }
                            } catch (Exception e) {
                                ex = e;
                            }
                            return ex;
                        }
                        @Override
                        protected void onProgressUpdate(Void... values) {
                        }
                        @Override
                        protected void onPostExecute(Exception ex) {
                            // The record is saved locally whether or not registration or posting
                            // succeeded.
                            db.updateRecord(record);
                            context.dismissDialog(PROGRESS_DIALOG);
                            if (ex != null) {
                                // A failure reopens the registration form with the error text
                                // shown in its error field.
                                context.showDialog(REGISTER_DIALOG, ex.getMessage());
                            } else {
                                if (context.account.userid == -1) {
                                    context.showDialog(DETECTED_DIALOG);
                                }
                            }
                        }
                    };
                    bgtask.execute();
                }
            });
            System.out.println("new registerDialog = "  +  registerDialog);
            dialog = registerDialog;
            break;
        case DETECTED_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("We detected that you already have an account with typing-scores.example. Please check your email to receive your activation key.")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           After.this.dismissDialog(DETECTED_DIALOG);
                       }
                   });
            detectedDialog = builder.create();
            dialog = detectedDialog;
            break;
        case OK_DIALOG:
            builder = new AlertDialog.Builder(this);
            // Replaced with dialogMessage by onPrepareDialog each time the dialog is shown.
            builder.setMessage("A message")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        After.this.dismissDialog(OK_DIALOG);
                    }
                });
            dialog = builder.create();
            break;
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        case NOT_ACTIVATED_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Your email activation key has not yet been opened. What would you like to do?")
                   .setCancelable(false)
                   .setPositiveButton("Check my email", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   After.this.dismissDialog(NOT_ACTIVATED_DIALOG);
               }
           })
           .setNegativeButton("Cancel registration", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   After.this.dismissDialog(NOT_ACTIVATED_DIALOG);
                   // Cancelling removes the stored account and clears the in-memory one, so the
                   // next post attempt opens registration again.
                   db.deleteAccount();
                   account = null;
               }
           });
            postDialog = builder.create();
            dialog = postDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    private void showError(Exception e) {
        e.printStackTrace();
        showDialog(OK_DIALOG, e.getMessage());
    }
    
    /**
     * Stores the message first so that onPrepareDialog can apply it when showDialog(id) displays
     * the dialog.
     */
    private void showDialog(int id, String message) {
        System.out.println("showDialog(" + id + ", " + message + ")");
        dialogMessage = message;
        showDialog(id);
    }
    
    /**
     * Characters per minute from the typed count and the duration: 125 characters over 60 gives
     * 125, over 30 gives 250; a duration of zero or less returns 0 instead of dividing by zero.
     */
    private int cpm() {
        return duration <= 0 ? 0 : record.data.count * 60 / duration;
    }
    
    /**
     * Uses five characters per word, so 300 cpm gives 60.0 wpm.
     */
    private double wpm() {
        return cpm() / 5.0;
    }
    
    /**
     * No account opens registration, an account with user id -1 shows a not-activated error, and
     * otherwise the record is posted in the background.
     */
    private void requestPost() {
        if (account == null) {
            showDialog(REGISTER_DIALOG);
        } else if (account.userid == -1) {
            System.out.println("### Account not activated. account.userid == " + account.userid);
            showError(new Exception("Account has not been activated yet"));
        } else {
            showDialog(PROGRESS_DIALOG, "Posting highscore...");
            // use account to post
            bgtask = new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... taskParams) {
                    Exception e = null;
                    try {
                        context.record.post(context.account);
                    } catch (Exception ex) {
                        e = ex;
                    }
                    return e;
                }
                @Override
                protected void onProgressUpdate(Void... values) {
                }
                @Override
                protected void onPostExecute(Exception e) {
                    // The record is saved after the attempt on the UI thread, whatever the
                    // outcome.
                    Database.get(context).updateRecord(context.record);
                    context.dismissDialog(PROGRESS_DIALOG);
                    if (e != null) {
                        // An expired session drops the stored account and reopens registration
                        // with an explanation, so the user can sign up again and retry.
                        if (e instanceof SessionExpiredException) {
                            db.deleteAccount();
                            context.account = null;
                            context.showDialog(REGISTER_DIALOG, "Your session has expired. Please supply your registration details again:");
                        } else {
                            context.showError(e);
                        }
                    }
                }
            };
            bgtask.execute();
        }
    }
    
    
    
    /**
     * Walks the keystroke intervals while tracking the cursor position: -2 takes two values as
     * selection start and end, skips one more, and moves the position to the end value; -1 skips
     * one value, steps back one place and colours that character red; any other value moves
     * forward one. For [120, 95, -1, 80, 110] the position goes 1, 2, back to 1 with index 1
     * marked, then 2.
     */
    private void markErrors(Spannable s, int[] intervals) {
        int i = 0, pos = 0;
        for (; i < intervals.length; i++)
            if (intervals[i] == -2) {
                int selStart = intervals[++i];
                int selEnd = intervals[++i];
                i++;
                pos = selEnd;
            } else if (intervals[i] == -1) {
                i++;
                pos--;
                // The spannable holds only the typed prefix, so positions at or past its length
                // get no span.
                if (pos < s.length())
                    s.setSpan(new ForegroundColorSpan(Color.RED), pos, pos+1, 0);
            } else
                pos++;
    }

    /**
     * The replay button restarts the test with the encoded record and an ownReplay flag; the
     * highscores button opens the list for the same duration.
     */
    public void onClick(View button) {
        if (graphReady) {
            if (button == replayButton) {
                Intent intent = new Intent(this, TypingTest.class);
                Bundle b = new Bundle();
                b.putInt("duration", duration);
                b.putString("record", record.encode());
                b.putString("ownReplay", "true");
                intent.putExtras(b);
                startActivity(intent);
            }
            else if (button == highscoresButton){
                Intent intent = new Intent(this, Highscores.class);
                Bundle b = new Bundle();
                b.putInt("duration", duration);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }
}

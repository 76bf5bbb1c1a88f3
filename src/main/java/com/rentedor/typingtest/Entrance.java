/*
 * Start screen where a list of test modes launches TypingTest with the chosen duration, and later
 * entries plus a separate highscores list open a chooser that launches Highscores for a duration.
 * On first run it fills the database on a background thread through Database.load and shows a
 * progress dialog, which a static Handler advances from the messages Database sends. The handler,
 * the in-progress flag and the current activity are static, so a load started by one instance
 * keeps reporting to whichever instance was created last.
 */
package com.rentedor.typingtest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Entrance extends TypingTestActivity {

    private static final int PROGRESS_DIALOG = 0;
    private static final int HIGHSCORES_DIALOG = 1;
    /**
     * Built in the static initializer, so it is bound to the looper of the thread that first
     * initializes this class, and progress is applied there rather than on the loading thread.
     */
    private static Handler progressHandler;
    /**
     * Set when a load starts and cleared only when a progress of 100 is handled, so a recreated
     * activity doesn't start a second load.
     */
    private static boolean inprogress;
    private static Entrance context;
    private ProgressDialog progressDialog;
    private AlertDialog highscoresDialog;
    
    static {
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages are dropped while the current instance has no progress dialog, as with
                // an instance created after a load had already started.
                if (context.progressDialog != null) {
                    Bundle bundle = msg.getData();
                    int progress = bundle.getInt("progress");
                    context.progressDialog.setProgress(progress);
                    if (progress >= 100) {
                        context.dismissDialog(PROGRESS_DIALOG);
                        inprogress = false;
                    }
                }
            }
        };
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so messages handled from now on reach this instance's
        // dialog.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entrance);

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        System.out.println("ANDROID_ID = " + android_id);
        
        ListView modesMenu = (ListView)findViewById(R.id.modesMenu);
        modesMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Rows within TypingTest.DURATIONS map by position to durations, and any later row
                // opens the highscores chooser.
                if (position < TypingTest.DURATIONS.length) {
                    Intent intent = new Intent(Entrance.this, TypingTest.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("duration", TypingTest.DURATIONS[position]);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    showDialog(HIGHSCORES_DIALOG);
                }
            }
        });
        ListView highscoresMenu = (ListView)findViewById(R.id.highscoresMenu);
        if (highscoresMenu != null) {
            highscoresMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    showDialog(HIGHSCORES_DIALOG);
                }
            });
        }
        
        // show database loading dialog
        if (!inprogress && Database.needsLengthyUpdate(this)) {
            inprogress = true;
            new Thread() {
                @Override
                public void run() {
                    Database.load(Entrance.this, progressHandler);
                }
            }.start();
            // showDialog runs onCreateDialog on this thread, so progressDialog exists before the
            // handler processes any queued message after onCreate returns.
            showDialog(PROGRESS_DIALOG);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Loading database...");
            // Not cancelable, so it stays until the handler dismisses it at 100.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        case HIGHSCORES_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a highscore table");
            builder.setItems(R.array.modes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Entrance.this.dismissDialog(HIGHSCORES_DIALOG);
                    Intent intent = new Intent(Entrance.this, Highscores.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("duration", TypingTest.DURATIONS[item]);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            highscoresDialog = builder.create();
            dialog = highscoresDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
}

/*
 * Base activity that adds an options menu with an About entry. Choosing that entry shows a managed
 * dialog, built in onCreateDialog, with a text view whose web address is linkified; its OK button
 * dismisses it through the same id.
 */
package com.rentedor.typingtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

public abstract class TypingTestActivity extends Activity
{

    private static final int ABOUT_DIALOG = 100;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        
        switch (item.getItemId())
        {
        case R.id.options_about:
            // The platform creates the dialog through onCreateDialog with this id.
            showDialog(ABOUT_DIALOG);
            result = true;
            break;
            
        default:
            // Other menu items fall back to the platform's handling.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case ABOUT_DIALOG:
            TextView link = new TextView(this);
            link.setText("This is the Android\u2122 version of the typingsite.example typing test." +
            		"\n\n" +
            		"To edit your account details and to view the privacy policy, please visit:\n" +
            		"http://typingsite.example/");
            link.setTextSize(16);
            Linkify.addLinks(link, Linkify.WEB_URLS);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle("About")
                .setView(link)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialog(ABOUT_DIALOG);
                    }
                });

            dialog = alertDialogBuilder.create();
            break;
            
        default:
            // Any other id gives no dialog.
            dialog = null;
        }

        return dialog;
    }

}

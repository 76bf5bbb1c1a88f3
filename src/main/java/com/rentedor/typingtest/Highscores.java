/*
 * Shows a paged online highscore list for one test duration and lets the user replay a row's
 * recorded typing. The static records list holds loaded rows in rank order, with a trailing null
 * standing for the "loading" row. The static adapter draws that list, and its load method fetches
 * the next page into a copy on a background task, then swaps the copy in on the UI thread.
 * Scrolling to the last row triggers the next page. Tapping a row either replays the data it
 * already holds or first fetches the full record, then starts TypingTest with the encoded record.
 */
package com.rentedor.typingtest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Highscores extends TypingTestActivity implements AdapterView.OnItemClickListener {

	/**
	 * Static handle to the newest instance; the static adapter and the background tasks reach
	 * fields and dialogs through it, so after the activity is recreated they act on the new
	 * instance.
	 */
	private static Highscores context;

	/**
	 * A null entry is the placeholder row; while more pages may exist it is kept last, and
	 * onScroll relies on that.
	 */
	private static List<Record> records;
	private int duration;
	private static final int PROGRESS_DIALOG = 1, ERROR_DIALOG = 0;
	private String progressMessage;
	private String error;
	private boolean inProgress;
	private boolean finished;
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	private boolean loading;
	private boolean loadingErrors;
	private static AsyncTask<Void, Void, Exception> clickTask;
	private static HighscoresAdapter adapter;
	/**
	 * Drawn for null rows: "Loading..." with score 0, so the score column stays blank.
	 */
	private static final Record loadingRecord = new Record(null, 0, "Loading...", 0, "", "", "", 30, "");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be set before the adapter is built below, since its constructor takes the inflater
		// from context.
		context = this;
		System.out.println("("+this+") Highscore.onCreate("+savedInstanceState+")");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);
		
		duration = getIntent().getExtras().getInt("duration");
		// On restore the static list and adapter are reused as they are; otherwise start with just
		// the placeholder and load the first page behind the progress dialog.
		if (savedInstanceState == null || adapter == null) {
			records = new ArrayList<Record>();
			records.add(null); // will be loading...
			adapter = new HighscoresAdapter();
			adapter.load(true);
		}
		
		ListView table = (ListView)findViewById(R.id.highscores);
		table.setAdapter(adapter);
		
		table.setOnItemClickListener(this);
		
		table.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page loads only when no load is running, no load of this instance has
				// failed, the list still ends in the placeholder, and the last item is on screen.
				if (!loading && !loadingErrors) {
					if (records.size() > 0 && records.get(records.size() - 1) == null) {
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							adapter.load(false);
						}
					}
				}
			}
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ERROR_DIALOG:
			// Built once by the framework; onPrepareDialog puts the current error text in before
			// each showing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("An error occurred")
				   .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Highscores.this.dismissDialog(ERROR_DIALOG);
			           }
			   });
			errorDialog = builder.create();
			dialog = errorDialog;
			break;
		case PROGRESS_DIALOG:
			// The message comes from progressMessage in onPrepareDialog, so callers set
			// progressMessage before showDialog.
			progressDialog = new ProgressDialog(this);
			System.out.println("new progressDialog = "+progressDialog);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Highscores.onDestroy");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ERROR_DIALOG:
			errorDialog.setMessage(error);
			break;
		case PROGRESS_DIALOG:
			System.out.println("prepare progressDialog "+progressDialog);
			progressDialog.setMessage(progressMessage);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	public void onItemClick(AdapterView parent, View view, final int position, long id) {
		Record record = records.get(position);
		
		if (record == null) {
			return; // still loading...
		}
		// Page rows carry no keystroke data, so a row without data needs its full record fetched
		// before it can be replayed.
		if (record.data != null) {
			replay(record);
		}
		else {
			context.progressMessage = "Connecting...";
			context.showDialog(PROGRESS_DIALOG);
			// While a fetch is unfinished no second task starts; the running task's onPostExecute
			// dismisses the dialog.
			if (clickTask == null || clickTask.getStatus() == AsyncTask.Status.FINISHED) {
				clickTask = new AsyncTask<Void, Void, Exception>() {
					
					private Record record;
					
					@Override
					protected Exception doInBackground(Void... args) {
						try {
							record = records.get(position);
							record = Network.getHighscore(duration, record.userid, Database.get(context).getAccount());
							// Storing the full record back lets a later tap on this row replay
							// without the network.
							records.set(position, record);
							return null;
						} catch (Exception e) {
							e.printStackTrace();
							return new Exception("Failed to establish connection");
						}
					}
					
					@Override
					protected void onProgressUpdate(Void... progress) {
					}
					
					@Override
					protected void onPostExecute(Exception result) {
						context.dismissDialog(PROGRESS_DIALOG);
						if (result != null) {
							showError(result);
						}
						else {
							context.replay(record);
						}
					}
				};
				clickTask.execute();
			}
		}
	}
	
	private void replay(Record record) {
		// The record travels as its encode() string under "record", with its own duration rather
		// than the list's.
		Intent intent = new Intent(context, TypingTest.class);
		Bundle bundle = new Bundle();
		bundle.putInt("duration", record.duration);
		bundle.putString("record", record.encode());
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	private void showError(Exception e) {
		e.printStackTrace();
		error = e.getMessage();
		showDialog(ERROR_DIALOG);
	}

	public void onResume() {
		super.onResume();
		System.out.println("Highscores.onResume");
	}

	public void onPause() {
		super.onPause();
		System.out.println("Highscores.onPause");
		finished  = true;
		// If the first-page dialog is still up, dismiss it now and clear inProgress so the load's
		// onPostExecute does not dismiss it a second time.
		if (inProgress) {
			dismissDialog(PROGRESS_DIALOG);
			inProgress  = false;
		}
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		System.out.println("Highscores.onSaveInstanceState");
	}
	
	private static class HighscoresAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private boolean stillMore;
		
		public HighscoresAdapter() {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			stillMore = true;
		}
		
		public void load(final boolean showProgressDialog) {
			// Blocks scroll-triggered loads until onPostExecute clears it.
			context.loading = true;
			if (showProgressDialog) {
				context.progressMessage = "Loading highscores...";
				context.showDialog(PROGRESS_DIALOG);
				context.inProgress = true;
			}
			// the rows load into a copy, which replaces the list on the UI thread
			final List<Record> loaded = new ArrayList<Record>(records);
			new AsyncTask<Void, Void, Exception>() {
				protected Exception doInBackground(Void... args) {
					System.out.println("ENTER doInBackground");
					try {
						// The copy ends in the placeholder; Network overwrites it with rows and
						// appends a new one, so the size difference is the row count.
						int first = loaded.size();
						Network.getHighscores(loaded, context.duration, Database.get(context).getAccount(), 20);
						int nnew = loaded.size()-first;
						System.out.println(nnew+" records returned from server.");
						// A full page of 20 suggests the server has more.
						stillMore = nnew == 20;
						System.out.println("EXIT doInBackground");
						return null;
					} catch (Exception e) {
						context.loadingErrors = true;
						e.printStackTrace();
						return new Exception("Failed to establish connection");
					}
				}
				
				protected void onProgressUpdate(Void... progress) {
				}
				
				protected void onPostExecute(Exception result) {
					// On failure records keeps its old contents, placeholder included.
					if (result == null) {
						records.clear();
						records.addAll(loaded);
					}
					HighscoresAdapter.this.notifyDataSetChanged();
					// Dismiss only if this load showed the dialog and onPause has not already
					// closed it.
					if (showProgressDialog && context.inProgress) {
						context.dismissDialog(PROGRESS_DIALOG);
						context.inProgress = false;
					}
					if (result != null && !context.isFinishing()) context.showError(result);
					System.out.println("EXIT doPostExecute");
					context.loading = false;
				}
			}.execute();
			
		}
		
		@Override
		public int getCount() {
			System.out.println("getCount = "+records.size());
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the record; callers index records themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.highscorerow, parent, false);
			}
			TextView rankColumn = (TextView)v.findViewById(R.id.rankColumn);
			TextView nameColumn = (TextView)v.findViewById(R.id.nameColumn);
			TextView scoreColumn = (TextView)v.findViewById(R.id.scoreColumn);
			TextView methodColumn = (TextView)v.findViewById(R.id.methodColumn);
			
			Record record = records.get(position);
			if (record == null) record = loadingRecord;
			rankColumn.setText("#"+(position+1));
			nameColumn.setText(record.username);
			// Score is per minute in characters (toString labels it cpm), divided by 5 characters
			// per word: a score of 300 shows "60.0 wpm".
			double wpm = record.score / 5.0;
			scoreColumn.setText(record.score > 0 ? wpm + " wpm" : "");
			methodColumn.setText(record.method);
			return v;
		}
		
	}

}

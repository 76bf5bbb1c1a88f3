/*
 * Keystroke log of one test plus the text it produced. The encoded form holds intervals, typed
 * characters, lastError and remainder. The decoding constructor replays the log to rebuild text
 * and count.
 */
package com.rentedor.typingtest;

public class RecordData {
	
	public int[] intervals;
	public String typed;
	public int lastError;
	public String remainder;
	public String text;
	public int count;
	
	public RecordData(int[] intervals, String typed, int lastError, String remainder, String text, int count) {
		this.intervals = intervals;
		this.typed = typed;
		this.lastError = lastError;
		this.remainder = remainder;
		this.text = text;
		this.count = count;
	}

	public RecordData(String encoded) {
		String[] s = Utils.split("\n", new String(Utils.decodeBase64(encoded)));
		intervals = Utils.str2int(Utils.split(",", s[0]));
		typed = s[1];
		lastError = Integer.parseInt(s[2]);
		remainder = s[3];
		
		StringBuffer input = new StringBuffer();
		
		int j = 0;

		int time = 0;
		StringBuffer buf = new StringBuffer();
		int cursor = 0;
		// In the stream, -2 is followed by selStart, selEnd and a delay, and moves the cursor to
		// selEnd. -1 is followed by a delay and deletes before the cursor. Any other value is a
		// delay that inserts the next typed character. With intervals [12,-1,5,30] and typed "ab",
		// the input is "b".
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] == -2) { // selection changed
				i++;
				int selStart = intervals[i];
				i++;
				int selEnd = intervals[i];
				i++;
				int interval = intervals[i];
				time += interval;
				cursor = selEnd;
			}
			else if (intervals[i] == -1) { // backspace
				i++;
				time += intervals[i];
				input.deleteCharAt(--cursor);
			}
			else {
				time += intervals[i];
				buf.append(" ("+intervals[i]+":"+time+")"+typed.charAt(j));
				input.insert(cursor++, typed.charAt(j));
				j++;
			}
		}
		// A lastError of -1 keeps the whole input; otherwise only its first lastError characters,
		// followed by remainder.
		count = lastError == -1 ? input.length() : lastError;
		text = input.substring(0, count)+remainder;
	}
	
	public String encode() {
		return Utils.encodeBase64(Utils.join(",", intervals) +"\n"+ typed +"\n"+ lastError +"\n"+ remainder);
	}

}

/*
 * HTTP helpers for the highscore service, built on URLs that Record.DOC_BASE prefixes with
 * ",<duration>/<script>". send writes an optional body and returns the first response line.
 * getHighscore turns one answer into a full record with replay data. getHighscores appends a page
 * of rows to a list that keeps a null placeholder at its end. send and getHighscores rethrow any
 * failure as "Error connecting to server".
 */
package com.rentedor.typingtest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Network {
	
	/**
	 * Returns only the first response line, or null when the body is empty; every exception inside
	 * is replaced by the generic one.
	 */
	public static String send(URL url, String line) throws Exception {
		try {
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			
			if (line != null) {
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(line);
				out.flush();
				out.close();
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				return in.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error connecting to server");
		}
	}

	public static Record getHighscore(int duration, int userid, Account account) throws Exception {
		String docUrl = Record.DOC_BASE+","+duration+"/mrec.cgi?u="+userid;
		if (account != null && account.sessionId != null) docUrl += "&CGISESSID="+account.sessionId;
		URL url = new URL(docUrl);
		String answer = send(url, null);
		// The answer is record fields and settings joined by '^', the fields split by '&': name,
		// score, method, version, an unused field, website, encoded data. A short answer throws an
		// index exception, which is not wrapped.
		String[] answers = answer.split("\\^");
		String[] fields = answers[0].split("&");
		String settings = answers.length > 1 ? answers[1] : "";
		Record record = new Record();
		record.data = new RecordData(fields[6]);
		record.userid = userid;
		record.username = fields[0];
		record.score = Integer.parseInt(fields[1]);
		record.method = fields[2];
		record.version = fields[3];
		record.posted = true;
		record.website = fields[5];
		record.settings = settings;
		record.duration = duration;
		return record;
	}
	
	public static void getHighscores(List<Record> records, int duration, Account account, int count) throws Exception {
		// The placeholder sits at index start-1, so the server offset is the number of real rows:
		// a list of 20 rows plus null requests start=20.
		if (records.size() == 0) records.add(null);
		int start = records.size();
		try {
			int highscores_start = start-1, pos = highscores_start, retry = 0;
			String docUrl = Record.DOC_BASE+","+duration+"/mhighscores.cgi?start="+highscores_start+"&count="+count;
			if (account != null && account.sessionId != null) {
				docUrl += "&CGISESSID="+account.sessionId;
			}
			URL url = new URL(docUrl);
			URLConnection conn;
			// Retries up to 3 times, but only while no row has arrived.
			do {
				conn = url.openConnection();
				conn.setDoOutput(true);
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					String[] fields = line.split("&");
					
					// Padding to 7 turns missing trailing fields into nulls instead of index
					// errors.
					String[] padded = new String[7];
					for (int j = 0; j < fields.length && j < padded.length; j++) {
						padded[j] = fields[j];
					}
			
					Record record = new Record();
					int i = 0;
					record.userid = Integer.parseInt(padded[i++]);
					record.username = padded[i++];
					record.score = Integer.parseInt(padded[i++]);
					record.method = padded[i++];
					record.version = padded[i++];
					record.website = padded[6];
					record.duration = duration;
					// Each row overwrites the placeholder and a new null is appended, keeping the
					// placeholder last.
					records.set(pos++, record);
					records.add(null);
				}
				in.close();
				retry++;
			} while (retry < 3 && pos == highscores_start);
			// Fewer rows than asked means the table has ended, so the placeholder is dropped:
			// count 20 with 7 rows removes it.
			if (pos - highscores_start < count) records.remove(pos);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error connecting to server");
		}
	}

}

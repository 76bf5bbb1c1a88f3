/*
 * One typing result, with its replay data and the metadata the server keeps. It holds the SQLite
 * schema and column names for storing records. encode and the String constructor give a
 * newline-joined, Base64 text form used to pass a record to another activity. post uploads the
 * result and reads the server's reply.
 */
package com.rentedor.typingtest;

import java.net.URL;
import java.net.URLEncoder;

public class Record {
	
	public static final String DOC_BASE = "https://typing-scores.example/mtyping-test";
	
	public static final String TABLE = "record";
	public static final String CREATE = "CREATE TABLE "+TABLE+" ("+
										"data TEXT, userid INTEGER, username TEXT, score INTEGER, method TEXT, "+
										"version TEXT, posted BOOLEAN, website TEXT, "+
										"duration INTEGER, settings TEXT"+
										");";
	public static final String DATA = "data";
	public static final String USERID = "userid";
	public static final String USERNAME = "username";
	public static final String SCORE = "score";
	public static final String METHOD = "method";
	public static final String VERSION = "version";
	public static final String POSTED = "posted";
	public static final String WEBSITE = "website";
	public static final String SETTINGS = "settings";
	public static final String DURATION = "duration";
		
	public RecordData data;
	/**
	 * -1 marks a record whose user is not set.
	 */
	public int userid = -1;
	public String username;
	public int score;
	public String method;
	public String version;
	public boolean posted;
	public String website;
	public int duration;
	public String settings;
	
	public Record() {
	}
	
	public Record(RecordData data, int userid, String username, int score, String method, String version, boolean posted, String website, int duration, String settings) {
		this.data = data;
		this.userid = userid;
		this.username = username;
		this.score = score;
		this.method = method;
		this.version = version;
		this.posted = posted;
		this.website = website;
		this.duration = duration;
		this.settings = settings;
	}
	
	/**
	 * Fields come in the order encode writes them; a string with only nine fields gets empty
	 * settings.
	 */
	public Record(String encoded) {
		String[] s = Utils.split("\n", new String(Utils.decodeBase64(encoded)));
		data = new RecordData(s[0]);
		userid = Integer.parseInt(s[1]);
		username = s[2];
		score = Integer.parseInt(s[3]);
		method = s[4];
		version = s[5];
		posted = Boolean.parseBoolean(s[6]);
		website = s[7];
		duration = Integer.parseInt(s[8]);
		settings = s.length > 9 ? s[9] : "";
	}
	
	public String toString() {
		return "Record "+score+" cpm, "+duration+" seconds, userid="+userid+", posted = "+posted;
	}
	
	public Record(RecordData data, int userid, String username, int score, String method, String version, String website, int duration, String settings) {
		this(data, userid, username, score, method, version, false, website, duration, settings);
	}
	
	public String encode() {
		return Utils.encodeBase64(data.encode() +"\n"+ userid +"\n"+ str(username)+"\n"+ score +"\n"+ str(method) +"\n"+ str(version) +"\n"+ posted +"\n"+ str(website) +"\n"+ duration +"\n"+ settings); 
	}
	
	/**
	 * Null text fields are written as empty, so they decode as "" rather than null.
	 */
	private String str(String str) {
		return str != null ? str : "";
	}
	
	public String post(Account account) throws Exception {
		System.out.println("Posting record");
		String data = this.data.encode();
		String urlParameters = "score="+URLEncoder.encode(""+score)
							  +"&data="+URLEncoder.encode(data)
							  +"&settings="+URLEncoder.encode(settings)
							  +"&CGISESSID="+account.sessionId;
		URL url = new URL(DOC_BASE+","+duration+"/post.cgi");
		String answer = Network.send(url, urlParameters);
		// A null or empty answer counts as success, like "success", and marks the record posted.
		if (answer != null && answer.length() != 0) {
			// "existing:N" reports the score the server keeps, which replaces ours; 9 is the
			// prefix length, so "existing:320" sets 320.
			if (answer.startsWith("existing:")) {
				score = Integer.parseInt(answer.substring(9));
			}
			else if ("nosession".equals(answer)) {
				throw new SessionExpiredException();
			}
			else if (!"success".equals(answer)) {
				throw new Exception(answer);
			}
		}
		posted = true;
		return answer;
	}
	
}

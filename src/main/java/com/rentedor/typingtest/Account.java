/*
 * Holds the user id and session id of a remote scores account, with the table name and SQL used to
 * store them, and registers or confirms that account by posting form data. reg sends email, name
 * and website and keeps the session id and user id it gets back; checkReg later sends that session
 * id to learn the user id. Both turn an answer starting with "error:" into an Exception carrying
 * only the text after that prefix.
 */
package com.rentedor.typingtest;

import java.net.URL;
import java.net.URLEncoder;

public class Account {
    
    public static final String TABLE = "account",
            USERID = "userid",
            SESSIONID = "sessionid";
    public static final String CREATE =
            "CREATE TABLE " + TABLE + " (" +
            USERID + " INTEGER, " +
            SESSIONID + " TEXT" +
            ");";
    
    public int userid;
    public String sessionId;
    
    public Account() {
    }
    
    public Account(String sessionId, int userid) {
        this.sessionId = sessionId;
        this.userid = userid;
    }
    
    public void reg(String email, String username, String website) throws Exception {
        String line = "email=" + URLEncoder.encode(email) + "&name=" + URLEncoder.encode(username) + "&website=" + URLEncoder.encode(website);
        String answer = Network.send(new URL("https://typing-scores.example/mreg.cgi"), line);
        if (answer.startsWith("error:"))
            throw new Exception(answer.substring(6));
        String[] result = answer.split("&");
        sessionId = result[0];
        // An answer such as "abc&42" gives session "abc" and user 42, while "abc" alone leaves the
        // user id at -1, which After reads as an account not yet activated.
        userid = (result.length > 1) ? Integer.parseInt(result[1]) : -1;
    }
    
    public void checkReg() throws Exception {
        String line = "CGISESSID=" + sessionId;
        String answer = Network.send(new URL("https://typing-scores.example/mreg.cgi"), line);
        if (answer.startsWith("error:"))
            throw new Exception(answer.substring(6));
        // A non-numeric answer makes parseInt throw, leaving userid unchanged.
        userid = Integer.parseInt(answer);
    }
}

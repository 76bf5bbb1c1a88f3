/*
 * Thrown by Record.post when the server answers "nosession".
 */
package com.rentedor.typingtest;

public class SessionExpiredException extends Exception {
	
	public SessionExpiredException() {
		super("Your session has expired");
	}

}

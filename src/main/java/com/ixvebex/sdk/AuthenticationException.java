/*
 * Unchecked exception with a fixed message saying that no login was found.
 */
package com.ixvebex.sdk;

public class AuthenticationException extends RuntimeException {
	
	private static final long serialVersionUID = -5660306815383877168L;

	public AuthenticationException() {
		super("Authentication not found. Did you log in?");		
	}
}

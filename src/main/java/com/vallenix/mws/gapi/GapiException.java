/*
 * Exception with a string code, "999" unless a constructor sets one; an int code is stored as its
 * decimal text.
 */
package com.vallenix.mws.gapi;

public class GapiException extends Exception {
	
	private static final long serialVersionUID = 4534665627306069272L;
	private String _code = "999";
	
	/**
	 * Keeps only the wrapped exception's message, not its cause or code.
	 */
	public GapiException(Exception e) {
		super(e.getMessage());
	}
	
	public GapiException(String message) {
		super(message);
	}
	
	public GapiException(String code, String message) {
		super(message);
		_code = code;
	}
	
	public GapiException(int code, String message) {
		super(message);
		_code = new Integer(code).toString();
	}
	
	public String getCode() {
		return _code;
	}
	
	public String toString() {
		return "GapiException[" + getCode() + ", " + getMessage() + "]";
	}

}

/*
 * Checks how the exception types build their messages: the response code, then the numeric code
 * after a slash when it is non-zero, then the message list in brackets with null entries dropped
 * and a null list shown as empty; GapiException must keep or default its code.
 */
package com.vallenix.mws.exceptions;

import static org.junit.Assert.assertEquals;

import com.vallenix.mws.gapi.GapiException;

import java.util.Arrays;

import org.junit.Test;

public class ExceptionsTest {

	@Test
	public void mwsExceptionNormalisesMessagesAndShowsItsCodes() {
		MWSException exception = new MWSException();
		exception.setResponseCode(500);
		exception.setMessages("one");
		assertEquals("(500): [one]", exception.getMessage());

		// Non-String entries survive by their string form (2 prints as 2); only the null is
		// removed.
		exception.setMessages(Arrays.asList("one", null, 2));
		exception.code = 12;
		assertEquals("(500/12): [one, 2]", exception.getMessage());
		assertEquals("MWSException (500/12): [one, 2]", exception.toString());

		exception.setMessages(null);
		// Resetting code to 0 drops the "/12" part.
		exception.code = 0;
		assertEquals("(500): []", exception.getMessage());
	}

	@Test
	public void mwsGapiExceptionNormalisesMessagesAndShowsItsCodes() {
		MWSGapiException exception = new MWSGapiException();
		exception.responseCode = 500;
		exception.setMessages("one");
		// The trailing ", null" is a further value this test never sets.
		assertEquals("(500): [one], null", exception.getMessage());

		exception.setMessages(Arrays.asList(null, "two"));
		exception.code = 12;
		assertEquals("(500/12): [two], null", exception.getMessage());
		assertEquals("MWSGapiException (500/12): [two], null", exception.toString());

		exception.setMessages(null);
		assertEquals("(500/12): [], null", exception.getMessage());
	}

	@Test
	public void gapiExceptionKeepsItsCode() {
		// The message-only constructor defaults the code to "999"; an int code is kept as its
		// decimal string.
		assertEquals("999", new GapiException("failed").getCode());
		assertEquals("404", new GapiException(404, "missing").getCode());
		assertEquals("GapiException[E1, bad]", new GapiException("E1", "bad").toString());
		assertEquals("inner", new GapiException(new IllegalStateException("inner")).getMessage());
	}
}

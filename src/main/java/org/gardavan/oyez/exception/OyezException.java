/*
 * Adds nothing to SengeeException: each constructor passes its message, cause, or exception code
 * with parameters straight to the matching superclass constructor.
 */
package org.gardavan.oyez.exception;

import org.gardavan.sengee.exception.SengeeException;

public class OyezException extends SengeeException {
	public OyezException(String message, Throwable cause) {
		super(message, cause);
	}

	public OyezException(String message) {
		super(message);
	}

	public OyezException(Throwable cause) {
		super(cause);
	}

	public OyezException(String exceptionCode, String[] exceptionParams) {
		super(exceptionCode, exceptionParams);
	}

	public OyezException(String exceptionCode, String[] exceptionParams,
			Throwable cause) {
		super(exceptionCode, exceptionParams, cause);
	}
}

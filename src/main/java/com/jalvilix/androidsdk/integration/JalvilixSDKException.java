package com.jalvilix.androidsdk.integration;

/**
 * This exception is thrown for any non-recoverable Jalvilix SDK errors.
 */
public class JalvilixSDKException extends RuntimeException {

	/** Generated serial UID */
	private static final long serialVersionUID = -8345317688065610442L;

	/**
	 * Constructor for the player exception.
	 * 
	 * @param message the detail message
	 */
	public JalvilixSDKException(String message) {
		super(message);
	}

}

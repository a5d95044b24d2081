/*
 * Checked exception that wraps cryptographic or format failures from TrustedMessage; its
 * constructors are usable only within this package.
 */
package jp.gartavex.net.trustedMessage;

public class TrustedMessageException extends Exception {
	private static final long serialVersionUID = 1L;

	TrustedMessageException(String mes){
		super(mes);
	}

	TrustedMessageException(Exception cause){
		super(cause);
	}

	TrustedMessageException(String mes, Exception cause){
		super(mes, cause);
	}
}

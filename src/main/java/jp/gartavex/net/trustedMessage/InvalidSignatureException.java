/*
 * Checked exception raised when a decrypted payload's signature fails verification.
 */
package jp.gartavex.net.trustedMessage;

public class InvalidSignatureException extends Exception {
	private static final long serialVersionUID = 1L;

	InvalidSignatureException(){
		super();
	}
}

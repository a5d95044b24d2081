/*
 * Checked exception thrown by encodeMessage and declared by decodeMessage and toBytes; it carries
 * a text message, a cause, or both.
 */
package jp.gartavex.net.trustedJsonMessage;

public class TrustedJsonMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public TrustedJsonMessageException (Exception cause) {
        super(cause);
    }

    public TrustedJsonMessageException (String mes, Exception cause) {
        super(mes, cause);
    }

    public TrustedJsonMessageException (String mes) {
        super(mes);
    }
}

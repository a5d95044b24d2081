/*
 * Checked exception with no message; only code in this package can create it.
 */
package jp.gartavex.net.trustedJsonMessage;

public class IdNotMatchedException extends Exception {
    private static final long serialVersionUID = 1L;

    IdNotMatchedException () {
        super();
    }
}

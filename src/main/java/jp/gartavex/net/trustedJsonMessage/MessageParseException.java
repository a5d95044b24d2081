/*
 * Checked exception carrying only a text message; decodeMessage declares it.
 */
package jp.gartavex.net.trustedJsonMessage;

public class MessageParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageParseException (String mes) {
        super(mes);
    }

}

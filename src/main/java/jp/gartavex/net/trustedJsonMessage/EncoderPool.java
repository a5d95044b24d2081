/*
 * Lookup that returns the TrustedMessage to use for a given ID string when decoding messages.
 */
package jp.gartavex.net.trustedJsonMessage;

import jp.gartavex.net.trustedMessage.TrustedMessage;
import jp.gartavex.net.trustedMessage.TrustedMessageException;

/**
 * TrustedMessageの取得を行うインターフェース.<br>
 * 
 */
public interface EncoderPool {
    public TrustedMessage get (String id) throws TrustedMessageException ;
}

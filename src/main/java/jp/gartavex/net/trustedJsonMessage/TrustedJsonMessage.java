/*
 * Public face of a message made of an ID, a version and an attribute map, which can be turned into
 * bytes and parsed back. encodeMessage builds an outgoing message around an optional
 * TrustedMessage, and decodeMessage parses received bytes using two EncoderPool instances. Both
 * return the package's implementation class, so callers work only through the abstract getters and
 * toBytes().
 */
package jp.gartavex.net.trustedJsonMessage;

import java.io.Serializable;
import java.util.Map;

import jp.gartavex.net.trustedMessage.InvalidSignatureException;
import jp.gartavex.net.trustedMessage.TrustedMessage;
import jp.gartavex.net.trustedMessage.TrustedMessageException;

/**
 * 信頼性のあるMapデータを暗号化通信し、管理するインターフェース.<br>
 *
 *
 * encodeMessageを使ったインスタンス作成、decodeMessageを使ったデコードができるように、作成時は実装クラスの名称を秘匿化
 * し、取得用のAPIのみ公開します。
 *
 */
public abstract class TrustedJsonMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 文字コード
     */
    public static final String    ENCODE = "utf-8";
    /**
     * リクエストID 属性名
     */
    public static final String    ATTR_NM_ID = "id";
    /**
     * リクエストバージョン 属性名
     */
    public static final String    ATTR_NM_VERSION = "version";
    /**
     * リクエスト属性 属性名
     */
    public static final String    ATTR_NM_ATTRIBUTE = "attribute";

    /**
     * リクエストデータを元にTrustedJsonMessageを作成します。
     *
     * @param message
     *            バイト配列化したリクエストデータ
     * @param encoderPool
     *            ID毎のTrustedMessageを取得するプール
     * @param defaultEncoder
     *            バージョン毎の既定のTrustedMessageを取得するプール
     * @return リクエストを示す TrustedJsonMessage
     * @throws MessageParseException
     * @throws TrustedJsonMessageException
     * @throws IdNotMatchedException
     * @throws TrustedMessageException
     * @throws InvalidSignatureException
     */
    public static TrustedJsonMessage decodeMessage ( byte[] message,
            EncoderPool encoderPool, EncoderPool defaultEncoder
            ) throws MessageParseException, TrustedJsonMessageException,
                    IdNotMatchedException, TrustedMessageException,
                    InvalidSignatureException {
        // リクエスト解析
        return new TrustedJsonMessageImpl(message, encoderPool, defaultEncoder);
    }

    /**
     * The encrypted flag is simply whether an encoder is given. A null encoder gives a plain,
     * unsigned message; an encoder with signate false gives an encrypted, unsigned one; an encoder
     * with signate true gives an encrypted, signed one. id may be null, as for a first request
     * sent before any ID is issued.
     */
    public static TrustedJsonMessage encodeMessage ( String id,
            Map<String, Object> attribute, TrustedMessage encoder,
            boolean signate, String version ) throws TrustedJsonMessageException {
        // Signing needs an encoder, so signate without one fails here before anything is built.
        if (signate && encoder == null) {
            throw new TrustedJsonMessageException("signated ,but not encoded");
        }
        return new TrustedJsonMessageImpl(id, attribute, encoder != null, signate, encoder, version);
    }

    /**
     * 内容が暗号化されている場合に<code>true</code>
     * @return 内容が暗号化されている場合に<code>true</code>
     */
    public abstract boolean isEncrypted ();
    /**
     * 内容が電子署名されている場合に<code>true</code>
     * @return 内容が電子署名されている場合に<code>true</code>
     */
    public abstract boolean isSignated ();
    /**
     * リクエスト属性を取得します。
     *
     * @return リクエスト属性。
     */
    public abstract Map<String, Object> getAttribute ();

    /**
     * リクエストIDを取得します。
     *
     * @return リクエストID
     */
    public abstract String getId ();

    /**
     * リクエストバージョンを取得します。
     *
     * @return リクエストバージョン
     */
    public abstract String getVersion ();

    /**
     * このJsonMessageの暗号化に使用されたTrustedMessageを取得します。 <code>encrypted=false</code>場合は <code>null</code>が返却されます。
     *
     * @return 暗号化に使用されたTrustedMessage
     */
    public abstract TrustedMessage getEncoder ();

    /**
     * バイト配列に変換します。
     * @throws TrustedMessageException
     * @throws TrustedJsonMessageException
     */
    public abstract byte[] toBytes () throws TrustedMessageException,
            TrustedJsonMessageException;
}

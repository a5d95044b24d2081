/*
 * Encrypts, decrypts, signs and verifies byte arrays with RSA keys held by a TrustedMessage
 * instance, which getInstance creates with no keys. Each instance carries its own key pair plus
 * the other party's public key. Encoding optionally prepends a signature made with the own private
 * key, interleaves random bytes, then encrypts in blocks with the other party's public key.
 * Decoding decrypts with the own private key, strips the random bytes and verifies any signature
 * against the other party's public key. Keys travel as "modulus.exponent" strings of Base64
 * big-integer bytes.
 */
package jp.gartavex.net.trustedMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

/**
 * プライベートキー、パブリックキーによって暗号化されたバイト配列の送受を実現します。<br>
 * ※ Base64への変換は行わないので、送受信時に適宜対応してください。
 */
public abstract class TrustedMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * バイト配列からString、String からバイト配列へ変換する際に用いる予定（Base64化した場合に有効）のエンコーダを規定します。
	 */
	public static final String ENCODE = "utf-8";


	/**
	 * Keys start null and are filled only by the setters or by updatePrivateKey.
	 */
	static class TrustedMessageImpl extends TrustedMessage {
		private static final long serialVersionUID = 1L;
		/**
		 * 暗号化アルゴリズムを指定
		 */
		public static final String KEYTYPE = "RSA";
		/**
		 * 電子署名アルゴリズムを指定
		 */
		public static final String SIGNATURE_ALGO = "SHA512withRSA";
		/**
		 * キー長を指定
		 */
		public static final int KEYLENGTH = 1024;
		/**
		 * 暗号化アルゴリズムを指定
		 */
		public static final String CIPHER_ALGO = "RSA/ECB/PKCS1Padding";

		/**
		 * A 1024-bit key gives 128-byte RSA blocks. PKCS#1 v1.5 padding uses 11 bytes, so at most
		 * 117 plaintext bytes fit per encryption, and each ciphertext block is 128 bytes.
		 */
		private static final int MAX_ENC_LEN = KEYLENGTH / Byte.SIZE - 11;
		/**
		 * Each block handed to decryption is exactly 128 bytes, the key length in bytes.
		 */
		private static final int MAX_DEC_LEN = KEYLENGTH / Byte.SIZE;

		/**
		 * Four bytes, holding the big-endian signature length that addSignature writes first.
		 */
		private static final int SIGN_LEN_BUFSZ = Integer.SIZE / Byte.SIZE;

		/**
		 * Shared generator for the random filler bytes that encode mixes in.
		 */
		private static final SecureRandom RANDOM = new SecureRandom();

		/**
		 * privateKey and publicKey are this side's pair. pairPublicKey is the other side's public
		 * key, used to encrypt outgoing data and to verify incoming signatures.
		 */
		private RSAPrivateKey privateKey;
		private RSAPublicKey publicKey;
		private RSAPublicKey pairPublicKey;

		private TrustedMessageImpl(){
			privateKey = null;
			publicKey = null;
			pairPublicKey = null;
		}

		/**
		 * 電子署名を付与した上で、パブリックキーで暗号化を行います。
		 * @param message 送信したいバイト列
		 * @return 暗号化されたバイト列
		 * @throws TrustedMessageException 署名・暗号化に際しNoSuchAlgorithmException,NoSuchPaddingException,
		 * IllegalBlockSizeException,BadPaddingException,InvalidKeyException,SignatureExceptionいずれかが発生した際にTrustedMessageExceptionが発生します
		 * また、privateKey或いはpairPublicKeyがnullの場合にもTrustedMessageExceptionを発生します
		 */
		@Override
		public byte[] encodeWithSignature(byte[] message) throws TrustedMessageException {
			// Signs first, then encodes, so the length prefix, the signature and the message are
			// all encrypted together. The receiver must call decodeWithSignature, which undoes
			// these steps in reverse order.
			return encode(addSignature(message));
		}

		/**
		 * パブリックキーで暗号化を行います。
		 * @param message 送信したいバイト列
		 * @return 暗号化されたバイト列
		 * @throws TrustedMessageException 暗号化に際しNoSuchAlgorithmException,NoSuchPaddingException,
		 * IllegalBlockSizeException,BadPaddingException,InvalidKeyExceptionいずれかが発生した際にTrustedMessageExceptionが発生します
		 * また、pairPublicKeyがnullの場合にもTrustedMessageExceptionを発生します
		 */
		@Override
		public byte[] encode(byte[] message) throws TrustedMessageException {
			// Each message byte goes to an even index and a random byte to the following odd
			// index, doubling the length. For example, 100 bytes become 200, which _encode splits
			// into 117 + 83 bytes and returns as 256 bytes of ciphertext.
			byte[] m = new byte[message.length * 2];
			final byte[] rnd = new byte[message.length];
			RANDOM.nextBytes(rnd);
			for(int i=0; i<message.length; i++){
				m[i*2] = message[i];
				//乱数バイトを混入
				m[i*2+1] = rnd[i];
			}

			return _encode(m);
		}

		/**
		 * Encrypts consecutive slices of at most MAX_ENC_LEN bytes and concatenates the 128-byte
		 * outputs. An empty input skips the loop and returns null.
		 */
		private byte[] _encode(byte[] message) throws TrustedMessageException {
			if (message==null){
				throw new NullPointerException();
			}
			try {
				byte[] result = null;

				final int len = message.length;

				final Cipher cipher = Cipher.getInstance(CIPHER_ALGO);
				// Encrypting with pairPublicKey means only the holder of the matching private key,
				// the other party, can decode the result.
				cipher.init(Cipher.ENCRYPT_MODE, pairPublicKey);

				byte[] b;
				// The final slice takes only the remaining len - i bytes.
				for(int i=0; i<len; i+=MAX_ENC_LEN) {
					b = cipher.doFinal(message, i, ((i + MAX_ENC_LEN > len)?len-i:MAX_ENC_LEN));
					// The result array is rebuilt for each block after the first, copying all
					// earlier output; the first block is used as is.
					if (result==null){
						result = b;
					} else {
						byte[] nb = new byte[b.length + result.length];
						System.arraycopy(result, 0, nb, 0, result.length);
						System.arraycopy(b, 0, nb, result.length, b.length);

						result = nb;
					}
				}

				return result;
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
				throw new TrustedMessageException(e);
			}
		}

		/**
		 * プライベートキーで復号化を行い、電子署名を検証・削除します。
		 * @param message 復号化したいバイト列
		 * @return 復号されたバイト列
		 * @throws TrustedMessageException 復号化に際しNoSuchPaddingException,NoSuchAlgorithmException,
		 * IllegalBlockSizeException,BadPaddingException,InvalidKeyExceptionいずれかが発生した場合並びに
		 * 復号した結果のバイト配列の長さが２の倍数でない場合にTrustedMessageExceptionが発生します
		 * また、privateKey或いはpairPublicKeyがnullの場合にもTrustedMessageExceptionを発生します
		 * @throws InvalidSignatureException 電子署名の検証に失敗した場合に発生します
		 */
		@Override
		public byte[] decodeWithSignature(byte[] message) throws TrustedMessageException, InvalidSignatureException {
			// Decodes first to expose the signature framing, then verifies it and strips it.
			return removeSignature(decode(message));
		}

		/**
		 * プライベートキーで復号化を行います。
		 * @param message : 復号化したいバイト列
		 * @return 復号されたバイト列
		 * @throws TrustedMessageException : 復号化に際しNoSuchPaddingException,NoSuchAlgorithmException,
		 * IllegalBlockSizeException,BadPaddingException,InvalidKeyExceptionいずれかが発生した場合並びに
		 * 復号した結果のバイト配列の長さが２の倍数でない場合にTrustedMessageExceptionが発生します
		 * また、privateKeyがnullの場合にもTrustedMessageExceptionを発生します
		 */
		@Override
		public byte[] decode(byte[] message) throws TrustedMessageException {
			// _decode yields the interleaved plaintext, and an odd length means it cannot have
			// come from encode. Keeping only the even indices drops the random filler and restores
			// the original bytes.
			byte[] m = _decode(message);

			if (m.length%2 != 0){
				throw new TrustedMessageException("invalid message length");
			}

			byte[] r = new byte[m.length/2];
			for(int i=0; i<r.length; i++){
				r[i] = m[i*2];
			}

			return r;
		}

		/**
		 * Decrypts the input in fixed 128-byte blocks with privateKey, expecting a multiple of 128
		 * bytes as produced by _encode, and concatenates the plaintext slices. An empty input
		 * returns null.
		 */
		private byte[] _decode(byte[] message) throws TrustedMessageException {
			if (message==null){
				throw new NullPointerException();
			}
			try {
				byte[] result = null;

				final int len = message.length;

				final Cipher cipher = Cipher.getInstance(CIPHER_ALGO);
				cipher.init(Cipher.DECRYPT_MODE, privateKey);

				byte[] b;
				for(int i=0; i<len; i+=MAX_DEC_LEN) {
					b = cipher.doFinal(message, i, MAX_DEC_LEN);
					if (result==null){
						result = b;
					} else {
						byte[] nb = new byte[b.length + result.length];
						System.arraycopy(result, 0, nb, 0, result.length);
						System.arraycopy(b, 0, nb, result.length, b.length);

						result = nb;
					}
				}

				return result;
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public String getPublicKey() throws TrustedMessageException {
			try {
				// A key string is the Base64 of BigInteger.toByteArray for the modulus and the
				// exponent, joined by ".". The sign byte that toByteArray may add lets the
				// setters' BigInteger(byte[]) read each value back as positive.
				return new String(Base64.encodeBase64(publicKey.getModulus().toByteArray()), ENCODE) + "." + new String(Base64.encodeBase64(publicKey.getPublicExponent().toByteArray()), ENCODE);
			} catch (UnsupportedEncodingException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public String getPairPublicKey() throws TrustedMessageException {
			try {
				// Uses the same format for the other party's key, matching what that party gets
				// from its own getPublicKey.
				return new String(Base64.encodeBase64(pairPublicKey.getModulus().toByteArray()), ENCODE) + "." + new String(Base64.encodeBase64(pairPublicKey.getPublicExponent().toByteArray()), ENCODE);
			} catch (UnsupportedEncodingException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public String getPrivateKey() throws TrustedMessageException {
			try {
				// The private form pairs the modulus with the private exponent only, which is what
				// setPrivateKey accepts.
				return new String(Base64.encodeBase64(privateKey.getModulus().toByteArray()), ENCODE) + "." + new String(Base64.encodeBase64(privateKey.getPrivateExponent().toByteArray()), ENCODE);
			} catch (UnsupportedEncodingException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public void setPrivateKey(final String key) throws TrustedMessageException {
			// The string must split into exactly two parts around ".". Base64 output contains no
			// dot, so the separator cannot be confused with the data.
			final String[] g = key.split("\\.");
			if (g.length != 2){
				throw new TrustedMessageException("invalid key");
			}

			final byte[] modulus;
			final byte[] exponent;
			try {
				modulus = Base64.decodeBase64(g[0].getBytes(ENCODE));
				exponent = Base64.decodeBase64(g[1].getBytes());
			} catch (UnsupportedEncodingException uee){
				throw new TrustedMessageException(uee);
			}

			try {
				final KeyFactory keyFactory = KeyFactory.getInstance(KEYTYPE);
				// The two values rebuild the key through an RSAPrivateKeySpec, so the result
				// carries only the modulus and the private exponent.
				privateKey = (RSAPrivateKey) keyFactory.generatePrivate(new RSAPrivateKeySpec(new BigInteger(modulus), new BigInteger(exponent)));
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public void setPublicKey(final String key) throws TrustedMessageException {
			// Uses the same parsing as setPrivateKey to produce this side's own public key.
			final String[] g = key.split("\\.");
			if (g.length != 2){
				throw new TrustedMessageException("invalid key");
			}

			final byte[] modulus;
			final byte[] exponent;
			try {
				modulus = Base64.decodeBase64(g[0].getBytes(ENCODE));
				exponent = Base64.decodeBase64(g[1].getBytes());
			} catch (UnsupportedEncodingException uee){
				throw new TrustedMessageException(uee);
			}

			try {
				final KeyFactory keyFactory = KeyFactory.getInstance(KEYTYPE);
				publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent)));
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public void setPairPublicKey(final String key) throws TrustedMessageException {
			// Stores the other party's public key, the one that encode encrypts to and
			// removeSignature verifies against.
			final String[] g = key.split("\\.");
			if (g.length != 2){
				throw new TrustedMessageException("invalid key");
			}

			final byte[] modulus;
			final byte[] exponent;
			try {
				modulus = Base64.decodeBase64(g[0].getBytes(ENCODE));
				exponent = Base64.decodeBase64(g[1].getBytes());
			} catch (UnsupportedEncodingException uee){
				throw new TrustedMessageException(uee);
			}

			try {
				final KeyFactory keyFactory = KeyFactory.getInstance(KEYTYPE);
				pairPublicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent)));
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new TrustedMessageException(e);
			}
		}

		/**
		 * Generates a new 1024-bit pair and replaces privateKey and publicKey together, leaving
		 * pairPublicKey unchanged. The new public key must reach the other party before it can
		 * encrypt to this side or verify this side's signatures.
		 */
		@Override
		public void updatePrivateKey() throws TrustedMessageException {
			try {
				final KeyPairGenerator kg = KeyPairGenerator.getInstance(KEYTYPE);
				kg.initialize(KEYLENGTH);
				final KeyPair pair = kg.genKeyPair();
				privateKey = (RSAPrivateKey)pair.getPrivate();
				publicKey = (RSAPublicKey)pair.getPublic();
			} catch (NoSuchAlgorithmException e) {
				throw new TrustedMessageException(e);
			}
		}

		/**
		 * Output layout is [4-byte big-endian signature length][signature][message]. With a
		 * 1024-bit key the SHA512withRSA signature is 128 bytes, so a 10-byte message becomes 142
		 * bytes.
		 */
		@Override
		public byte[] addSignature(byte[] message) throws TrustedMessageException {
			try {
				Signature signature = Signature.getInstance(SIGNATURE_ALGO);

				signature.initSign(privateKey);
				signature.update(message);

				final byte[] sign = signature.sign();
				final int len = sign.length;

				final byte[] result = new byte[len + SIGN_LEN_BUFSZ + message.length];

				final ByteBuffer bb = ByteBuffer.allocate(SIGN_LEN_BUFSZ);
				// ByteBuffer defaults to big-endian, so a length of 128 is stored as 00 00 00 80,
				// the order that removeSignature's getInt expects.
				bb.putInt(len);

				int i;
				for (i = 0; i < SIGN_LEN_BUFSZ; i++){
					result[i] = bb.get(i);
				}
				for (int j = 0; j < sign.length; j++, i++){
					result[i] = sign[j];
				}
				for (int j = 0; j < message.length; j++, i++){
					result[i] = message[j];
				}

				return result;
			} catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException e) {
				throw new TrustedMessageException(e);
			}
		}

		@Override
		public byte[] removeSignature(byte[] message) throws TrustedMessageException, InvalidSignatureException {
			try {
				// The first four bytes give the signature length, which splits the rest into
				// signature and message, so the stored length must fit within the remaining bytes.
				final ByteBuffer bb = ByteBuffer.wrap(message, 0, SIGN_LEN_BUFSZ);
				final int len = bb.getInt();

				final byte[] sign = new byte[len];
				final byte[] result = new byte[message.length - SIGN_LEN_BUFSZ - len];

				int i;
				int j;
				// j carries on from the end of the signature into the message bytes, so the two
				// copies walk through message once, in order.
				for (i = 0, j = SIGN_LEN_BUFSZ; i < sign.length; i++, j++){
					sign[i] = message[j];
				}
				for (i = 0; i < result.length; i++, j++){
					result[i] = message[j];
				}

				final Signature signature = Signature.getInstance(SIGNATURE_ALGO);
				// Verification uses pairPublicKey, so only data signed with the other party's
				// private key passes. A mismatch raises InvalidSignatureException instead of
				// returning data.
				signature.initVerify(pairPublicKey);
				signature.update(result);

				if (!signature.verify(sign)){
					throw new InvalidSignatureException();
				}

				return result;
			} catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException e) {
				throw new TrustedMessageException(e);
			}
		}
	}


	/**
	 * プライベートキーとパブリックキーの組を生成します。<br>
	 * ※ API仕様により、パブリックキーのペアキーは生成できません。
	 * @throws TrustedMessageException キー生成に際しNoSuchAlgorithmExceptionが発生した場合を発生させます
	 */
	public abstract void updatePrivateKey() throws TrustedMessageException;

	/**
	 * ペアキーのパブリックキーで暗号化を行います。
	 * @param message 送信したいバイト列
	 * @return 暗号化されたバイト列
	 * @throws TrustedMessageException 暗号化に際しNoSuchAlgorithmException,NoSuchPaddingException,
	 * IllegalBlockSizeException,BadPaddingException,InvalidKeyExceptionいずれかが発生した際にTrustedMessageExceptionが発生します
	 * また、pairPublicKeyがnullの場合にもTrustedMessageExceptionを発生します
	 */
	public abstract byte[] encode(byte[] message) throws TrustedMessageException;

	/**
	 * パブリックキーで暗号化された文字列を復号します。<br>
	 * @param message 復号したいバイト列
	 * @return 復号されたバイト列
	 * @throws TrustedMessageException 復号化に際しNoSuchPaddingException,NoSuchAlgorithmException,
	 * IllegalBlockSizeException,BadPaddingException,InvalidKeyExceptionいずれかが発生した場合並びに
	 * 復号した結果のバイト配列の長さが２の倍数でない場合にTrustedMessageExceptionが発生します
	 * また、privateKeyがnullの場合にもTrustedMessageExceptionを発生します
	 */
	public abstract byte[] decode(byte[] message) throws TrustedMessageException;

	/**
	 * 電子署名を付与した上で、ペアキーのパブリックキーで暗号化を行います。
	 * @param message 送信したいバイト列
	 * @return 暗号化されたバイト列
	 * @throws TrustedMessageException 署名・暗号化に失敗した場合に発生します
	 */
	public abstract byte[] encodeWithSignature(byte[] message) throws TrustedMessageException;

	/**
	 * プライベートキーで復号化を行い、電子署名を検証・削除します。
	 * @param message 復号化したいバイト列
	 * @return 復号されたバイト列
	 * @throws TrustedMessageException 復号化に失敗した場合に発生します
	 * @throws InvalidSignatureException 電子署名の検証に失敗した場合に発生します
	 */
	public abstract byte[] decodeWithSignature(byte[] message) throws TrustedMessageException, InvalidSignatureException;

	/**
	 * 自身のプライベートキーをStringで取得します。
	 * @return "プライベートキー"（String型）
	 * @throws TrustedMessageException Base64エンコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract String getPrivateKey() throws TrustedMessageException;

	/**
	 * 自身のパブリックキーをStringで取得します。
	 * @return "パブリックキー"（String型）
	 * @throws TrustedMessageException Base64エンコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract String getPublicKey() throws TrustedMessageException;

	/**
	 * ペアキーのパブリックキーをStringで取得します。
	 * @return "ペアキーのパブリックキー"（String型）
	 * @throws TrustedMessageException Base64エンコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract String getPairPublicKey() throws TrustedMessageException;

	/**
	 * 自身のプライベートキーをセットします。
	 * @param privateKeyBase64: プライベートキー（String型）
	 * @throws TrustedMessageException Base64デコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract void setPrivateKey(String privateKeyBase64) throws TrustedMessageException;

	/**
	 * 自身のパブリックキーをセットします。
	 * @param publicKeyBase64: パブリックキー（String型）
	 * @throws TrustedMessageException Base64デコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract void setPublicKey(String publicKeyBase64) throws TrustedMessageException;

	/**
	 * ペアキーのパブリックキーをセットします。
	 * @param pairPublicKeyBase64: パブリックキー（String型）
	 * @throws TrustedMessageException Base64デコード時にUnsupportedEncodingExceptionが発生した場合を発生させます
	 */
	public abstract void setPairPublicKey(String pairPublicKeyBase64) throws TrustedMessageException;

	/**
	 * 指定されたバイト配列に電子署名を付与します。
	 * @param message 送信したいバイト列
	 * @return 電子署名を付与したバイト列
	 * @throws TrustedMessageException 署名作成時にSignatureException,InvalidKeyException,
	 * NoSuchAlgorithmExceptionいずれかが発生した場合にTrustedMessageExceptionが発生します
	 * また、privateKeyがnullの場合にもTrustedMessageExceptionを発生します
	 */
	public abstract byte[] addSignature(final byte[] message) throws TrustedMessageException;

	/**
	 * 指定されたバイト配列から電子署名を検証・削除します。
	 * @param message 電子署名が付与されたバイト列
	 * @return 電子署名を削除したバイト列
	 * @throws TrustedMessageException 署名検証時にSignatureException,InvalidKeyException,
	 * NoSuchAlgorithmExceptionいずれかが発生した場合にTrustedMessageExceptionが発生します
	 * また、pairPublicKeyがnullの場合にもTrustedMessageExceptionを発生します
	 * @throws InvalidSignatureException 電子署名の検証に失敗した場合に発生します
	 */
	public abstract byte[] removeSignature(final byte[] message) throws TrustedMessageException,InvalidSignatureException ;

	/**
	 * サブクラスインスタンスを取得します。
	 * @return TrustedMessageのサブクラスのインスタンス
	 */
	public static TrustedMessage getInstance(){
		// Each call returns a new, independent instance with no keys set.
		return new TrustedMessageImpl();
	}
}

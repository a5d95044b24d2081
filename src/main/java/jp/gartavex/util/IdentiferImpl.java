/*
 * Generates identifier strings from the current time, a counter, a fixed 8-byte signature and a
 * 31-bit linear congruential value seeded with the creation time. Each get() advances the counter
 * and the generator under the lock, packs the four values into two 16-byte blocks, SHA-512 hashes
 * each block and Base64-encodes both digests interleaved byte by byte.
 */
package jp.gartavex.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

class IdentiferImpl extends Identifer{
	private static final long serialVersionUID = 1L;
	
	public static final String MDTYPE = "SHA-512";
	
	private static final int BIT_PER_BYTE = 8;
	private static final int LONG_BYTE_LEN = Long.SIZE / BIT_PER_BYTE;

	private final byte[] signature;
	private final Object lock;
	private long lgc;
	private long count = Long.MIN_VALUE; 

	/**
	 * The signature must encode, in the platform default charset, to exactly 8 bytes.
	 */
	public IdentiferImpl(String signature){
		if (signature == null){
			throw new NullPointerException();
		}
		byte[] bytes = signature.getBytes();
		if (0 == bytes.length){
			throw new IllegalArgumentException("signature is empty");
		}
		if (bytes.length > LONG_BYTE_LEN){
			throw new IllegalArgumentException("too long signature");
		}
		if (bytes.length < LONG_BYTE_LEN){
			throw new IllegalArgumentException("too short signature");
		}
		this.signature = bytes;
		// an empty array rather than a plain Object, so the lock serializes with the instance
		this.lock = new Object[0];
		this.lgc = System.currentTimeMillis();
	}

	@Override
	public String get() throws UnsupportedEncodingException, NoSuchAlgorithmException{
		final long timestamp = System.currentTimeMillis();
		long count;
		long lgc;
		synchronized(this.lock){
			// The value used is the one before the increment; Long.MAX_VALUE wraps to
			// Long.MIN_VALUE.
			count = this.count;
			if (this.count == Long.MAX_VALUE){
				this.count = Long.MIN_VALUE;
			}else{
				this.count++;
			}
			// linear congruential step, kept to 31 bits
			this.lgc = this.lgc * 1103515245L + 12345L;
			lgc = this.lgc & Integer.MAX_VALUE ;
		}
		byte[][] b = new byte[2][LONG_BYTE_LEN * 2];
		byte[] d = null;
		MessageDigest md = MessageDigest.getInstance(MDTYPE);
		// interleave timestamp/counter and signature/random bytes across two blocks
		for(int i = 0; i < LONG_BYTE_LEN; i++){
			// The byte taken is i/2 for even i and i/2+4 for odd i: i=1 puts timestamp byte 4 in
			// b[1][1] and count byte 4 in b[0][1].
			b[(i % 2 + 0) % 2][i] = (byte)((timestamp >> (i / 2 + i % 2 * BIT_PER_BYTE / 2) * BIT_PER_BYTE) & 0xFF);
			b[(i % 2 + 1) % 2][i] = (byte)((count >> (i / 2 + i % 2 * BIT_PER_BYTE / 2) * BIT_PER_BYTE) & 0xFF);
			b[(i % 2 + 0) % 2][i + LONG_BYTE_LEN] = this.signature[i];
			b[(i % 2 + 1) % 2][i + LONG_BYTE_LEN] = (byte)((lgc >> (i * BIT_PER_BYTE)) & 0xFF);
		}
		for(int i = 0; i < 2; i++){
			md.update(b[i]);
			byte[] digest = md.digest();
			md.reset();
			if (d == null){
				d = new byte[digest.length * 2];
			}
			// Block 0's digest fills the even slots and block 1's the odd ones; the 128 bytes
			// encode to 172 Base64 characters.
			for(int j = 0;j < digest.length;j++){
				d[j * 2 + i] = digest[j];
			}
		}
		return new String(Base64.encodeBase64(d), "utf-8");
	}
}

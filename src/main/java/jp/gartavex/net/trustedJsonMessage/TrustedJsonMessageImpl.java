/*
 * Parses and builds a JSON envelope whose "attribute" entry is either a plain JSON object or a
 * string holding one tag character followed by Base64 of bytes run through a TrustedMessage
 * encoder. The byte-array constructor picks that encoder from encoderPool by the id entry, or from
 * defaultEncoder by version when there is no id. It then decodes, and verifies when the tag asks
 * for it, and keeps the resulting map. toBytes reverses the path, re-encoding only when the
 * message is marked encrypted and has an encoder.
 */
package jp.gartavex.net.trustedJsonMessage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.gartavex.net.trustedMessage.InvalidSignatureException;
import jp.gartavex.net.trustedMessage.TrustedMessage;
import jp.gartavex.net.trustedMessage.TrustedMessageException;

import org.apache.commons.codec.binary.Base64;

class TrustedJsonMessageImpl extends TrustedJsonMessage {
	private static final long serialVersionUID = 1L;
	/**
	 * Sets the tag character range. toBytes computes (millis % 93 + 32) and clears bit 0, so the
	 * tag is an even printable ASCII code from 32 to 124; bit 0 is set again to mark a signature.
	 */
	private static final byte ADD_CAHR_FIRST = 0x20;
	private static final byte ADD_CAHR_WIDTH = 93;
	/**
	 * These fields mirror the JSON entries. encoder stays null for a plain-object attribute, and
	 * encrypted is true only when the attribute arrived as, or will leave as, an encoded string.
	 */
	private final String id;
	private final Map<String, Object> attribute;
	private final boolean encrypted;
	private final boolean signated;
	private final TrustedMessage encoder;
	private final String version;

	@SuppressWarnings("unchecked")
	private Map<String, Object> conv(Object o){
		return (Map<String, Object>)o;
	}

	/**
	 * Wraps the given map in an unmodifiable view, so writes through getAttribute are rejected
	 * while later changes to the caller's map still show through.
	 */
	TrustedJsonMessageImpl(final String id, final Map<String, Object> attribute, final boolean encrypted, final boolean signated, final TrustedMessage encoder, final String version){
		this.id = id;
		this.attribute = Collections.unmodifiableMap(attribute);
		this.encrypted = encrypted;
		this.signated = signated;
		this.encoder = encoder;
		this.version = version;
	}

	public TrustedJsonMessageImpl(final byte[] message, final EncoderPool encoderPool, final EncoderPool defaultEncoder) throws MessageParseException, TrustedJsonMessageException, IdNotMatchedException, TrustedMessageException, InvalidSignatureException {
		final ObjectMapper mapper = new ObjectMapper();
		final Map<String, Object> map;
		try {
			map = mapper.readValue(message, new TypeReference<Map<String, Object>>(){});
		} catch (IOException e) {
			throw new TrustedJsonMessageException(e);
		}

		final String id;
		// A missing or non-string id is treated as absent, and so is the JSON null that toBytes
		// writes for a null id.
		Object o = map.get(ATTR_NM_ID);
		if (o!=null && o instanceof String){
			id = (String)o;
		} else {
			id = null;
		}

		final String version;
		o = map.get(ATTR_NM_VERSION);
		if (o!=null && o instanceof String){
			version = (String)o;
		} else {
			version = null;
		}

		final boolean signated;
		final Map<String, Object> attribute;
		final boolean encrypted;
		TrustedMessage encoder = null;
		o =  map.get(ATTR_NM_ATTRIBUTE);
		if (o!=null && o instanceof String){
			String at = (String)o;
			// At least two characters are needed: the tag plus some Base64 data.
			if (at.length() < 2){
				throw new MessageParseException("too short attribute \"attribute\"");
			}

			// Only bit 0 of the tag says whether a signature is inside: tag 37 means signed and
			// tag 36 means unsigned.
			byte b = at.getBytes()[0];
			if ((b&0x01) == 0x01){
				signated = true;
			} else {
				signated = false;
			}

			at = at.substring(1);	//先頭の識別子1バイトを削る

			// An id takes precedence. With an id, the encoder must come from encoderPool, and a
			// miss raises IdNotMatchedException. Only without an id does version select from
			// defaultEncoder, and having neither is a parse error.
			if (id==null){
				if (version==null){
					throw new MessageParseException("no attribute \"version\"");
				}
				encoder = defaultEncoder.get(version);
				if (encoder==null){
					throw new TrustedJsonMessageException("invalid version \"" + version + "\"");
				}
			} else {
				encoder = encoderPool.get(id);
				if (encoder==null){
					throw new IdNotMatchedException();
				}
			}

			byte[] r;
			try {
				r = Base64.decodeBase64(at.getBytes(TrustedMessage.ENCODE));
			} catch (UnsupportedEncodingException e) {
				throw new TrustedJsonMessageException(e);
			}

			// The tag decides the decode path. A signed payload that fails verification raises
			// InvalidSignatureException from the encoder.
			if (signated){
				r = encoder.decodeWithSignature(r);
			} else {
				r = encoder.decode(r);
			}

			try {
				attribute= mapper.readValue(r, new TypeReference<Map<String, Object>>(){});
			} catch (IOException e) {
				throw new TrustedJsonMessageException(e);
			}
			encrypted = true;
		} else if (o!=null && o instanceof Map){
			signated = false;
			encrypted = false;
			attribute = conv(o);
		} else {
			throw new MessageParseException("no attribute \"attribute\"");
		}

		this.id = id;
		this.attribute = attribute;
		this.encrypted = encrypted;
		this.signated = signated;
		this.encoder = encoder;
		this.version = version;
	}

	@Override
	public byte[] toBytes() throws TrustedMessageException, TrustedJsonMessageException {
		final ObjectMapper mapper = new ObjectMapper();
		final Map<String, Object> map = new HashMap<String, Object>();

		// Bit 0 is cleared here and set again only for a signed payload, matching the parse side.
		// For example, millis % 93 = 5 gives 37, which is masked to 36, or becomes 37 when signed.
		byte t = (byte) ((System.currentTimeMillis() % ADD_CAHR_WIDTH + ADD_CAHR_FIRST) & 0xFE);

		// id and version are written even when null, becoming JSON null, which the parsing
		// constructor reads back as absent.
		map.put(ATTR_NM_ID, id);
		map.put(ATTR_NM_VERSION, version);

		// Without an encoder, an encrypted message is written with its attribute as a plain
		// object.
		if (encrypted && encoder!=null){
			final byte[] mes;
			try {
				mes = mapper.writeValueAsBytes(attribute);
			} catch (JsonProcessingException e) {
				throw new TrustedJsonMessageException(e);
			}

			final byte[] res;
			if (signated){
				res = encoder.encodeWithSignature(mes);
				t |= 1;
			} else {
				res = encoder.encode(mes);
			}

			try {
				// The tag is a single ASCII byte, so it becomes exactly one character in front of
				// the Base64 text, which is what substring(1) removes when parsing.
				map.put(ATTR_NM_ATTRIBUTE, new String(new byte[]{t}, TrustedMessage.ENCODE) + new String(Base64.encodeBase64(res), TrustedMessage.ENCODE));
			} catch (UnsupportedEncodingException e) {
				throw new TrustedJsonMessageException(e);
			}
		} else {
			map.put(ATTR_NM_ATTRIBUTE, attribute);
		}

		try {
			return mapper.writeValueAsBytes(map);
		} catch (JsonProcessingException e) {
			throw new TrustedJsonMessageException(e);
		}
	}

	@Override
	public String toString() {
		try{
			return new String(toBytes(), TrustedMessage.ENCODE);
		} catch (UnsupportedEncodingException | TrustedMessageException | TrustedJsonMessageException e){
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Map<String, Object> getAttribute() {
		return attribute;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public boolean isSignated() {
		return signated;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public TrustedMessage getEncoder() {
		return encoder;
	}

}

/*
 * Abstract, serializable source of identifier strings; getInstance wraps the signature in an
 * IdentiferImpl, whose get() builds each identifier.
 */
package jp.gartavex.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public abstract class Identifer implements Serializable{
	private static final long serialVersionUID = 1L;

	public static Identifer getInstance(String signature){
		return new IdentiferImpl(signature);
	}

	public abstract String get() throws UnsupportedEncodingException, NoSuchAlgorithmException;

}

/*
 * Makes a PKCE pair. generate() draws 32 random bytes, encodes them as URL-safe Base64 without
 * padding to get the verifier, and derives the challenge from it with challengeOf().
 */
package t3.common.auth.pkce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * A PKCE code verifier and its S256 challenge (RFC 7636).
 */
public final class PkceChallenge {

	private final String codeVerifier;
	private final String codeChallenge;

	private PkceChallenge(String codeVerifier, String codeChallenge) {
		this.codeVerifier = codeVerifier;
		this.codeChallenge = codeChallenge;
	}

	/** A fresh verifier of 32 random bytes (43 characters) and its challenge. */
	public static PkceChallenge generate() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		// 32 bytes are 256 bits, and 256 bits in 6-bit Base64 characters round up to 43
		// characters, with no '=' padding.
		String verifier = Base64.encodeBase64URLSafeString(bytes);
		return new PkceChallenge(verifier, challengeOf(verifier));
	}

	/** BASE64URL(SHA-256(ASCII(verifier))), without padding. */
	public static String challengeOf(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.encodeBase64URLSafeString(digest);
		} catch (NoSuchAlgorithmException e) {
			// Every Java SE platform must support SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}
}

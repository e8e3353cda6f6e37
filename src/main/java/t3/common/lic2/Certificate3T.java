package t3.common.lic2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * A signed licence certificate: a usage token, a licence key or a link of the certificate chain
 * that vouches for them. Its encoded form is a BSON document (Base64 text when stored) with the
 * fields sub (subject), iss (issuer), exp (expiry), key (the subject's public key, X.509 encoded,
 * for certificates that sign others), claims (name/value pairs) and sig (the issuer's
 * SHA256withECDSA signature over the document without sig).
 */
public final class Certificate3T {

	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA"; //$NON-NLS-1$
	private static final String KEY_ALGORITHM = "EC"; //$NON-NLS-1$

	private final byte[] encoded;
	private final BsonDocument document;

	/**
	 * The bytes are kept exactly as given, and equality, hashing and encodeBase64 use them rather
	 * than a re-encoding. A document missing sub or iss, or either one not a string, is refused.
	 */
	private Certificate3T(byte[] encoded) {
		this.encoded = encoded;
		this.document = new RawBsonDocument(encoded).decode(new BsonDocumentCodec());
		if (!document.isString("sub") || !document.isString("iss")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalArgumentException("Certificate without subject or issuer"); //$NON-NLS-1$
		}
	}

	/**
	 * @throws IllegalArgumentException when the text is not a Base64 encoded certificate
	 */
	public static Certificate3T fromBase64Encoded(String text) {
		try {
			// Trimming lets stored text end with a line break. The basic decoder still rejects
			// line breaks inside the text.
			return new Certificate3T(Base64.getDecoder().decode(text.trim()));
		}
		catch (RuntimeException ex) {
			// Base64 errors, BSON errors and the constructor's own check all end up as this single
			// exception type.
			throw new IllegalArgumentException("Not a valid certificate: " + ex.getMessage(), ex); //$NON-NLS-1$
		}
	}

	public String encodeBase64() {
		return Base64.getEncoder().encodeToString(encoded);
	}

	public String getSubject() {
		return document.getString("sub").getValue(); //$NON-NLS-1$
	}

	public String getIssuer() {
		return document.getString("iss").getValue(); //$NON-NLS-1$
	}

	/** The end of the validity, or null when the certificate names none. */
	public Instant getExpiry() {
		// Only a BSON date-time counts as an expiry, read as epoch milliseconds; exp of any other
		// type reads as none.
		return document.isDateTime("exp") ? Instant.ofEpochMilli(document.getDateTime("exp").getValue()) : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A claim as text, or null when the certificate does not carry it. */
	public String getClaim(String name) {
		if (!document.isDocument("claims")) { //$NON-NLS-1$
			return null;
		}
		BsonValue value = document.getDocument("claims").get(name); //$NON-NLS-1$
		if (value == null || value.isNull()) {
			return null;
		}
		// A value that is not a string comes back as its BsonValue text, not as a bare value.
		return value.isString() ? value.asString().getValue() : value.toString();
	}

	/**
	 * The key this certificate's subject signs with.
	 *
	 * @throws GeneralSecurityException when the certificate holds no usable key
	 */
	public PublicKey getPublicKey() throws GeneralSecurityException {
		if (!document.isBinary("key")) { //$NON-NLS-1$
			throw new GeneralSecurityException("Certificate of " + getSubject() + " holds no key"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(document.getBinary("key").getData())); //$NON-NLS-1$
	}

	/**
	 * @return whether the issuer's signature over this certificate verifies with the given key
	 */
	public boolean verifySignature(PublicKey issuerKey) {
		if (!document.isBinary("sig")) { //$NON-NLS-1$
			return false;
		}
		byte[] signature = document.getBinary("sig").getData(); //$NON-NLS-1$
		// The clone is edited so that removing sig leaves this certificate's document intact.
		BsonDocument signed = document.clone();
		signed.remove("sig"); //$NON-NLS-1$
		try {
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(issuerKey);
			// The signed bytes are the document re-encoded without sig, in its field order. They
			// have to match what the issuer signed byte for byte.
			verifier.update(toBytes(signed));
			return verifier.verify(signature);
		}
		catch (GeneralSecurityException | RuntimeException ex) {
			// A wrong key type, an unknown algorithm or a malformed signature all count as not
			// verified, so this never throws.
			return false;
		}
	}

	private static byte[] toBytes(BsonDocument doc) {
		ByteBuffer buffer = new RawBsonDocument(doc, new BsonDocumentCodec()).getByteBuffer().asNIO();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by the exact encoded bytes, so the same fields in a different order make a
		// different certificate.
		return obj instanceof Certificate3T other && Arrays.equals(encoded, other.encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}

	@Override
	public String toString() {
		return "Certificate3T[" + getSubject() + " issued by " + getIssuer() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

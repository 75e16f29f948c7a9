/*
 * Stand-in for the maker's utility library (net.cp.util.security), which
 * cannot be had. It knows one scheme, {PLAIN}, which is also the default:
 * an encoded value is the scheme's name followed by the text.
 */
package net.cp.util.security;

/**
 * Encodes and decodes strings with a named scheme.
 */
public class StringCipher
{
	/** The one scheme known here, and the default. */
	private static final String PLAIN = "{PLAIN}";

	/**
	 * Returns a cipher for the default scheme.
	 *
	 * @return the cipher
	 */
	public static StringCipher getInstance()
	{
		return new StringCipher();
	}

	/**
	 * Returns a cipher for the named scheme.
	 *
	 * @param scheme the scheme's name, e.g. {PLAIN}
	 * @return the cipher
	 * @throws UnknownSchemeException if the scheme is not known
	 */
	public static StringCipher getInstance(String scheme) throws UnknownSchemeException
	{
		if (!PLAIN.equals(scheme))
			throw new UnknownSchemeException("unknown scheme: " + scheme);
		return new StringCipher();
	}

	/**
	 * Encodes a text.
	 *
	 * @param text the clear text
	 * @return the scheme's name followed by the text
	 * @throws EncryptionException if the text can't be encoded
	 */
	public String encryptString(String text) throws EncryptionException
	{
		return PLAIN + text;
	}

	/**
	 * Decodes a value with the {PLAIN} prefix, or a bare one.
	 *
	 * @param value the encoded value
	 * @return the clear text
	 * @throws EncryptionException if the value is marked with another scheme
	 */
	public String decryptString(String value) throws EncryptionException
	{
		if (value.startsWith(PLAIN))
			return value.substring(PLAIN.length());
		if (value.startsWith("{") && value.indexOf('}') > 0)
			throw new EncryptionException("value is encoded with another scheme: "
					+ value.substring(0, value.indexOf('}') + 1));
		return value;
	}
}

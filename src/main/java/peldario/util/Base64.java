package peldario.util;

/**
 * Base64 for the documents that DocumentUrlProvider posts.
 */
public class Base64
{
    public static byte[] encode(byte[] data)
    {
	return java.util.Base64.getEncoder().encode(data);
    }
}

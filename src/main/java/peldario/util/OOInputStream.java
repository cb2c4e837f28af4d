/*
 * Serves a fixed byte array to the office through the UNO stream interfaces, with one cursor pos
 * that reads, skips and seeks all move. Reads never block, and at the end they return zero bytes.
 */
package peldario.util;

import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XInputStream;
import com.sun.star.io.XSeekable;
import com.sun.star.lang.IllegalArgumentException;
import com.sun.star.lib.uno.helper.WeakBase;

/**
 * The bytes of a document as an office input stream: handed to the office as the "InputStream"
 * load argument, which also needs to seek in it.
 */
public class OOInputStream extends WeakBase implements XInputStream, XSeekable
{
    private byte[] data;
    private int pos;

    public OOInputStream(byte[] data)
    {
	this.data = data;
    }

    public int readBytes(byte[][] buffer, int length)
	throws NotConnectedException, BufferSizeExceededException
    {
	if (length < 0)
	    throw new BufferSizeExceededException("negative length " + length);
	// The count is clamped to what remains: with 10 bytes and pos 8, asking for 5 copies 2 bytes
	// and leaves pos at 10.
	int n = Math.min(length, data.length - pos);
	buffer[0] = new byte[n];
	System.arraycopy(data, pos, buffer[0], 0, n);
	pos += n;
	return n;
    }

    public int readSomeBytes(byte[][] buffer, int maxLength)
	throws NotConnectedException, BufferSizeExceededException
    {
	return readBytes(buffer, maxLength);
    }

    public void skipBytes(int n) throws NotConnectedException, BufferSizeExceededException
    {
	// The long arithmetic keeps pos + n from overflowing int, and the result is clamped to
	// 0..length, so a negative n moves the cursor back.
	pos = (int) Math.max(0, Math.min((long) data.length, (long) pos + n));
    }

    public int available() throws NotConnectedException
    {
	return data.length - pos;
    }

    public void closeInput() throws NotConnectedException
    {
    }

    public void seek(long location) throws IllegalArgumentException
    {
	// Seeking to the length itself is allowed and leaves the stream at its end.
	if (location < 0 || location > data.length)
	    throw new IllegalArgumentException("seek outside the stream: " + location);
	pos = (int) location;
    }

    public long getPosition()
    {
	return pos;
    }

    public long getLength()
    {
	return data.length;
    }
}

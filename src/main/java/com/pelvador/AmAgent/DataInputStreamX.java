/*
 * Wraps a stream in a byte counter, so getReadCount tells how far this DataInputStream has read,
 * skipped bytes included; it also adds a big-endian unsigned 32-bit read.
 */
package com.pelvador.AmAgent;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamX extends DataInputStream {

	public DataInputStreamX(InputStream in) {
		super(new CountingInputStream(in));
	}
	
	/**
	 * Example: shorts 0x0001 then 0x0002 give 65538; the long keeps values above 2^31-1 positive.
	 */
	public final long readUnsignedInt() throws IOException {
		long lCh1 = readUnsignedShort();
		long lCh2 = readUnsignedShort();
		return ((lCh1 << 16) + (lCh2));
	}

	/** Bytes read or skipped so far, so the server can skip what an engine left of a request. */
	public final long getReadCount() {
		return ((CountingInputStream) in).mCount;
	}

	private static class CountingInputStream extends FilterInputStream {
		long mCount;

		CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			// End of stream (-1, or no bytes read) is not counted, so the count matches the bytes
			// actually consumed.
			if (b >= 0) mCount++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) mCount += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long s = super.skip(n);
			mCount += s;
			return s;
		}
	}
}

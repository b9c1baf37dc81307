package com.pelvador.AmAgent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamX extends DataInputStream {

	public DataInputStreamX(InputStream in) {
		super(in);
	}
	
	public final long readUnsignedInt() throws IOException {
		long lCh1 = readUnsignedShort();
		long lCh2 = readUnsignedShort();
		return ((lCh1 << 16) + (lCh2));
	}
}

/*
 * Test-side client for the agent's TCP protocol on loopback port 7749. Each packet starts with a
 * 10-byte header: marker 0x7749 (u16), command (u16), two single bytes (status and flags in
 * replies, zero in requests) and the payload length (u32), followed by the payload. send writes
 * one packet and receive reads one, and call does both in that order. Payload builds request
 * bodies with u16-length-prefixed UTF-8 strings, which readStr16 reads back.
 */
package com.pelvador.AmAgent;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A PC client of the agent's TCP protocol, for tests. */
public class AgentClient implements Closeable {

	public static class Reply {
		public int command;
		public int status;
		public int flags;
		/**
		 * Holds exactly the number of bytes given by the header's length field.
		 */
		public byte[] data;

		public DataInputStream in() {
			return new DataInputStream(new java.io.ByteArrayInputStream(data));
		}
	}

	/** Builds a request payload. */
	public static class Payload extends DataOutputStream {
		public Payload() {
			super(new ByteArrayOutputStream());
		}

		public Payload str16(String s) throws IOException {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			// writeShort keeps only the low 16 bits of the length.
			writeShort(b.length);
			write(b);
			return this;
		}

		public byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	private final Socket mSocket;
	private final DataInputStream mIn;
	private final DataOutputStream mOut;

	public AgentClient() throws IOException {
		mSocket = new Socket("127.0.0.1", 7749);
		// With a 20-second read timeout, a missing reply fails the test with a
		// SocketTimeoutException instead of hanging.
		mSocket.setSoTimeout(20000);
		mIn = new DataInputStream(mSocket.getInputStream());
		// The 64 KiB buffer lets the header and payload go out together on one flush.
		mOut = new DataOutputStream(new java.io.BufferedOutputStream(mSocket.getOutputStream(), 65536));
	}

	public Reply call(int command, byte[] payload) throws IOException {
		send(command, payload);
		return receive();
	}

	public void send(int command, byte[] payload) throws IOException {
		mOut.writeShort(0x7749);
		mOut.writeShort(command);
		mOut.writeByte(0);
		mOut.writeByte(0);
		mOut.writeInt(payload == null ? 0 : payload.length);
		if (payload != null) mOut.write(payload);
		// Without this flush the buffered request would never be sent.
		mOut.flush();
	}

	public Reply receive() throws IOException {
		Reply r = new Reply();
		// readShort is signed, but 0x7749 is positive, so the comparison holds.
		if (mIn.readShort() != 0x7749) throw new IOException("bad preamble");
		r.command = mIn.readUnsignedShort();
		r.status = mIn.readUnsignedByte();
		r.flags = mIn.readUnsignedByte();
		r.data = new byte[mIn.readInt()];
		// readFully blocks until the whole body has arrived or the read timeout fires.
		mIn.readFully(r.data);
		return r;
	}

	public Reply call(int command) throws IOException {
		return call(command, null);
	}

	public static String readStr16(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}
}

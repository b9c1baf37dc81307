/*
 * Reads and writes a 10-byte packet header (start code, command, status, flags, payload length) on
 * data streams, then optionally a payload. read fills a header object only when the start code
 * matches. Every writeHeader and write call first marks the packet as an acknowledgment through
 * setAck, then writes the header, and the write overloads follow it with a byte array, a whole
 * file, or a 4-byte count plus a file, always ending with a flush.
 */
package com.pelvador.AmAgent;

import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 기본 네트워크 패킷
 */
public class NetPacket {
	/**
	 * Start code that read requires; NetDiscPacket overwrites mPreamble with its own code in its
	 * constructor.
	 */
	static private final short PREAMBLE = (short) 0x7749;
	
	/**
	 * Put into mFlags by write(os, nRet, File) when the payload is a file's contents.
	 */
	public static final int F_DATA_FILE         = 0x01;
	public static final int F_ABORT		        = 0x80;

	/**
	 * 패킷 시작 코드
	 */
	public short	mPreamble = PREAMBLE;
	/**
	 * 명령어
	 */
	public int		mCommand;
	/**
	 * 상태 값
	 */
	public int		mStatus;
	/**
	 * 속성 값
	 */
	public int		mFlags;
	/**
	 * 데이터 길이
	 */
	public int		mDataLen;


	/**
	 * ORing in bit 0x8000 turns a request command such as 0x100 into the reply 0x8100; the byte
	 * casts keep only the low 8 bits, sign-extended, which writeByte later writes back as the same
	 * byte.
	 */
	public final NetPacket setAck( int nRet, int flag )
	{
		mCommand |= 0x8000;
		mStatus = (byte) nRet;
		mFlags = (byte) flag;
		return this;
	}

	public final NetPacket setDataSize( int nLen )
	{
		mDataLen = nLen;
		return this;
	}


	/**
	 * Skips only what is available right now, not everything up to the end of the stream.
	 */
	public final void purge( DataInputStream is ) throws IOException
	{
		is.skip( is.available() );
	}

	public void dump()
	{
		Log.v( "NetPacket", "NetPacketHead>>PRE=0x" + Integer.toHexString(mPreamble) +
							", CMD=0x" + Integer.toHexString(mCommand) +
							", SC=0x" + Integer.toHexString(mStatus) +
							", LEN=0x" + Integer.toHexString(mDataLen) );
	}
	/**
	 * 패킷 헤더를 읽는다.
	 *
	 * @param pktHeader 읽은 헤더를 채울 패킷
	 * @param is 입력 스트림
	 * @return 패킷 헤더 읽기 성공 여부
	 * @throws IOException
	 */
	public static boolean read( NetPacket pktHeader, DataInputStream is ) throws IOException
	{
		boolean bRet = false;
		// On a mismatch the two bytes are still consumed and pktHeader stays unchanged.
		final short magic = is.readShort();
		if( magic == PREAMBLE )
		{
			pktHeader.mPreamble = PREAMBLE;
			pktHeader.mCommand = is.readUnsignedShort();
			pktHeader.mStatus = is.readUnsignedByte();
			pktHeader.mFlags = is.readUnsignedByte();
			pktHeader.mDataLen = is.readInt();
			bRet = true;
		}
		return bRet;
	}

	public void writeHeader( DataOutputStream os, int nRet, int filesize ) throws IOException
	{
		writeHeader( os, nRet, filesize, 0 );
	}

	public void writeHeader( DataOutputStream os, int nRet, int filesize, int flag ) throws IOException
	{
		setAck( nRet, flag ).setDataSize( filesize ); 
		os.writeShort(mPreamble);
		os.writeShort(mCommand);
		os.writeByte(mStatus);
		os.writeByte(mFlags);
		os.writeInt(mDataLen);
		// A header with a payload is not flushed here; the write overloads flush after sending the
		// payload.
		if( filesize == 0 )
			os.flush();
	}

	public void write( DataOutputStream os, int nRet, byte[] dataset, int filesize ) throws IOException
	{
		// Clamps the length to the array, e.g. filesize 100 with a 40-byte array sends 40; a null
		// array or filesize <= 0 sends the header alone.
		final int nDataLen = dataset != null && filesize > 0 ? Math.min(filesize, dataset.length) : 0;
		writeHeader( os, nRet, nDataLen );
        // write dataset
        if( nDataLen > 0 )
        	os.write(dataset, 0, nDataLen);
		os.flush();
	}

	public void write( DataOutputStream os, int nRet, File file ) throws IOException
	{
		final FileInputStream fis = new FileInputStream(file);
		try
		{
			final int nSize = (int) file.length();
			writeHeader( os, nRet, nSize, F_DATA_FILE );
			Utils.pumpStreams(os, fis, nSize);
			os.flush();
		}
		finally
		{
			Utils.closeStream(fis);
		}
	}

	/**
	 * file count header: int file_count
	 */
	public void write( DataOutputStream os, int nRet, int count, File file ) throws IOException
	{
		final FileInputStream fis = new FileInputStream(file);
		try
		{
			final int nFileSize = (int) file.length();
			// The length counts the 4-byte count too, e.g. a 1000-byte file gives 1004, so the
			// receiver reads the count and the whole file as one payload.
			final int nPayloadLen = nFileSize + 4;
			writeHeader( os, nRet, nPayloadLen );
			os.writeInt( count );
			Utils.pumpStreams(os, fis, nFileSize);
			os.flush();
		}
		finally
		{
			Utils.closeStream(fis);
		}
	}
}

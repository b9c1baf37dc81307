package com.pelvador.AmAgent;

import com.pelvador.AmAgent.utils.CRC16;
import com.pelvador.AmAgent.utils.Utils;

import java.nio.ByteBuffer;

/**
 * 디스크명령 패킷
 */
public class NetDiscPacket extends NetPacket {
	/**
	 * This preamble replaces the base NetPacket one, so disc packets and plain packets can be told
	 * apart by their first two bytes.
	 */
	static private final short PREAMBLE = (short) 0x414D;
	/**
	 * Header is 10 bytes plus a 2-byte trailing checksum, so 12 bytes; a packet with an empty
	 * payload is exactly this size.
	 */
	static private final int MIN_PACKET_SIZE = 2 + 2 + 1 + 1 + 4 + 2;		// PRE(2), CMD(2), SC(1), RSV(1), LEN(4), CHKSUM(2)

	public static final int CMD_DISC_AGENT      = 0x100;
	/**
	 * 디스크 패킷 데이터
	 */
	public ByteBuffer	mData;

	public NetDiscPacket()
	{
		mPreamble = PREAMBLE;
	}
	public NetDiscPacket( int nCommand, int capacity )
	{
		this();
		mCommand = nCommand;
		mData = ByteBuffer.allocate( capacity );
	}

	/**
	 * 패킷을 디코딩하여, Packet Object를 채운다.
	 * @param encPkt 패킷 데이터
	 * @return 패킷 디코딩 여부
	 */
	public boolean decode(ByteBuffer encPkt)
	{
		if( encPkt.remaining() < MIN_PACKET_SIZE )
			return false;

		// Kept so the checksum is computed from the preamble onward.
		final int offsetS = encPkt.position();

		// Preamble
		final int nMagic = encPkt.getShort();
		if(nMagic != PREAMBLE)
			return false;

		// Command
		final int nCmd = Utils.getUnsignedShort(encPkt);
		// Status Code
		final int nStatusCode = Utils.getUnsignedByte(encPkt);
		// reserved
		encPkt.position(encPkt.position()+1);
		// Payload length
		final int nDataLen = encPkt.getInt();
		// The payload and its trailing 2-byte checksum must both be in the buffer already; a
		// negative length is refused too.
		if( nDataLen < 0 || encPkt.remaining() - 2 < nDataLen )
			return false;

		// mark packet data start and skip to checksum pos
		encPkt.mark();
		encPkt.position( encPkt.position() + nDataLen );
		// checksummed length (header + data)
		final int nTotalLen = (nDataLen + MIN_PACKET_SIZE) - 2 /* except checksum */;
		
		// Checksum
		final int nPacketChkSum = Utils.getUnsignedShort(encPkt);
		// calculate checksum
		final int nCalculated = (int) CRC16.checkSum(encPkt.array(), offsetS, nTotalLen);
		// The checksum covers header and payload only. For example, an 8-byte payload gives 8 + 12
		// - 2 = 18 bytes checked from offsetS.
		if(nPacketChkSum != nCalculated)
			return false;

		mPreamble = PREAMBLE;
		mCommand = nCmd;
		mStatus = nStatusCode;
		mDataLen = nDataLen;

		// Packet Data, from saved position
		encPkt.reset();
		// mData shares the backing array of encPkt, so later writes to either one show in both.
		mData = ByteBuffer.wrap(encPkt.array(), encPkt.position(), nDataLen);

		return true;
	}


	public void encode( ByteBuffer encPkt )
	{
		if( mData != null )
		{
			// mData is expected to have been filled by relative puts, so its position marks the
			// end of the data. This sets the limit there and rewinds, so every written byte is
			// sent.
			mData.limit( mData.position() );
			mData.rewind();
			mDataLen = mData.remaining();
		}
		else
			mDataLen = 0;

		final int offsetS = encPkt.position();
		encPkt.putShort( mPreamble );
		encPkt.putShort( (short) mCommand );
		encPkt.put( (byte) mStatus );
		// mFlags is not sent; this byte is always written as zero.
		encPkt.put( (byte) 0 );
		encPkt.putInt( mDataLen );
		if( mDataLen > 0 )
			encPkt.put( mData );

		// calculate checksum
		final int nTotalLen = encPkt.position() - offsetS;
		final int nCalculated = (int) CRC16.checkSum(encPkt.array(), offsetS, nTotalLen);
		encPkt.putShort( (short) nCalculated );
	}

	/**
	 * Returns null on any decode failure. The buffer position may be left part-way through the
	 * packet.
	 */
	public static NetDiscPacket decodeFrom( ByteBuffer rawpkt )
	{
		NetDiscPacket newPkt = new NetDiscPacket();
		return newPkt.decode(rawpkt)? newPkt : null;
	}
}

package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HmFileAccess extends FunctionEngine {

	public static final int CMD_BEGIN = 400;

	public static class FsState {
		public int mState;

		public void setStorage(boolean external) {
		}

		public void encode(ByteBuffer dest, int tag) {
		}
	}

	public static void checkFileState(File file, boolean mustExist, boolean forRead) throws AgentException {
	}

	@Override
	public int[] getProcessableCommands() {
		return new int[] {};
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
	}
}

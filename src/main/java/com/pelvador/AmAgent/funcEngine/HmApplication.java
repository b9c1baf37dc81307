package com.pelvador.AmAgent.funcEngine;

import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;

import java.io.DataOutputStream;
import java.io.IOException;

public class HmApplication extends FunctionEngine {

	public static final int CMD_BEGIN = 500;

	@Override
	public int[] getProcessableCommands() {
		return new int[] {};
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
	}
}

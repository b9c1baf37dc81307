/*
 * Answers the package commands: the installed package list, and the storage used by one package or
 * by all of them. Replies are built in the server's shared reply buffer and sent through
 * NetPacket. An AgentException from a handler becomes a header-only reply carrying its error code.
 * A code not listed falls through the switch with no reply.
 */
package com.pelvador.AmAgent.funcEngine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvador.AmAgent.AgentException;
import com.pelvador.AmAgent.DataInputStreamX;
import com.pelvador.AmAgent.NetPacket;
import com.pelvador.AmAgent.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HmApplication extends FunctionEngine {

	public static final int CMD_BEGIN = 500;

	public static final int CMD_GET_APPS			= CMD_BEGIN + 1; // List the installed packages 501
	public static final int CMD_GET_APP_SIZE		= CMD_BEGIN + 2; // Storage used by one package 502
	public static final int CMD_GET_ALL_APPS_SIZE	= CMD_BEGIN + 3; // Storage used by all packages 503

	@Override
	public int[] getProcessableCommands() {
		return new int[] { CMD_GET_APPS, CMD_GET_APP_SIZE, CMD_GET_ALL_APPS_SIZE };
	}

	@Override
	public void process(NetPacket pkt, DataInputStreamX is, DataOutputStream os) throws IOException {
		try {
			switch (pkt.mCommand) {
			case CMD_GET_APPS:				// 501
				onGetApps(os, is, pkt);
				break;
			case CMD_GET_APP_SIZE:			// 502
				onGetAppSize(os, is, pkt);
				break;
			case CMD_GET_ALL_APPS_SIZE:		// 503
				// All package sizes come back as one PkgSizeInfo; a null result becomes error 7 in
				// replyPackageSize.
				replyPackageSize(os, pkt, PkgManager.getInstance(getService()).getAllPackageSize());
				break;
			}
		} catch (AgentException e) {
			pkt.writeHeader(os, e.mError, 0);
		}
	}

	// Reply: package count (int), then per package: name, label, version name (length-prefixed
	// UTF8 strings), version code (int), flags (short, 1 = system app)
	private void onGetApps(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException {
		PackageManager pm = getService().getPackageManager();
		int nCount = 0;
		// The shared buffer holds one encoded package at a time. Each one is copied to the file
		// before the buffer is cleared for the next, so the file ends up holding the whole list.
		ByteBuffer encBuf = mServer.mReplyBuffer;
		// The temporary file is used to cache the entries
		File tmpFile = getService().getFileStreamPath("temp.dat");
		FileOutputStream tmpOs = new FileOutputStream(tmpFile);
		try {
			for (PackageInfo pkgInfo : pm.getInstalledPackages(0)) {
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				encBuf.clear();
				Utils.putStringLenUtf8(encBuf, pkgInfo.packageName);
				Utils.putStringLenUtf8(encBuf, appInfo.loadLabel(pm).toString());
				Utils.putStringLenUtf8(encBuf, pkgInfo.versionName);
				encBuf.putInt(pkgInfo.versionCode);
				// Only FLAG_SYSTEM is reported; every other application flag is dropped.
				encBuf.putShort((short) ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0));
				tmpOs.write(encBuf.array(), 0, encBuf.position());
				nCount++;
			}

			tmpOs.flush();
			// The count is known only after the loop, so it is passed separately and precedes the
			// file's records in the reply.
			pkt.write(os, 0, nCount, tmpFile);

		} finally {
			Utils.closeStream(tmpOs);
			// The file is deleted on every path, including errors, so no copy of the list stays in
			// app storage.
			tmpFile.delete();
		}
	}

	// Request: package name (length-prefixed UTF8 string)
	private void onGetAppSize(DataOutputStream os, DataInputStreamX is, NetPacket pkt) throws IOException, AgentException {
		// A payload of two bytes or fewer holds at most the string's length prefix and no name, so
		// it is refused with error 2 before anything is read.
		if (pkt.mDataLen <= 2)
			throw new AgentException(2);

		String sPkgName = Utils.readStringLenUtf8(is);
		replyPackageSize(os, pkt, PkgManager.getInstance(getService()).getPackageSize(sPkgName));
	}

	// Reply: package name, then internal code, data, cache and external code, data, cache sizes (long)
	private void replyPackageSize(DataOutputStream os, NetPacket pkt, PkgManager.PkgSizeInfo sizeInfo) throws IOException, AgentException {
		// No size came back: unknown package
		if (sizeInfo == null)
			throw new AgentException(7);

		// The six sizes add 48 bytes after the encoded name. For example, a 10-byte name with its
		// two-byte prefix gives a 60-byte payload.
		ByteBuffer encBuf = mServer.mReplyBuffer;
		encBuf.clear();
		Utils.putStringLenUtf8(encBuf, sizeInfo.mPackageName);
		encBuf.putLong(sizeInfo.mIntStorage.codeSize);
		encBuf.putLong(sizeInfo.mIntStorage.dataSize);
		encBuf.putLong(sizeInfo.mIntStorage.cacheSize);
		encBuf.putLong(sizeInfo.mExtStorage.codeSize);
		encBuf.putLong(sizeInfo.mExtStorage.dataSize);
		encBuf.putLong(sizeInfo.mExtStorage.cacheSize);
		pkt.write(os, 0, encBuf.array(), encBuf.position());
	}
}

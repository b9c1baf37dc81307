/*
 * Stand-in for the platform's measuring of package storage (what getPackageSizeInfo reports):
 * registers each installed package's PackageStats with the package manager's shadow, measured
 * from the package's own files on disk (its APK, its data directory and the cache in it).
 */
package com.pelvador.AmAgent.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public final class PackageSizes {

	private PackageSizes() {
	}

	public static void register(Context context) {
		PackageManager pm = context.getPackageManager();
		ShadowPackageManager shadowPm = shadowOf(pm);
		for (PackageInfo pkgInfo : pm.getInstalledPackages(0)) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			PackageStats stats = new PackageStats(pkgInfo.packageName);
			stats.codeSize = sizeOf(appInfo.sourceDir);
			stats.cacheSize = sizeOf(appInfo.dataDir + "/cache");
			stats.dataSize = sizeOf(appInfo.dataDir) - stats.cacheSize;
			shadowPm.addPackage(shadowPm.getInternalMutablePackageInfo(pkgInfo.packageName), stats);
		}
	}

	private static long sizeOf(String path) {
		return path == null ? 0 : sizeOf(new File(path));
	}

	private static long sizeOf(File file) {
		File[] children = file.listFiles();
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children)
			size += sizeOf(child);
		return size;
	}
}

package com.pelvador.AmAgent.funcEngine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PkgManager {

	PackageManager mPm;

	private Method f_getPackageSizeInfo;

	private PkgSizeAsker mPkgSizeAsker = new PkgSizeAsker();

	private PkgManager() {
		// the method is hidden, so it is looked up by reflection
		try {
			// If the lookup fails the field stays null, and getPackageSize and getAllPackageSize
			// then always return null.
			f_getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo", new Class[] {String.class, IPackageStatsObserver.class});
		}
		catch (Exception e) {
		}
	}

	/**
	 * mPm is replaced on every call with a non-null context; a call with a null context keeps the
	 * previous PackageManager.
	 */
	public static PkgManager getInstance(Context context) {
		if ((SingletonHolder.INSTANCE != null) && (context != null))
			SingletonHolder.INSTANCE.mPm = context.getPackageManager();
		return SingletonHolder.INSTANCE;
	}

	public class PkgSizeInfo {
		
		public PkgSizeInfo(String pkgName) {
			mPackageName = pkgName;
		}
		
		public String mPackageName;
		public SizeStats mIntStorage = new SizeStats();
		public SizeStats mExtStorage = new SizeStats();
		
		public class SizeStats {
			public long cacheSize;
			public long codeSize;
			public long dataSize;
		}
	}
	
	private class PkgSizeAsker {

		private ArrayList<PkgSizeInfo> mPending = new ArrayList<PkgSizeInfo>();
		private ArrayList<PkgSizeInfo> mResults = new ArrayList<PkgSizeInfo>();

		public PkgSizeAsker() {
			mObserver = new PkgStatsObserver();
		}
		
		private PkgStatsObserver mObserver;

		public synchronized void reset() {
			mPending.clear();
			mResults.clear();
		}

		private class PkgStatsObserver extends IPackageStatsObserver.Stub {
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
				PkgSizeInfo sizeInfo = null;
				// An unknown package answers (null, false): nothing to store, the caller times out.
				if (pStats == null)
					return;
				//获取到一个包的大小。
				synchronized (PkgSizeAsker.this) {
					// Only the first pending entry with a matching name is taken.
					for (PkgSizeInfo curNode : mPending) {
						if (curNode.mPackageName.equals(pStats.packageName)) {
							sizeInfo = curNode;
							// The break must follow the remove; iterating on after changing the
							// list would throw ConcurrentModificationException.
							mPending.remove(curNode);//已经拿到结果，删除该包名
							break;
						}
					}
					
					if (sizeInfo != null) {     //获取到了该包的大小。
						sizeInfo.mIntStorage.cacheSize = pStats.cacheSize;
						sizeInfo.mIntStorage.codeSize = pStats.codeSize;
						sizeInfo.mIntStorage.dataSize = pStats.dataSize;
						try {
							ApplicationInfo appInfo = mPm.getApplicationInfo(pStats.packageName, 0);
							// For apps installed on external storage, only the external code size
							// is filled in, as the APK file length.
							if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
								File apkFile = new File(appInfo.sourceDir);
								sizeInfo.mExtStorage.codeSize = apkFile.length();
							}
						} catch (PackageManager.NameNotFoundException e) {
						}
						//保存该包大小。
						mResults.add(sizeInfo);
					}
					
					// Requests are chained one at a time: each callback issues the next one, and
					// the last one wakes the waiting caller.
					if (mPending.isEmpty()) //全部得到结果了
						PkgSizeAsker.this.notify();
					else
						doNextRequest();
				}
			} //end of  public void onGetStatsCompleted(,)
		}

		public synchronized PkgSizeInfo getPackageSizeInfo(String pkgName) {
			reset();
			mPending.add(new PkgSizeInfo(pkgName));
			doNextRequest();
			try {
				// wait releases this monitor so the observer callback can enter; if no callback
				// arrives within 500 ms, null is returned.
				wait(500);
				if (isFinished())
					return mResults.get(0);
				else
					return null;
			} catch (InterruptedException e) {
				return null;
			}
		}

		public synchronized List<PkgSizeInfo> getPackageSizeInfo(List<String> pkgNames) {
			reset();
			for (String name : pkgNames)
				mPending.add(new PkgSizeInfo(name));

			doNextRequest();
			try {
				// The timeout grows with the list, for example 40 packages give 20000 ms.
				wait(500L * pkgNames.size());
				// A copy, as the next request resets the list
				if (isFinished())
					return new ArrayList<PkgSizeInfo>(mResults);
				else
					return null;
			} catch (InterruptedException e) {
				return null;
			}
		}

		public synchronized boolean isFinished() {
			// Pending must be empty and at least one result stored, so a finished run with no
			// results counts as not finished.
			return mPending.isEmpty() && !mResults.isEmpty();
		}

		/**
		 * Callers hold the PkgSizeAsker lock; only the head of the pending list is requested.
		 */
		private void doNextRequest() {
			if (!mPending.isEmpty()) {
				PkgSizeInfo nextNode = mPending.get(0);
				PkgManager.this.getPackageSizeInfo(nextNode.mPackageName, mObserver);
			}
		}
	}

	public PkgSizeInfo getPackageSize(String pkgName) {
		if (f_getPackageSizeInfo == null)
			return null;

		return mPkgSizeAsker.getPackageSizeInfo(pkgName);
	}

	/**
	 * @return 所有应用程序的大小的和
	 */
	public PkgSizeInfo getAllPackageSize() {
	
		if (f_getPackageSizeInfo == null)
			return null;

		List<ApplicationInfo> allApps = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<String> allPkgs = new ArrayList<String>(allApps.size());
		for (ApplicationInfo appInfo : allApps)
			allPkgs.add(appInfo.packageName);

		List<PkgSizeInfo> allSizeInfos = mPkgSizeAsker.getPackageSizeInfo(allPkgs);
		if (allSizeInfos == null)
			return null;

		// add all sizes up
		PkgSizeInfo totalSize = new PkgSizeInfo("[ALL PACKAGES]");
		for (PkgSizeInfo aPkg : allSizeInfos) {
			totalSize.mIntStorage.codeSize += aPkg.mIntStorage.codeSize;
			totalSize.mIntStorage.cacheSize += aPkg.mIntStorage.cacheSize;
			totalSize.mIntStorage.dataSize += aPkg.mIntStorage.dataSize;
			totalSize.mExtStorage.codeSize += aPkg.mExtStorage.codeSize;
			// External cache and data sizes are never filled per package, so these two sums stay
			// zero.
			totalSize.mExtStorage.cacheSize += aPkg.mExtStorage.cacheSize;
			totalSize.mExtStorage.dataSize += aPkg.mExtStorage.dataSize;
		}
		return totalSize;
	}

	private void getPackageSizeInfo(String pkgName, IPackageStatsObserver observer) {
		try {
			// Failures are swallowed; no callback then arrives and the waiting caller times out.
			f_getPackageSizeInfo.invoke(mPm, pkgName,observer);//反射函数。
		} catch (Exception e) {
		}
	}
    
	/**
	 * Holder
	 */
	private static class SingletonHolder {
		private static final PkgManager INSTANCE = new PkgManager();
	}
}

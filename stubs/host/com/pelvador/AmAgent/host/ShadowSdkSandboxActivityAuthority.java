/*
 * Stand-in for the platform's SDK sandbox check under Robolectric: ActivityThread asks it while
 * launching an activity inside an ActivityGroup (the setup wizard's pages) and it needs the system
 * context, which Robolectric does not have. The stand-in phone runs no SDK sandbox, so no intent
 * is an SDK sandbox activity's.
 */
package com.pelvador.AmAgent.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}

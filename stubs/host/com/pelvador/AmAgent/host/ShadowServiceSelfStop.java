/*
 * Stand-in for the system stopping a service that stops itself, under Robolectric: Robolectric
 * only records Service.stopSelf(); as the system would, this shadow then stops the service, which
 * ShadowServiceHost destroys.
 */
package com.pelvador.AmAgent.host;

import android.app.Service;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowServiceSelfStop extends ShadowService {

	@RealObject
	private Service mRealService;

	@Implementation
	@Override
	protected void stopSelf() {
		super.stopSelf();
		mRealService.stopService(new Intent(mRealService, mRealService.getClass()));
	}
}

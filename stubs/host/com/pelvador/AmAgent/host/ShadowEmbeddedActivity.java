/*
 * Stand-in for Activity.finish() of an activity embedded in an ActivityGroup (the setup wizard's
 * pages) under Robolectric: Robolectric's activity shadow only marks an activity finished; as the
 * platform does, an embedded activity's finish() is handed to its parent's finishFromChild().
 * Group shadows ActivityGroup in its place, leaving the platform's getCurrentActivity() (which
 * Robolectric's ActivityGroup shadow answers with null) to the group's LocalActivityManager.
 */
package com.pelvador.AmAgent.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected void finish() {
		// Robolectric's shadow answers getParent() from its own field, so the platform's is read.
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		if (parent != null) {
			parent.finishFromChild(realActivity);
		}
		else {
			super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowEmbeddedActivity {
	}
}

/*
 * Checkbox used as the Wi-Fi sync switch that can change state without firing its listener and
 * drives an AnimationDrawable shown in a separate ImageView. It keeps the listener given to
 * setOnCheckedChangeListener so that setCheckedSilence can detach and reattach it. setSwAnimation
 * must receive a view whose drawable is an AnimationDrawable before any animation method is
 * called.
 */
package com.pelvador.AmAgent.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class WifiSyncButton extends CheckBox {
	
	private CompoundButton.OnCheckedChangeListener mChangeListener;
	AnimationDrawable mSwAnim;
	ImageView mSwAnimHost;
	
	public WifiSyncButton(Context ctx) {
		super(ctx);
	}

	public WifiSyncButton(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public WifiSyncButton(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(listener);
		mChangeListener = listener;
	}

	// change the checked state without notifying the listener
	public void setCheckedSilence(boolean checked) {
		// Does nothing when already in the requested state; otherwise the listener is detached
		// only for this one change.
		if (isChecked() != checked) {
			super.setOnCheckedChangeListener(null);
			super.setChecked(checked);
			super.setOnCheckedChangeListener(mChangeListener);
		}
	}

	public void setSwAnimation(ImageView host) {
		mSwAnimHost = host;
		mSwAnim = (AnimationDrawable) host.getDrawable();
	}

	public void setSwAnimationVisible(boolean bVisible, int frameIdx) {
		if (bVisible) {
			// A frame index of -1 or below keeps the current frame; otherwise it shows that frame
			// as a still image without starting playback.
			if (frameIdx > -1)
				mSwAnim.selectDrawable(frameIdx);
			mSwAnimHost.setVisibility(View.VISIBLE);
		} else {
			mSwAnim.stop();
			mSwAnimHost.setVisibility(View.INVISIBLE);
		}
	}

	public void startSwAnimation(boolean bStart, boolean bReset) {
		if (bStart) {
			mSwAnimHost.setVisibility(View.VISIBLE);
			// With bReset true, the animation restarts from its first frame.
			mSwAnim.setVisible(true, bReset);
			mSwAnim.start();
		} else {
			// Stops playback but leaves the host view visible, unlike setSwAnimationVisible(false,
			// ...).
			mSwAnim.setVisible(false, false);
			mSwAnim.stop();
		}
	}
}

/*
 * A compound view whose hour and minute text fields come from R.layout.timeoffset_picker. Every
 * change, whether from code or from typing, goes through setTime. setTime clamps the time into
 * [mMinSec, mMaxSec] seconds, rewrites both fields and notifies the listener only when hour or
 * minute actually changed. mIsUpdating stops those field rewrites from feeding back through the
 * text watchers.
 */
package com.pelvador.AmAgent.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvador.AmAgent.R;

/**
 * Picks a time offset as hours and minutes, kept within the range given in seconds.
 */
public class TimeOffsetPicker extends FrameLayout {
	
	public interface OnTimeChangedListener {
		void onTimeChanged(TimeOffsetPicker view, int hours, int minutes);
	}
	
	private final TextView mHourText;
	private final TextView mMinuteText;
	
	private int mMinSec = 0;
	/**
	 * The default range runs from 0 to 24 hours, so 24:00 can be reached.
	 */
	private int mMaxSec = 24 * 3600;
	private int mHour;
	private int mMinute;
	private boolean mIsUpdating;
	private OnTimeChangedListener mListener;
	
	public TimeOffsetPicker(Context context) {
		this(context, null);
	}
	
	public TimeOffsetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.timeoffset_picker, this, true);
		mHourText = (TextView) findViewById(R.id.hour);
		mMinuteText = (TextView) findViewById(R.id.minute);
		mHourText.addTextChangedListener(new FieldWatcher(true));
		mMinuteText.addTextChangedListener(new FieldWatcher(false));
		updateFields();
	}
	
	public void setPickerRanges(int minSec, int maxSec) {
		mMinSec = minSec;
		mMaxSec = maxSec;
		// Reapplying the current time clamps it into the new range and notifies the listener if
		// clamping moved it.
		setTime(mHour, mMinute);
	}
	
	public void setCurrentHour(int hour) {
		setTime(hour, mMinute);
	}
	
	public void setCurrentMinute(int minute) {
		setTime(mHour, minute);
	}
	
	public int getCurrentHour() {
		return mHour;
	}
	
	public int getCurrentMinute() {
		return mMinute;
	}
	
	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mListener = listener;
	}
	
	private void setTime(int hour, int minute) {
		minute = Math.max(0, Math.min(59, minute));
		// Negative hours count as 0 and minutes are held to 0..59 first. For example, with the
		// default range, (25, 30) gives 91 800 s, which is clamped to 86 400 and shown as 24:00.
		int seconds = Math.max(mMinSec, Math.min(mMaxSec, Math.max(0, hour) * 3600 + minute * 60));
		int newHour = seconds / 3600;
		int newMinute = (seconds % 3600) / 60;
		// The comparison must happen before the fields are overwritten below.
		boolean bChanged = (newHour != mHour) || (newMinute != mMinute);
		mHour = newHour;
		mMinute = newMinute;
		// The fields are rewritten even when nothing changed, so a typed value outside the range
		// is replaced by the clamped one.
		updateFields();
		if ( bChanged && mListener != null ) {
			mListener.onTimeChanged(this, mHour, mMinute);
		}
	}
	
	private void updateFields() {
		// The flag makes afterTextChanged ignore these setText calls; without it each rewrite
		// would call setTime again.
		mIsUpdating = true;
		mHourText.setText(String.valueOf(mHour));
		// Minutes always show two digits; for example, 5 is shown as "05".
		mMinuteText.setText(String.format("%02d", mMinute));
		mIsUpdating = false;
	}
	
	private class FieldWatcher implements TextWatcher {
		private final boolean mIsHour;
		
		FieldWatcher(boolean isHour) {
			mIsHour = isHour;
		}
		
		public void afterTextChanged(Editable s) {
			// An empty field is left alone so the user can clear it before typing; the stored
			// value stays as it was.
			if ( mIsUpdating || s.length() == 0 ) return;
			try {
				int value = Integer.parseInt(s.toString());
				if ( mIsHour ) setCurrentHour(value);
				else setCurrentMinute(value);
			}
			catch ( NumberFormatException e ) {
				// Text that is not a number, or is too large for an int, is replaced by the
				// current values.
				updateFields();
			}
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}

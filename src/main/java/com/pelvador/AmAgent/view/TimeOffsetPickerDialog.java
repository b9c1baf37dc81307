/*
 * Alert dialog around a TimeOffsetPicker for choosing a duration as hours and minutes, reported to
 * the listener as total seconds. The constructor splits the start value, applies the range and
 * sets the title. Each picker change then rewrites the title with the value formatted by Utils. OK
 * reports the picked value through onTimeSet; any other button reports onTimeCancel. The picker
 * position is kept in saved state across recreation.
 */
package com.pelvador.AmAgent.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvador.AmAgent.R;
import com.pelvador.AmAgent.utils.Utils;

public class TimeOffsetPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener,
		TimeOffsetPicker.OnTimeChangedListener  {

	/**
	 * Bundle keys for the picker position in saved state.
	 */
	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";

	private final TimeOffsetPicker mTimePicker;
    private final TextView mTsView;

	private final OnTimeSetListener mCallback;

	private int mInitialHour;
    private int mInitialMinute;

	/**
	 * The callback interface used to report the chosen time offset
	 * or the cancellation of the dialog.
	 */
	
	public interface OnTimeSetListener {
		void onTimeSet(TimeOffsetPicker view, int timeoffset);
		void onTimeCancel(TimeOffsetPicker view);
	}

	public TimeOffsetPickerDialog(Context context, OnTimeSetListener callBack,
			int tsNow, int minTs, int maxTs) {

		super(context);
		mCallback = callBack;

        // Example: 5430 s gives hour 1 with 1830 s left, so minute 30; the final 30 s are dropped,
        // and values under 3600 keep hour 0.
        mInitialHour = 0;
        int timeoffset = tsNow;
        if (timeoffset >= 3600) {
            mInitialHour = timeoffset / 3600;
            timeoffset = timeoffset - (3600 * mInitialHour);
        }
        mInitialMinute = timeoffset / 60;

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
		setIcon(R.drawable.dialog_time);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.timeoffset_picker_dialog, null);
        setView(view);

		mTimePicker = (TimeOffsetPicker) view.findViewById(R.id.timeOffsetPicker);
		mTsView = (TextView) view.findViewById(R.id.timeOffsetText);
		// The text view stays hidden because the formatted value is shown in the title instead.
		mTsView.setVisibility(View.GONE);
		// The range is in seconds, the same unit as tsNow.
		mTimePicker.setPickerRanges(minTs, maxTs);

        mTimePicker.setCurrentHour(mInitialHour);
        mTimePicker.setCurrentMinute(mInitialMinute);

		mTimePicker.setOnTimeChangedListener(this);
        
        updateTitle(mInitialHour, mInitialMinute);
	}

	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {
			mTimePicker.clearFocus();
			if (which == BUTTON_POSITIVE) {
				// Hours and minutes are recombined, e.g. 2 h 15 m gives 8100 s.
				mCallback.onTimeSet(mTimePicker,
                        mTimePicker.getCurrentHour() * 3600 + mTimePicker.getCurrentMinute() * 60);
			} else {
				// Reached for the negative button; closing the dialog with the back key calls
				// neither callback.
				mCallback.onTimeCancel(mTimePicker);
			}
		}
	}

	public void onTimeChanged(TimeOffsetPicker view, int hours, int mins) {

        updateTitle(hours, mins);
	}
 
	/**
	 * Same split as the constructor. It moves the picker and shows the value in the title again,
	 * which a caller's own title may have replaced.
	 */
	public void setTime(int timeSec) {
        int hour = 0;
        int timeoffset = timeSec;
        if (timeSec >= 3600) {
            hour = timeoffset / 3600;
            timeoffset = timeoffset - (3600 * hour);
        }
        int min = timeoffset / 60;

		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(min);
		updateTitle(hour, min);
	}

    private void updateTitle(int h, int m) {
        // Rebuilds seconds so the short formatter gets the same unit that callers pass in.
        int seconds = h * 3600 + m * 60;
        String timeFmt = Utils.getTimeoffsetString(this.getContext(), Utils.TOS_TEXT_SHORT, seconds);
        this.setTitle(timeFmt);
    }

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
        // Saves the picker's current position, not the initial values.
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int hour = savedInstanceState.getInt(HOUR);
		int minute = savedInstanceState.getInt(MINUTE);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
		mTimePicker.setOnTimeChangedListener(this);
        updateTitle(hour, minute);
	}
}

/*
 * Keeps the OK button of an alert dialog enabled only while its PIN field holds at least one
 * character, and marks the field with an error message and focus when it becomes empty. The dialog
 * and field may be attached after construction through setDialog, and text changes are ignored
 * until both are set.
 */
package com.pelvador.AmAgent.view;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public class PinWatcher implements TextWatcher {

	AlertDialog mDialog;
	EditText mEditor;
	CharSequence mEmptyErrMsg;
	
	public PinWatcher(AlertDialog dlg, EditText pinEdit, CharSequence emptyMsg) {
		mDialog = dlg;
		mEditor = pinEdit;
		mEmptyErrMsg = emptyMsg;
	}

    public void setDialog(AlertDialog dlg, EditText pinEdit) {
    	mDialog = dlg;
    	mEditor = pinEdit;
    }

	public void afterTextChanged(Editable s) {
		// The settings screen creates this watcher with both null, so edits made before its PIN
		// dialog is attached change nothing.
		if (mDialog != null && mEditor != null) {
			Button btnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);

			if (s.length() == 0) {
				mEditor.setError(mEmptyErrMsg);
				mEditor.requestFocus();
				btnOk.setEnabled(false);
			} else {
				mEditor.setError(null);
				btnOk.setEnabled(true);
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

}

/*
 * Runs the setup wizard as child pages, welcome then options, and finishFromChild chooses the next
 * page from each child's result. On recreation it restarts the child class saved under
 * KEY_SAVED_CHILD instead of the welcome page. Finishing forward from the options page marks setup
 * as done.
 */
package com.pelvador.AmAgent.view;

import android.app.Activity;
import android.os.Bundle;

import com.pelvador.AmAgent.AgentApp;

public class SetupWizard extends WizardActivity {

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if ((savedState != null) && savedState.containsKey(KEY_SAVED_CHILD)) {
			@SuppressWarnings("rawtypes")
			Class clazz = (Class) savedState.getSerializable(KEY_SAVED_CHILD);
			startChildActivity(clazz);
		} else {
			startChildActivity(SetupWelcomePage.class);
		}
	}

	// child results: 1 = cancel wizard, 0 = back, -1 = next
	public void finishFromChild(Activity child) {
		// The result is also set on the wizard, so a result that switches pages is still recorded.
		int nChildResult  = ((WizardActivity.WizardPage) child).getResult();
		setResult(nChildResult);
		if (nChildResult == RESULT_EXIT) {
			finishActvtWizard(RESULT_EXIT);
		} else if (child instanceof SetupWelcomePage) {
			if (nChildResult == RESULT_NEXT) {
				startChildActivity(SetupOptionPage.class);
			}
		} else if (child instanceof SetupOptionPage) {
			if (nChildResult == RESULT_BACK) {
				startChildActivity(SetupWelcomePage.class);
			} else if (nChildResult == RESULT_NEXT) {
				finishActvtWizard(RESULT_NEXT);
			}
		}
	}

	/**
	 * Only RESULT_NEXT marks setup done; an exit finishes without touching that flag.
	 */
	public void finishActvtWizard(int result) {
		if (result == RESULT_NEXT) {
			AgentApp app = (AgentApp) getApplication();
	        app.mSettings.setSetupDone(true);
		}
		setResult(result);
		finish();
	}
}

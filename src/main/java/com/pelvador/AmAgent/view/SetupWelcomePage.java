/*
 * First wizard page: it shows the welcome layout with only a Next button, and the back key ends
 * the whole wizard with RESULT_EXIT.
 */
package com.pelvador.AmAgent.view;

import android.os.Bundle;

import com.pelvador.AmAgent.R;

public class SetupWelcomePage extends WizardActivity.WizardPage {

	public SetupWelcomePage() {
		mLayoutResId = R.layout.setup_welcome_page;
		mButtonsMask = WizardActivity.BUTTON_NEXT;
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setWizardTitle(R.string.welcome_page_title, 0);
	}

	@Override
	protected boolean onBackKeyPressed() {
		finishResult(WizardActivity.RESULT_EXIT);
		return true;
	}
}

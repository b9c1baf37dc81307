package com.pelvador.AmAgent.view;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvador.AmAgent.R;

/**
 * <p>Generic activity for use in implementing simple wizards.  You should extend
 * this and implement the wizard steps as a series of {@link WizardPage} instances
 * started with {@link #startChildActivity}.
 */
public class WizardActivity extends ActivityGroup {
    /**
     * These match Activity.RESULT_CANCELED (0), RESULT_FIRST_USER (1) and RESULT_OK (-1). A page
     * closed by the back button therefore reports the same code as the platform default.
     */
    public static final int RESULT_BACK = 0;
    public static final int RESULT_EXIT = 1;
    public static final int RESULT_NEXT = -1;
    
    /**
     * BACK and NEXT are both bits for mButtonsMask and ids for getWizardButton(), where 1 and 2
     * map to the two layout buttons.
     */
    public static final int BUTTON_NONE     = 0;
    public static final int BUTTON_BACK     = 1;
    public static final int BUTTON_NEXT     = 2;
    /**
     * Only valid as a mask. getWizardButton(BUTTON_BACK_NEXT) returns null because 3 is out of
     * range.
     */
    public static final int BUTTON_BACK_NEXT = (BUTTON_BACK | BUTTON_NEXT);
    
    static final String KEY_SAVED_CHILD = "S_CHILD";
 
    /**
     * Saves the class of the current child activity.
     * @see Activity#onSaveInstanceState
     */
    protected void onSaveInstanceState(Bundle outState) {
        Activity child = getCurrentActivity();
        if (child != null) {
            // Only the child's Class is stored, not its state. Class is Serializable, so it fits
            // in the Bundle.
            outState.putSerializable(KEY_SAVED_CHILD, child.getClass());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * If back key pressed, this default call back method is to call back button handler
     * @see WizardPage#onBackKeyPressed
     * @see android.app.ActivityGroup#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Activity child = getCurrentActivity();
            // Every child must be a WizardPage, or this cast throws ClassCastException.
            if (child != null && ((WizardPage) child).onBackKeyPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * start an Activity as a Wizard's child and show its content
     * @see android.app.LocalActivityManager#startActivity()
     *
     * @return the decor view of the started child
     */
    protected View startChildActivity(Class<?> activityClass) {
        LocalActivityManager lam = getLocalActivityManager();
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The manager id is the simple class name, so two page classes with the same simple name
        // in different packages share one id.
        Window window = lam.startActivity(
                activityClass.getSimpleName(), intent);
        View view = window.getDecorView();
        // The child's window decor becomes the group's whole content, replacing the previous
        // page's view.
        setContentView(view);
        return view;
    }

    /**
     * Simple extension of {@link Activity} that implements a wizard page and some more
     */
    public static class WizardPage extends Activity {
        // declare the default layout instead in subclass's
        // call initWizardButtons() if layout was set in onCreate()
        int mLayoutResId;

        /**
         * Both buttons are shown unless a subclass clears bits before onCreate() runs
         * initWizardButtons().
         */
        int mButtonsMask = BUTTON_BACK_NEXT;
        /**
         * getResult() reports RESULT_BACK until setResultEx() is called.
         */
        int mResultCode = RESULT_BACK; //default code

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Zero means the subclass sets its own layout and must call initWizardButtons()
            // itself.
            if (mLayoutResId != 0) {
                setContentView(mLayoutResId);
                initWizardButtons();
            }
        }

        /**
         * set title text for any page,
         * must have a {@link TextView} with id R.id.title_text on the
         * layout of this page.
         *
         * @param textId -- The new text to be displayed
         * @param iconId -- not used
         *
         * @see android.widget.TextView#setText()
         */
        public void setWizardTitle(int textId, int iconId) {
            TextView tv = (TextView) findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(textId);
            }
        }

        protected void initWizardButtons() {
            // Both wizard_button1 and wizard_button2 must exist in the layout; a missing one
            // throws NullPointerException here. Hidden buttons still get listeners.
            Button button = getWizardButton(BUTTON_BACK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onWizardBackButton();
                }
            });
            if ((mButtonsMask & BUTTON_BACK) == 0) {
                // INVISIBLE keeps the button's space, so the other button stays where it is.
                button.setVisibility(View.INVISIBLE);
            }
            button = getWizardButton(BUTTON_NEXT);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onWizardNextButton();
                }
            });
            if ((mButtonsMask & BUTTON_NEXT) == 0) {
                button.setVisibility(View.INVISIBLE);
            }
        }

        public void setWizardButton(int buttonId,
            int resId, boolean visible, boolean enabled) {
            Button button = getWizardButton(buttonId);
            if (button != null) {
                button.setText(resId);
                button.setEnabled(enabled);
                // INVISIBLE rather than GONE, so the layout does not shift.
                button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void setEnableWizardButton(int buttonId,
            boolean visible, boolean enabled) {
            Button button = getWizardButton(buttonId);
            if (button != null) {
                button.setEnabled(enabled);
                button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void setWizardButtonText(int buttonId, int labelId) {
            Button button = getWizardButton(buttonId);
            if (button != null) {
                button.setText(labelId);
            }
        }

        public final int getResult() {
            return mResultCode;
        }

        /**
         * The code is kept in mResultCode as well as set as the activity result, so getResult()
         * can read it back.
         */
        public final void setResultEx(int resultCode) {
            super.setResult(resultCode);
            mResultCode = resultCode;
        }

        public void finishResult(int resultCode) {
            setResultEx(resultCode);
            finish();
        }

        /**
         * To override in subclasses
         * @see Activity#onKeyDown(int, KeyEvent)
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A true return from onBackKeyPressed() consumes the key. The default returns true
            // after finishing with RESULT_BACK.
            if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyPressed()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * This is for WizardPage's use only
         */
        final Button getWizardButton(int buttonId) {
            // Index is buttonId - 1: BUTTON_BACK (1) maps to wizard_button1, BUTTON_NEXT (2) to
            // wizard_button2. BUTTON_NONE and BUTTON_BACK_NEXT get null.
            int[] resIds = {
                R.id.wizard_button1,
                R.id.wizard_button2,
            };
            int idx = buttonId - 1;
            if (idx >= 0 && idx < resIds.length) {
                return (Button) findViewById(resIds[idx]);
            }
            return null; // out range
        }

        protected boolean onBackKeyPressed() {
            onWizardBackButton();
            // Always consumed, so the platform's own back handling never runs for a page.
            return true;
        }

        protected void onWizardBackButton() {
            finishResult(RESULT_BACK);
        }

        protected void onWizardNextButton() {
            finishResult(RESULT_NEXT);
        }
    }
}

package com.pelvador.AmAgent;

import android.content.Context;
import android.content.Intent;

/**
 * <P>A base class for objects that track a particular piece of state: GPS, WiFi, etc.
 * The state values are tri-state: Enabled, Intermediate, and Disabled.
 * When transitioning from Intermediate to Enabled, or from Intermediate to Disabled,
 * the subclass passes the new state value to setActualState().<P>
 * When transitioning from an Enabled or Disabled to the opposite state,
 * the opposite intermediate state is pushed first (optional), followed by Enabled or Disabled.
 */
public abstract class StateTracker 
{
    // Descriptions of possible values for getTriState()
    public final static int STATE_DISABLED   = 0; // Power Off
    public final static int STATE_ENABLED    = 1; // Power On
    public final static int STATE_INTERMEDIATE = 2; // Power State is unknown
    public final static int STATE_TURNING_ON = 3;
    public final static int STATE_TURNING_OFF = 4;
    public final static int STATE_UNKNOWN    = 5; // Tracking Support is N/A
    
    private boolean mbInTransition; /// For ignoring actual state moving to INTERMEDIATE
    private boolean mbDeferredRequest; /// A request is waiting till the current transition completed.
    private Boolean mbActualState = null; /// Last actual state reported through setActualState()
    private Boolean mbIntendedState = null; /// The state last requested through setEnabled()
    /**
     * Starts at -1, which matches no STATE_* value, so the first setActualState() always notifies
     * the listener.
     */
    private int mPrevActualState = -1;

    /**
     * Context this object operates in.
     */
    Context mContext;

    /**
     * Listener for StateTracker events.
     */
    public interface StateListener {
        /**
         * Fired whenever the actual state of the tracker changes.
         * @param sender
         * @param actualState
         */
        void onStateChanged(StateTracker sender, int actualState);
    }
    /// The listener to use. Set with setListener() or the constructor.
    StateListener mListener;

    /////////////////////////////////////////////////////
    // PUBLIC METHODS
    /////////////////////////////////////////////////////

    protected StateTracker(Context context) {
        mContext = context;
    }

    protected StateTracker(Context context, StateListener listener) {
        this(context);
        setListener(listener);
    }

    public void setListener(StateListener listener) {
        mListener = listener;
    }

    /**
     * Request to change the state.
     * Always results in an INTERMEDIATE->(actual) transition.
     * If already in a transition, this call is deferred until the
     * current transition completes.
     * @param bEnable True for ENABLED state, false for DISABLED state.
     */
    public void setEnabled(boolean bEnable) {
        // Recorded even when the request is deferred, so only the latest request survives a
        // running transition. Several calls during one transition collapse into one retry.
        mbIntendedState = bEnable;
        if (mbInTransition) {
            // If currently in transition, then don't call the
            // requestStateChange() function.  Instead, defer
            // the request until the actual state reaches
            // ENABLED or DISABLED.
            mbDeferredRequest = true;

        } else {
            mbInTransition = true;
            requestStateChange(bEnable);
        }
    }

    /**
     * Turn my state on or off.
     * <p>Always results in an INTERMEDIATE->(actual) or (actual)->INTERMEDIATE->(actual)
     * transition.
     */
    public final void toggleState() {
        boolean newState = false; // default in case current state is indeterminate
        switch (getTriState()) {
            case STATE_DISABLED:
                newState = true;
                break;
            case STATE_ENABLED:
                newState = false;
                break;
            // While a transition runs, this flips the pending request rather than the actual
            // state. With no request yet, it falls back to disabling.
            case STATE_INTERMEDIATE:
                if (mbIntendedState != null) {
                    newState = !mbIntendedState;
                }
                break;
        }
        setEnabled(newState);
    }
    
    /**
     * Get the ternary state of the tracked object.
     * If the tracker is in a transition state, this
     * always returns STATE_INTERMEDIATE.
     * Otherwise, this delegates to getActualState().
     * @return Any of the STATE_* values.
     */
    public final int getTriState() {
        int actState;
        // The transition flag wins over the subclass report, so an issued request reads as
        // INTERMEDIATE even before the hardware moves.
        if (mbInTransition) {
            actState = STATE_INTERMEDIATE;
        } else {
            actState = getActualState(); // get tracker-specific state
            // TURNING_ON, TURNING_OFF, UNKNOWN and any other value collapse here, so callers only
            // ever see three values.
            if (actState != STATE_DISABLED && actState != STATE_ENABLED) {
                actState = STATE_INTERMEDIATE;
            }
        }
        return actState;
    }

    /////////////////////////////////////////////////////
    // PROTECTED, ABSTRACT, AND INTERIM METHODS
    /////////////////////////////////////////////////////

    /**
     * Fetch the hardware state of the tracked device.
     * Values other than STATE_ENABLED and STATE_DISABLED are reported
     * as STATE_INTERMEDIATE by getTriState().
     * @return One of STATE_*
     */
    public abstract int getActualState();

    /**
     * Initiate the request to change actual state.  Subclass-provided
     * method is called while the state indicator is in the intermediate
     * position.
     * @param enabled The new state requested.<ul>
     *                  <li>If true, try to make actual state ENABLED;</li>
     *                  <li>If false try to make actual state DISABLED.</li></ul>
     */
    protected abstract void requestStateChange(final boolean enabled);
    
    /**
     * Push actual state from subclass to manager.
     * When a transition ends and a request was deferred, the intended
     * state is requested again if it differs from the actual one.
     * @param actualState One of the STATE_* values.
     */
    protected final void setActualState(int actualState) {

        boolean bWasInTransition = mbInTransition;
        int nOldState = mPrevActualState;
        // INTERMEDIATE and UNKNOWN match no case. They leave the transition flag and the last
        // actual state untouched, but are still passed to the listener below.
        switch (actualState) {
            case STATE_DISABLED:
            	mbInTransition = false;
            	mbActualState = false;
                break;
            case STATE_ENABLED:
            	mbInTransition = false;
            	mbActualState = true;
                break;
            // A transition the subclass reports on its own, without setEnabled(), also marks the
            // tracker busy, so requests made meanwhile are deferred.
            case STATE_TURNING_ON:
            	mbInTransition = true;
                mbActualState = false;
                break;
            case STATE_TURNING_OFF:
            	mbInTransition = true;
            	mbActualState = true;
            	break;
        }

        // Only an ENABLED or DISABLED report that ends a transition can release a deferred
        // request.
        if (bWasInTransition && !mbInTransition) { // Leaving a transition
            if (mbDeferredRequest) {
                // retry attempt to change to the state we want.
                if ((mbActualState == null || mbIntendedState == null || !(mbIntendedState.equals(mbActualState))) && mbIntendedState != null) {
                    mbInTransition = true;
                    requestStateChange(mbIntendedState);
                }
                mbDeferredRequest = false;
            }
        }

        // Let others know we've changed.
        if (mListener != null) {
            // Repeated reports of the same value are suppressed. The listener runs after any
            // retried request, so the tracker may already be back in transition when it is called.
            if (nOldState != actualState) {
                mListener.onStateChanged(this, actualState);
            }
        }

        mPrevActualState = actualState;
    } 
    
    /**
     * Utility method for turning tracker on and off from toggle switches.
     * @return True if the tracked object is enabled or is attempting to.
     */
    public final boolean isEnabledOrEnabling() {
    	// Reads the subclass directly, ignoring the transition flag and any pending request.
    	int nState =getActualState();
    	return (nState == STATE_ENABLED || nState == STATE_TURNING_ON);
    }
    
    /**
     * Return the state we want to be in.
     */
    public final boolean isTurningOn(){
		// False until setEnabled() has been called at least once.
		if (mbIntendedState == null) return false;
		return mbIntendedState;
    }

    /**
     * Hook for an actual state change broadcast.
     */
    protected void onActualStateChanged(Context context, Intent intent) {
    }
    
    /**
     * Fetch any information stored as "additional" data
     * from the previous tracker state.
     * @return An indicator of whatever extra information may be
     *         relevant to the present state of the subclass.
     *         Format is subclass-dependent. null = not relevant.
     */
    public Object getLastDetailStateInfo() {
        return null;
    }

    public void registerReceiver() {
    }
    
    public void unregisterReceiver() {
    }
    
}

// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.wizards;

import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.models.Filter;
import com.evmelin.lcgg.csipsimple.utils.PreferencesWrapper;

import java.util.List;

/** How one kind of account is set up. */
public interface WizardIface {

	void setDefaultParams(PreferencesWrapper prefs);

	/** Filters to add for a newly created account; null for none. */
	List<Filter> getDefaultFilters(SipProfile account);

	/** Whether the SIP stack must restart after a new account. */
	boolean needRestart();
}

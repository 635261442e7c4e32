// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.wizards;

import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.models.Filter;
import com.evmelin.lcgg.csipsimple.utils.PreferencesWrapper;

import java.util.List;

/** A plain username/password account on one server: no extra settings, no filters. */
public class Basic implements WizardIface {

	@Override
	public void setDefaultParams(PreferencesWrapper prefs) {
	}

	@Override
	public List<Filter> getDefaultFilters(SipProfile account) {
		return null;
	}

	@Override
	public boolean needRestart() {
		return false;
	}
}

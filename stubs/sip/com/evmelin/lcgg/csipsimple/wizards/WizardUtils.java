// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.wizards;

public class WizardUtils {

	public static class WizardInfo {
		public final Class<?> classObject;

		public WizardInfo(Class<?> classObject) {
			this.classObject = classObject;
		}
	}

	/** Only "BASIC" is known; null for anything else. */
	public static WizardInfo getWizardClass(String wizardId) {
		if ("BASIC".equals(wizardId))
			return new WizardInfo(Basic.class);
		return null;
	}
}

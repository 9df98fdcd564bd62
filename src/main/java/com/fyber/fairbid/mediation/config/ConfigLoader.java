/*
 * Declares the listener that receives a loaded mediation config.
 */
package com.fyber.fairbid.mediation.config;

public interface ConfigLoader {
	interface MediationConfigListener {
		void onConfigLoaded(MediationConfig environmentResponse);
	}
}

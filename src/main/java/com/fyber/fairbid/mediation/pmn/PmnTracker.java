/*
 * Static debug logger for programmatic fallbacks and requests that is never instantiated; both
 * methods name the session from the response data.
 */
package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.ads.ProgrammaticRequest;

/**
 * Logs what happens to programmatic bids.
 */
public final class PmnTracker {

    private PmnTracker() {
    }

    public static void trackFallback(PmnResponseData responseData, String networkDisplayName, String reason) {
        // A null responseData is allowed and logs the session as null.
        Logger.debug("PmnTracker - fallback from " + networkDisplayName + " (session "
                + (responseData != null ? responseData.sessionId : null) + "): " + reason);
    }

    public static void trackProgrammatic(ProgrammaticRequest request, PmnResponseData responseData) {
        Logger.debug("PmnTracker - programmatic request " + request + " (session "
                + (responseData != null ? responseData.sessionId : null) + ")");
    }
}

// Stand-in for the marketplace SDK's response data (com.fyber.inneractive, a separate SDK): what an
// ad response says about itself; events carry it, and a loaded ad also holds its markup.
package com.fyber.inneractive.sdk.response;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;

public class ResponseData {
    public final String sessionId;
    public final String adNetwork;
    public UnitDisplayType unitDisplayType;
    public final int adType;
    public String markup;

    public ResponseData(String sessionId, String adNetwork, String contentId, String requestId,
                        UnitDisplayType unitDisplayType, int adType) {
        this.sessionId = sessionId;
        this.adNetwork = adNetwork;
        this.unitDisplayType = unitDisplayType;
        this.adType = adType;
    }

    @Override
    public String toString() {
        return "ResponseData{type=" + adType + ", network=" + adNetwork + ", session=" + sessionId + ", markup=" + markup + '}';
    }
}

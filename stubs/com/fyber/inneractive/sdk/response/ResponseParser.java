// Stand-in for the marketplace SDK's ad loading (com.fyber.inneractive, a separate SDK): it checks
// that an exchange markup is of the returned ad type and turns it into a loaded ResponseData.
package com.fyber.inneractive.sdk.response;

import android.text.TextUtils;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.events.AdResponseHeader;

import java.util.Locale;
import java.util.Map;

public final class ResponseParser {
    public static final String VERSION = "stand-in";

    private ResponseParser() {
    }

    /**
     * The loaded ad, or null when the markup is empty or not of the type (VAST must be a VAST
     * document, HTML and MRAID must hold markup).
     */
    public static ResponseData parse(ReturnedAdType type, String markup, Map<String, String> headers) {
        if (type == null || TextUtils.isEmpty(markup) || type == ReturnedAdType.RETURNED_ADTYPE_PMN) {
            return null;
        }
        if (type == ReturnedAdType.RETURNED_ADTYPE_VAST && !markup.trim().toUpperCase(Locale.ENGLISH).contains("<VAST")) {
            return null;
        }
        final ResponseData data = new ResponseData(headers.get(AdResponseHeader.SESSION_ID.key),
                headers.get(AdResponseHeader.AD_NETWORK.key), headers.get(AdResponseHeader.CONTENT_ID.key), null,
                UnitDisplayType.fromValue(headers.get(AdResponseHeader.AD_UNIT_DISPLAY_TYPE.key)), type.value);
        data.markup = markup;
        return data;
    }
}

// Stand-in for the marketplace SDK's event types (com.fyber.inneractive, a separate SDK).
package com.fyber.inneractive.sdk.events;

public enum EventType {
    FAIRBID_AUCTION_RESPONSE_PARSING_FAILED,
    FAIRBID_AUCTION_TIMEOUT,
    FAIRBID_AUCTION_FILL_DISCARDED,
    FAIRBID_AUCTION_SERVER_ERROR,
    GOW_CHANGE_STATE_EVENT
}

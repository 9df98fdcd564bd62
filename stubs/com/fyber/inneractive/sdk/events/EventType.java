// Stand-in for the marketplace SDK's event types (com.fyber.inneractive, a separate SDK).
package com.fyber.inneractive.sdk.events;

public enum EventType {
    FAIRBID_AUCTION_RESPONSE_PARSING_FAILED(880),
    FAIRBID_AUCTION_TIMEOUT(881),
    FAIRBID_AUCTION_FILL_DISCARDED(882),
    FAIRBID_AUCTION_SERVER_ERROR(883),
    GOW_CHANGE_STATE_EVENT(601);

    public final int value;

    EventType(int value) {
        this.value = value;
    }
}

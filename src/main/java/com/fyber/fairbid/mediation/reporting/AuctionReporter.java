/*
 * Builds and sends auction-related SDK events. The static report methods wrap one value (a
 * message, a placement id or a discarded network name) in SdkEvent attributes. They pass these to
 * AuctionEventSender along with response data, which is either passed in or read from auction
 * response headers, and AuctionEventSender builds and sends the event. Helper methods build
 * parameter maps from a placement fill and derive PmnResponseData from headers or from an ad type,
 * and getInstance creates one shared reporter on first use.
 */
package com.fyber.fairbid.mediation.reporting;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.auction.AuctionResponseHandler;
import com.fyber.fairbid.http.HeaderUtils;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.DipUtils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.pmn.PmnResponseData;
import com.fyber.fairbid.sdk.placements.PlacementFill;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.events.AdResponseHeader;
import com.fyber.inneractive.sdk.events.EventType;
import com.fyber.inneractive.sdk.events.SdkEvent;
import com.fyber.inneractive.sdk.response.ResponseData;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class AuctionReporter {

	private static AuctionReporter instance;
	private final AuctionEventSender sender;

	/**
	 * The instance is created on the first call, and the second null check inside the lock stops a
	 * thread that waited for the lock from creating another one.
	 */
	public static AuctionReporter getInstance() {
		if (instance == null) {
			synchronized (AuctionReporter.class) {
				if (instance == null) {
					instance = new AuctionReporter(new AuctionEventSender());
				}
			}
		}
		return instance;
	}

	public static void reportAuctionParsingFailed(AuctionResponseHandler handler, String errorMessage) {
		SdkEvent.Attributes eventAttributes = new SdkEvent.Attributes()
				.put("message", errorMessage);

		AuctionEventSender.send(EventType.FAIRBID_AUCTION_RESPONSE_PARSING_FAILED,
				eventAttributes,
				resultFromResponse(handler));
	}

	/**
	 * The placement id is added as an int attribute; the response data is null when the handler or
	 * its headers are missing.
	 */
	public static void reportAuctionTimeout(AuctionResponseHandler handler, int placementId) {
		SdkEvent.Attributes eventAttributes = new SdkEvent.Attributes()
				.put("placement_id", placementId);

		AuctionEventSender.send(EventType.FAIRBID_AUCTION_TIMEOUT,
				eventAttributes,
				resultFromResponse(handler));
	}

	public static void reportFillDiscarded(String discardedNetworkName, PmnResponseData pmnMetaData) {
		SdkEvent.Attributes eventAttributes = new SdkEvent.Attributes()
				.put("discarded_network_name", discardedNetworkName);

		AuctionEventSender.send(EventType.FAIRBID_AUCTION_FILL_DISCARDED, eventAttributes, pmnMetaData);
	}

	/**
	 * 创建一个事件地图参数
	 *
	 * @param placementId     放置id
	 * @param refreshInterval 刷新间隔
	 * @return 包含创建的放置参数的映射
	 */
	public final Map<String, Object> createPlacementParams(int placementId, int refreshInterval) {
		// Uses an anonymous HashMap subclass filled by an initializer block, so (7, 30) gives
		// {placement_id=7, refresh_interval=30}.
		return new HashMap<String, Object>() {{
			put("placement_id", placementId);
			put("refresh_interval", refreshInterval);
		}};
	}

	/**
	 * 创建事件参数映射
	 *
	 * @param placement 放置填充
	 * @param latency   延迟
	 * @param age       已存在时长
	 * @return 包含创建事件参数的映射
	 */
	public final Map<String, Object> createEventParams(PlacementFill placement, long latency, long age) {
		// Needs a fill with a placement, a network result, a network and an adapter, and a null at
		// any step throws NullPointerException.
		final int placementId = placement.placement.id;
		NetworkResult networkResult = placement.networkResult;
		String instanceId = networkResult.getNetwork().instanceId;
		String demandSource = getDemandSource(networkResult);
		String demandSourceVersion = networkResult.getNetworkAdapter().getMarketingVersion();
		return new HashMap<String, Object>() {{
			put("placement_id", placementId);
			put("instance_id", instanceId);
			put("demand_source", demandSource);
			put("demand_source_version", demandSourceVersion);
			put("latency", latency);
			put("age", age);
		}};
	}

	/**
	 * Returns null when the handler or its headers are null; otherwise the headers are turned into
	 * a map and read with an empty request id.
	 */
	public static PmnResponseData resultFromResponse(AuctionResponseHandler responseHandler) {
		PmnResponseData result = null;
		Header[] headers = null;
		if (responseHandler != null) {
			headers = responseHandler.responseHeaders;
		}
		if (headers != null) {
			result = fromHeaders(HeaderUtils.toMap(headers), "");
		}
		return result;
	}

	@NonNull
	public static PmnResponseData fromHeaders(@NonNull Map<String, String> headers, String requestId) {
		// A missing or empty ad type header gives 0, and a non-numeric value throws
		// NumberFormatException from parseInt.
		String adType = headers.get(AdResponseHeader.RETURNED_AD_TYPE.key);
		int adTypeInt = TextUtils.isEmpty(adType) ? 0 : Integer.parseInt(adType);

		String adNetwork = DipUtils.getOrDefault(headers, AdResponseHeader.AD_NETWORK.key, "UNKNOWN");
		String sessionId = DipUtils.getOrDefault(headers, AdResponseHeader.SESSION_ID.key, "99999999");
		String contentId = DipUtils.getOrDefault(headers, AdResponseHeader.CONTENT_ID.key, "default");
		UnitDisplayType adUnitDisplayType = UnitDisplayType.fromValue(DipUtils.getOrDefault(headers, AdResponseHeader.AD_UNIT_DISPLAY_TYPE.key, "default"));

		return new PmnResponseData(sessionId, adNetwork, contentId, requestId, adUnitDisplayType, adTypeInt);
	}

	@NonNull
	public static PmnResponseData forAdType(Constants.AdType adType) {
		// Starts from response data built with "UNKNOWN" and sets only the display type; any other
		// ad type leaves the display type as that constructor set it, and a null ad type throws
		// NullPointerException in the switch.
		PmnResponseData result = new PmnResponseData("UNKNOWN");

		switch (adType) {
			case REWARDED:
				result.unitDisplayType = UnitDisplayType.REWARDED;
				break;
			case INTERSTITIAL:
				result.unitDisplayType = UnitDisplayType.INTERSTITIAL;
				break;
			case BANNER:
				result.unitDisplayType = UnitDisplayType.BANNER;
				break;
		}
		return result;
	}

	private AuctionReporter(AuctionEventSender sender) {
		this.sender = sender;
	}

	public static String getDemandSource(NetworkResult networkResult) {
		// Bidders get a suffix, so an adapter named X gives "X_bidder" for a bidding network and
		// plain "X" for any other.
		String canonicalName = networkResult.getNetworkAdapter().getCanonicalName();
		if (networkResult.getNetwork().isBidder()) {
			canonicalName += "_bidder";
		}
		return canonicalName;
	}

	/**
	 * Copies each map entry into SdkEvent attributes and then sends them with the given response
	 * data, the same way the report methods do.
	 */
	public static void sendEvent(EventType eventType, Map<String, Object> eventParams,
								 ResponseData eventAttributesProvider) {
		SdkEvent.Attributes eventAttributes = new SdkEvent.Attributes();
		for (Map.Entry<String, Object> param : eventParams.entrySet()) {
			eventAttributes.put(param.getKey(), param.getValue());
		}

		AuctionEventSender.send(eventType, eventAttributes, eventAttributesProvider);
	}

	public static final class AuctionEventSender {
		AuctionEventSender() {}

		/**
		 * Static, so every report path calls it directly and needs no sender instance.
		 */
		public static void send(EventType eventType,
								SdkEvent.Attributes eventAttributes,
								ResponseData eventAttributesProvider) {

			new SdkEvent.Builder(eventType, null, eventAttributesProvider)
					.withAttributes(eventAttributes)
					.send();
		}

	}

}

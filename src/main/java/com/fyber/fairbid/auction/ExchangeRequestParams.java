/*
 * Builds the JSON body of an exchange auction request. The constructor renders a URL through an
 * SDK builder and keeps it parsed in uri. Most add methods read that URL's query parameters, group
 * them into one JSON object, store the object under a top-level key with addParam and return this
 * so calls chain. addClientParams also reads user info and the privacy settings in shared
 * preferences, and addMediationAuctionData describes the finished waterfall and the programmatic
 * networks of the placement. A JSON error inside a method is logged and that method's group is not
 * added, so the request can go out with fewer groups.
 */
package com.fyber.fairbid.auction;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.http.RequestParams;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.DipUtils;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.placements.PlacementRequest;
import com.fyber.fairbid.sdk.placements.WaterfallResult;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeRequestParams extends RequestParams {

    /**
     * The parsed form of the builder's URL. It is set once in the constructor and is the source of
     * the query parameters read by the add methods.
     */
    private Uri uri;

    /**
     * Prevents outside from creating an instance.
     */
    ExchangeRequestParams() {
        final com.fyber.inneractive.sdk.k.b builder = new com.fyber.inneractive.sdk.k.b("http://nourl.com");

        if (com.fyber.inneractive.sdk.b.b.a.a.c(com.fyber.inneractive.sdk.response.ReturnedAdType.RETURNED_ADTYPE_VAST)) {
            builder.a_4 = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.b = true;
            }
        }
        if (com.fyber.inneractive.sdk.b.b.a.a.c(com.fyber.inneractive.sdk.response.ReturnedAdType.RETURNED_ADTYPE_MRAID) ||
                com.fyber.inneractive.sdk.b.b.a.a.c(com.fyber.inneractive.sdk.response.ReturnedAdType.RETURNED_ADTYPE_HTML)) {
            builder.c_3 = true;
        }

        // uri is only parsed here, never requested; the add methods read their values from its
        // query string.
        uri = Uri.parse(builder.a());

        // Marks the body as JSON, matching the JSONObject groups that the methods below add.
        contentType = "application/json";
    }

    /**
     * Fills client_params. Age is added only when known and non-negative, and gender only when it
     * is MALE or FEMALE. Distributor and publisher user id are added only when non-empty, and the
     * bundle and advertising ids come from the URL. Privacy values are nested under privacy.
     */
    final ExchangeRequestParams addClientParams(ContextReference contextReference) {
        final JSONObject clientParams = new JSONObject();
        try {
            //age
            Integer age = UserInfo.getAgeFromBirthdate();
            if (age != null && age >= 0) {
                clientParams.put("age", age);
            }

            //gender
            Gender gender = UserInfo.getGender();
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }

            //distributor_id
            String distributor = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(distributor)) {
                clientParams.put("distributor_id", distributor);
            }

            //bundle_id
            clientParams.put("bundle_id", uri.getQueryParameter("bid"));

            //android advertising id
            clientParams.put("android_advertising_id", uri.getQueryParameter("aaid"));

            //privacy
            JSONObject privacyParams = new JSONObject();

            Context context = contextReference.getApp();

            //gdpr
            privacyParams.put("gdpr_privacy_consent",
                              context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE).getInt("gdpr_consent", -1) == 1);

            // The raw consent string, which is added encoded through DipUtils only when it exists.
            String gdprData = context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE).getString("gdpr_consent_data", null);
            if (gdprData != null) {
                privacyParams.put("gdpr_consent_data", DipUtils.encode(gdprData));
            }

            //Do_not_track Consent
            privacyParams.put("do_not_track", "true".equals(uri.getQueryParameter("dnt")));

            clientParams.put("privacy", privacyParams);

            //optional user param
            String publisherId = UserInfo.getRawUserId();
            if (!TextUtils.isEmpty(publisherId)) {
                clientParams.put("publisher_supplied_user_id", publisherId);
            }

            addParam("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }
        return this;
    }

    /**
     * Builds unit_params from the URL's keywords and app version plus the given placement and ad
     * unit ids; the two ids are always present because they are ints.
     */
    public final ExchangeRequestParams addUnitParams(int placementId, int adUnitId) {
        JSONObject unitParams = new JSONObject();
        try {
            //key words
            unitParams.put("keywords", uri.getQueryParameter("k"));

            //app version
            unitParams.put("app_version", uri.getQueryParameter("appv"));

            unitParams.put("placement_id", placementId);
            unitParams.put("unit_id", adUnitId);

            addParam("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }
        return this;
    }

    /**
     * Turns comma-separated lists from the URL into JSON arrays: api and protocols become
     * integers, e.g. "3,5" gives [3,5], while mimes stay strings. A list absent from the URL is
     * left out.
     */
    final ExchangeRequestParams addSdkParams() {
        JSONObject sdkParams = new JSONObject();
        try {
            String apiString = uri.getQueryParameter("api");
            if (apiString != null) {
                String[] apiArray = apiString.split(",");
                JSONArray apiJsonArray = new JSONArray();
                for (String api : apiArray) {
                    apiJsonArray.put(Integer.valueOf(api));
                }
                sdkParams.put("api", apiJsonArray);
            }

            String protocolsString = uri.getQueryParameter("protocols");
            if (protocolsString != null) {
                JSONArray protocolsJsonArray = new JSONArray();
                String[] protocolsArray = protocolsString.split(",");
                for (String protocol : protocolsArray) {
                    protocolsJsonArray.put(Integer.valueOf(protocol));
                }
                sdkParams.put("protocols", protocolsJsonArray);
            }

            String mimesString = uri.getQueryParameter("mimes");
            if (mimesString != null) {
                String[] mimesArray = mimesString.split(",");
                JSONArray mimesJsonArray = new JSONArray();
                for (String mime : mimesArray) {
                    mimesJsonArray.put(mime);
                }
                sdkParams.put("mimes", mimesJsonArray);
            }

            addParam("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }

        return this;
    }

    final ExchangeRequestParams addDeviceParams() {
        JSONObject deviceParams = new JSONObject();
        try {
            // height and width are parsed as integers from h and w; language, device model and the
            // comma-split input languages stay strings.
            deviceParams.put("height", Integer.valueOf(uri.getQueryParameter("h")));
            deviceParams.put("width", Integer.valueOf(uri.getQueryParameter("w")));
            deviceParams.put("language", uri.getQueryParameter("lng"));

            //device model
            deviceParams.put("device_model", uri.getQueryParameter("dml"));

            String languagesString = uri.getQueryParameter("in_lng");
            if (languagesString != null) {
                String[] languagesArray = languagesString.split(",");
                JSONArray languagesJsonArray = new JSONArray();
                for (String language : languagesArray) {
                    languagesJsonArray.put(language);
                }
                deviceParams.put("input_languages", languagesJsonArray);
            }

            addParam("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }

        return this;
    }

    /**
     * Copies nine location and carrier query parameters under readable keys as unparsed strings; a
     * parameter absent from the URL leaves its key out.
     */
    final ExchangeRequestParams addLocationParams() {
        JSONObject locationParams = new JSONObject();
        try {
            locationParams.put("mobile_country_code", uri.getQueryParameter("mcc"));
            locationParams.put("mobile_network_code", uri.getQueryParameter("mnc"));
            locationParams.put("network", uri.getQueryParameter("nt"));
            locationParams.put("latitude_longitude", uri.getQueryParameter("lg"));
            locationParams.put("zip", uri.getQueryParameter("zip"));
            locationParams.put("vertical_accuracy", uri.getQueryParameter("vacc"));
            locationParams.put("horizontal_accuracy", uri.getQueryParameter("hacc"));
            locationParams.put("time_accuracy", uri.getQueryParameter("tacc"));

            //carrier
            locationParams.put("carrier", uri.getQueryParameter("crn"));

            addParam("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }

        return this;
    }

    final ExchangeRequestParams addRequestParams() {
        JSONObject requestParams = new JSONObject();
        try {
            // demand_test_ad is sent only when the system property equals PMN_ENABLED exactly;
            // otherwise the key is absent rather than false.
            boolean isPmnEnabled = TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"), "PMN_ENABLED");
            if (isPmnEnabled) {
                requestParams.put("demand_test_ad", true);
            }

            requestParams.put("version", "2.2.0-fairbid-2.3.0");

            // cleartext traffic is always permitted before Android M
            int isSsl = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // secure ends up 1 only on Android M and later when the policy forbids cleartext
                // traffic, and 0 in every other case.
                isSsl = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() ? 0 : 1;
            }

            requestParams.put("secure", isSsl);

            // The f parameter is sent as an integer under supported_types_bitwise.
            requestParams.put("supported_types_bitwise", Integer.valueOf(uri.getQueryParameter("f")));

            addParam("request_params", requestParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting request params to json", e);

        }
        return this;
    }

    /**
     * Groups three parts under mediation_auction_data: bids from the finished waterfall,
     * programmatic bids built from the placement's networks, and the placement's exchangeData map
     * turned into an object.
     */
    public final ExchangeRequestParams addMediationAuctionData(WaterfallResult waterfall, PlacementRequest placement, List<PMNNetworkInfo> programmaticInfo) {
        JSONObject mediationAuctionData = new JSONObject();
        try {
            JSONArray mediationBids = buildMediationBids(waterfall);
            mediationAuctionData.put("mediation_bids", mediationBids);

            JSONArray programmaticBids = buildPmnBids(placement, programmaticInfo);
            mediationAuctionData.put("pmn_bids", programmaticBids);

            JSONObject auctionData = new JSONObject(placement.exchangeData);
            mediationAuctionData.put("exchange_data", auctionData);

            addParam("mediation_auction_data", mediationAuctionData);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }

        return this;
    }

    /**
     * Emits one entry per waterfall result whose outcome is fill, no fill, timeout or capped; any
     * other failure reason leaves requestOutcome empty, and that result is skipped. rank counts
     * every result, skipped ones included, so ranks can have gaps: results fill, other failure and
     * no fill give entries ranked 1 and 3.
     */
    @NonNull
    private static JSONArray buildMediationBids(@NonNull WaterfallResult waterfall) {
        JSONArray mediationBids = new JSONArray();
        try {
            int rank = 0;
            final NetworkResult auctionWinner = waterfall.winner;
            for (NetworkResult networkResult : waterfall.results) {
                rank++;

                String requestOutcome = "";
                final FetchResult fetchResult = networkResult.fetchResult;
                if (fetchResult.success) {
                    requestOutcome = "fill";
                } else {
                    final FetchFailure fetchFailure = fetchResult.getFetchFailure();
                    switch (fetchFailure.reason) {
                        case NO_FILL:
                            requestOutcome = "no_fill";
                            break;
                        case TIMEOUT:
                            requestOutcome = "timeout";
                            break;
                        case CAPPED:
                            requestOutcome = "capped";
                            break;
                    }
                }

                if (!TextUtils.isEmpty(requestOutcome)) {
                    JSONObject mediationBid = new JSONObject();
                    mediationBid.put("request_outcome", requestOutcome);
                    // Only the result equal to waterfall.winner gets winner=true; every other
                    // entry omits the key.
                    if (networkResult.equals(auctionWinner)) {
                        mediationBid.put("winner", true);
                    }

                    final NetworkModel networkModel = networkResult.getNetwork();
                    mediationBid.put("placement_id", networkModel.placementId);
                    JSONObject networkData = new JSONObject(networkModel.instanceData);
                    mediationBid.put("instance_data", networkData);
                    mediationBid.put("rank", rank);

                    mediationBids.put(mediationBid);
                }
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation bids to json", e);
        }

        return mediationBids;
    }

    /**
     * For each network model of the placement, looks up the matching programmatic info and adds a
     * bid only when pmnId, pmnAppId and pmnPlacement are all non-empty. pmnSession is optional and
     * is added only when non-empty.
     */
    @NonNull
    private static JSONArray buildPmnBids(PlacementRequest placement, List<PMNNetworkInfo> programmaticInfo) {
        JSONArray programmaticBids = new JSONArray();
        try {
            for (NetworkModel networkModel : placement.networkModels) {
                final PMNNetworkInfo compulsoryInfo = findPmnInfo(networkModel, programmaticInfo);

                if (compulsoryInfo == null || TextUtils.isEmpty(compulsoryInfo.pmnId) || TextUtils.isEmpty(compulsoryInfo.pmnAppId) || TextUtils.isEmpty(compulsoryInfo.pmnPlacement)) {
                    // compulsoryInfo may be null here, and string concatenation then prints it as
                    // null.
                    Logger.debug("Skipping network, as it has missing compulsory fields - " + compulsoryInfo);
                    continue;
                }

                JSONObject programmaticBid = new JSONObject();
                programmaticBid.put("pmn_id", compulsoryInfo.pmnId);
                programmaticBid.put("pmn_app_id", compulsoryInfo.pmnAppId);
                programmaticBid.put("pmn_placement", compulsoryInfo.pmnPlacement);

                if (!TextUtils.isEmpty(compulsoryInfo.pmnSession)) {
                    programmaticBid.put("pmn_session", compulsoryInfo.pmnSession);
                }

                JSONObject networkData = new JSONObject(networkModel.instanceData);
                programmaticBid.put("instance_data", networkData);

                programmaticBids.put(programmaticBid);
            }
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting programmatic bids to json", e);
        }

        return programmaticBids;
    }

    /**
     * Matches when the info's pmnId equals the model's network name and its pmnPlacement equals
     * the model's placement id. The first match in list order wins, and no match returns null.
     */
    @Nullable
    private static PMNNetworkInfo findPmnInfo(NetworkModel networkModel, @NonNull List<PMNNetworkInfo> programmaticInfo) {
        for (PMNNetworkInfo info : programmaticInfo) {
            if (info.pmnId.equals(networkModel.networkName) && info.pmnPlacement.equals(networkModel.placementId)) {
                return info;
            }
        }
        return null;
    }

}

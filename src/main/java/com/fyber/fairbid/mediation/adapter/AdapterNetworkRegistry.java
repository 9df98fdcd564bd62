/*
 * Shared registry of ad network names, with one set of disabled networks and one set for each of
 * the rewarded, interstitial and banner ad types. Callers fill the public sets directly and then
 * query by ad type. Any other ad type maps to an immutable empty set.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AdapterNetworkRegistry {

	public static final AdapterNetworkRegistry instance = new AdapterNetworkRegistry();

	public Set<String> disabledNetworks = new HashSet<>();

	public Set<String> rewardedNetworks = new HashSet<>();
	public Set<String> interstitialNetworks = new HashSet<>();
	public Set<String> bannerNetworks = new HashSet<>();

	public final boolean isNetworkDisabled(String network) {
		return disabledNetworks.contains(network);
	}

	/**
	 * Stops at the first given type that has at least one network; with no arguments it returns
	 * false.
	 */
	public final boolean hasNetworksFor(Constants.AdType... adTypes) {
		boolean hasNetworks = false;
		for (Constants.AdType adType : adTypes) {
			if (!getNetworks(adType).isEmpty()) {
				hasNetworks = true;
				break;
			}
		}
		return hasNetworks;
	}

	/**
	 * Returns a new set holding the union, so adding to it leaves the registry's sets unchanged; a
	 * network listed under several types appears once.
	 */
	public final Set<String> getNetworksFor(Constants.AdType... adTypes) {
		Set<String> networks = new HashSet<>();
		for (Constants.AdType adType : adTypes) {
			networks.addAll(getNetworks(adType));
		}
		return networks;
	}

	@NonNull
	private Set<String> getNetworks(@NonNull Constants.AdType adType) {
		switch (adType) {
			case REWARDED:
				return rewardedNetworks;
			case INTERSTITIAL:
				return interstitialNetworks;
			case BANNER:
				return bannerNetworks;
			default:
				return Collections.emptySet();
		}
	}

}

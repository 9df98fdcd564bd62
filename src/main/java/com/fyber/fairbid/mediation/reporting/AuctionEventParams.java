/*
 * Parameter map for auction events that copies the given parameters and then adds instance_id,
 * demand_source and demand_source_version, replacing any entries already under those keys. The
 * reporter and the three values are also kept as fields.
 */
package com.fyber.fairbid.mediation.reporting;

import java.util.HashMap;
import java.util.Map;

public final class AuctionEventParams extends HashMap<String, Object> {

	final AuctionReporter reporter;
	final String instanceId;
	final String demandSource;
	final String demandSourceVersion;

	public AuctionEventParams(AuctionReporter reporter, Map<String, Object> eventParameters, String instanceId, String demandSource, String demandSourceVersion) {
		super(eventParameters);
		this.reporter = reporter;
		this.instanceId = instanceId;
		this.demandSource = demandSource;
		this.demandSourceVersion = demandSourceVersion;
		put("instance_id", this.instanceId);
		put("demand_source", this.demandSource);
		put("demand_source_version", this.demandSourceVersion);
	}
}

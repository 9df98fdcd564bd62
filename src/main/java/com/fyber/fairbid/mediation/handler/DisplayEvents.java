/*
 * Carries ad display events on a single event stream. A DisplayedEvent (type 1) is built in one of
 * two ways: from a failed DisplayResult through emitDisplayError, with fromResult true and no ad
 * display, request or placement, or from a placement fill together with its ad display and
 * request. A FailedDisplayEvent (type 0) may carry a future of the placement fill, and its failed
 * flag is true when no future is given. Listeners added through addDisplayListener tell the kinds
 * apart with getEventType.
 */
package com.fyber.fairbid.mediation.handler;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.PlacementFill;

import java.util.concurrent.Executor;

/**
 * Tracks the results of ad display events.
 */
public final class DisplayEvents {

	/**
	 * 跟踪所有事件
	 */
	public final EventStream<DisplayEvent> events = EventStream.create();

	/**
	 * 通知显示错误
	 */
	public final void emitDisplayError(@NonNull AdType adType, int placementId, @NonNull DisplayResult failedResult) {
		events.sendEvent(new DisplayedEvent(adType, placementId, failedResult));
	}

	/**
	 * 添加监听器
	 */
	public final void addDisplayListener(@NonNull EventStream.EventListener<DisplayEvent> listener,
										 @NonNull Executor executor) {
		events.addListener(listener, executor);
	}

	/**
	 * 广告显示事件，类型为 1
	 */
	public static final class DisplayedEvent extends DisplayEvent {

		/**
		 * 失败时的显示结果
		 */
		final DisplayResult result;

		/**
		 * 用于观察渲染广告的结果
		 */
		final com.fyber.fairbid.common.lifecycle.AdDisplay adDisplay;

		/**
		 * 中介请求
		 */
		final MediationRequest request;

		/**
		 * 放置填充
		 */
		final PlacementFill placement;

		/**
		 * 由显示结果创建时为 true
		 */
		final boolean fromResult;

		/**
		 * In this failure form every field except the result stays null, so readers must check
		 * fromResult before using them.
		 */
		DisplayedEvent(@NonNull AdType adType, int placementId,
					   DisplayResult result) {
			super(adType, placementId);
			this.result = result;
			this.adDisplay = null;
			this.request = null;
			this.placement = null;
			this.fromResult = true;
		}

		public DisplayedEvent(@NonNull PlacementFill placement,
							  @NonNull com.fyber.fairbid.common.lifecycle.AdDisplay adDisplay,
							  @NonNull MediationRequest request) {
			// The ad type and id come from the fill's placement, so the fill and its placement
			// must both be non-null.
			super(placement.placement.adType, placement.placement.id);
			this.placement = placement;
			this.adDisplay = adDisplay;
			this.request = request;
			this.fromResult = false;
			this.result = null;
		}

		@Override
		public final int getEventType() {
			return 1;
		}
	}

	/**
	 * 类型为 0 的显示事件
	 */
	public static final class FailedDisplayEvent extends DisplayEvent {

		/**
		 * 放置填充的 future
		 */
		final com.fyber.fairbid.common.concurrency.ObservableFuture<PlacementFill> future;

		/**
		 * 没有 future 时为 true
		 */
		final boolean failed;

		public FailedDisplayEvent(@NonNull AdType adType, int placementId,
								  @NonNull com.fyber.fairbid.common.concurrency.ObservableFuture<PlacementFill> future) {
			super(adType, placementId);
			this.future = future;
			this.failed = false;
		}

		/**
		 * In this form the future is null, so readers must check failed before using it.
		 */
		public FailedDisplayEvent(@NonNull AdType adType, int placementId) {
			super(adType, placementId);
			this.future = null;
			this.failed = true;
		}

		@Override
		public final int getEventType() {
			return 0;
		}
	}

	public static abstract class DisplayEvent {
		final AdType adType;
		final int placementId;

		DisplayEvent(AdType adType, int placementId) {
			this.adType = adType;
			this.placementId = placementId;
		}

		/**
		 * 0：FailedDisplayEvent，1：DisplayedEvent
		 */
		public abstract int getEventType();
	}
}

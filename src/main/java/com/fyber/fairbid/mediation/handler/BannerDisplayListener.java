/*
 * Turns banner display events into calls on the app's banner listener. Only banner events of type
 * 1 pass the filter. An event built from a failed display result yields a single error. An event
 * that carries an ad display subscribes to that display's result stream, its completion future and
 * its first click. Every callback runs on the given executor, reads the listener from the atomic
 * reference at that moment and does nothing when none is set; the ad-display callbacks also do
 * nothing once the request is cancelled.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.handler.DisplayEvents.DisplayEvent;
import com.fyber.fairbid.mediation.handler.DisplayEvents.DisplayedEvent;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerDisplayListener implements EventStream.EventListener {

	private final ScheduledExecutorService scheduler;
	private final Executor executor;

	/**
	 * Public so callers can set or clear it, and each callback reads it only when it runs, so a
	 * swap affects only notifications not yet delivered.
	 */
	public final AtomicReference<BannerListener> listener = new AtomicReference<>();

	public BannerDisplayListener(ScheduledExecutorService scheduler, Executor executor) {
		this.scheduler = scheduler;
		this.executor = executor;
	}

	@Override
	public final void onEvent(Object eventObject) {
		// The cast expects the stream to carry only DisplayEvent objects, and any other object
		// throws ClassCastException; type 1 is what DisplayedEvent reports, so the later downcast
		// matches the filter.
		final DisplayEvent displayEvent = (DisplayEvent) eventObject;
		// 只处理横幅的显示事件（类型 1）
		if(displayEvent.adType != Constants.AdType.BANNER || displayEvent.getEventType() != 1) {
			return;
		}

		final DisplayedEvent displayedEvent = (DisplayedEvent) displayEvent;

		// Events built from a failed result have a null request and a null ad display, so they are
		// reported as one error and the method returns before reading those fields.
		if (displayedEvent.fromResult) {
			this.executor.execute(new Runnable() {
				@Override
				public final void run() {
					BannerListener bannerListener = listener.get();
					if (bannerListener != null) {
						bannerListener.onError(Integer.toString(displayEvent.placementId), new BannerError() {
							@Override
							public final String getErrorMessage() {
								return displayedEvent.result.getErrorMessage();
							}

							@Override
							public final RequestFailure getFailure() {
								return displayedEvent.result.getRequestFailure();
							}
						});
					}
				}
			});
			return;
		}

		final MediationRequest request = displayedEvent.request;
		final int placementId = displayEvent.placementId;
		// For refresh requests no result listener is added and display failures are not reported,
		// but shows and clicks still are.
		boolean isRefresh = request.isRefresh;

		AdDisplay adDisplay = displayedEvent.adDisplay;

		// 把ad得到的结果转播给用户
		if (!isRefresh) {
			// Each result sent on the display stream reaches this listener: success becomes
			// onLoad, and failure becomes onError with the result's message and failure kind.
			adDisplay.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
				@Override
				public final void onEvent(DisplayResult result) {
					if (request.isCancelled) {
						return;
					}

					// 如果显示成功，转发给监听器
					if (result.success) {
						BannerListener bannerListener = listener.get();
						if (bannerListener != null) {
							bannerListener.onLoad(Integer.toString(placementId));
						}
						return;
					}

					// 显示失败，通知监听器
					BannerListener bannerListener = listener.get();
					if (bannerListener != null) {
						bannerListener.onError(Integer.toString(placementId), new BannerError() {
							@Override
							public final String getErrorMessage() {
								return result.getErrorMessage();
							}

							@Override
							public final RequestFailure getFailure() {
								return result.getRequestFailure();
							}
						});
					}
				}
			}, executor);
		}

		// 显示完成时通知展示或错误
		adDisplay.adDisplayedListener.addCompletionListener(new SettableFuture.Listener<Boolean>() {
			@Override
			public final void onComplete(Boolean isDisplayed, Throwable throwable) {
				if (request.isCancelled) {
					return;
				}

				// A null value, as when the future completes with an exception, counts as not
				// displayed, and the Boolean is unboxed only after the null check.
				if (isDisplayed != null && isDisplayed) {
					ImpressionData impressionData = ImpressionDataFactory.create(displayedEvent, true);
					BannerListener bannerListener = listener.get();
					if (bannerListener != null) {
						bannerListener.onShow(Integer.toString(placementId), impressionData);
					}
					return;
				}

				if (!isRefresh) {
					// The fallback names the placement, so placement 42 gives "Unknown error while
					// displaying banner - 42"; a throwable whose message is null still passes
					// null.
					String unknownMsg = "Unknown error while displaying banner - " + placementId;
					final String errorMessage = throwable != null ? throwable.getMessage() : unknownMsg;
					BannerError bannerError = new BannerError() {
						@Override
						public final String getErrorMessage() {
							return errorMessage;
						}

						@Override
						public final RequestFailure getFailure() {
							return RequestFailure.UNKNOWN;
						}
					};
					BannerListener bannerListener = listener.get();
					if (bannerListener != null) {
						bannerListener.onError(Integer.toString(placementId), bannerError);
					}
				}
			}
		}, executor);

		// 转移点击至侦听器
		adDisplay.clickEventStream.getFirstEventFuture().addListener(new Runnable() {
			@Override
			public final void run() {
				if (request.isCancelled) {
					return;
				}
				// Reached once, when the first click event on the stream completes its future, so
				// later clicks are not forwarded.
				BannerListener bannerListener = listener.get();
				if (bannerListener != null) {
					bannerListener.onClick(Integer.toString(placementId));
				}
			}
		}, executor);
	}
}

/*
 * Runnable that reports a failed banner load for one placement to the controller's banner
 * listener, logging the callback first and supplying a default reason when none was given.
 */
package com.ironsource.sdk.controller;

import android.util.Log;

import com.ironsource.sdk.controller.AdController.BannerLoadDispatcher;

final class BannerLoadFailTask /* package */ implements Runnable{
	private BannerLoadDispatcher dispatcher;
	private String errorMessage;
	private String placementId;

	BannerLoadFailTask(BannerLoadDispatcher dispatcher, String errorMessage, String placementId) {
		this.dispatcher = dispatcher;
		this.errorMessage = errorMessage;
		this.placementId = placementId;
	}

	@Override
	public final void run() {
		Log.d(dispatcher.controller.logTag, "onLoadBannerFail()");
		String reason = errorMessage;
		// A null message is replaced, so the listener never gets a null reason; an empty string
		// passes through unchanged.
		if (reason == null) {
			reason = "We're sorry, some error occurred. we will investigate it";
		}
		dispatcher.controller.bannerListener.onBannerLoadFail(placementId, reason);
	}
	
}

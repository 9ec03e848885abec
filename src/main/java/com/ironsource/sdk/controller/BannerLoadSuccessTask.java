/*
 * Runnable that passes a loaded banner and its placement id to the controller's banner listener,
 * logging the callback first.
 */
package com.ironsource.sdk.controller;

import android.util.Log;

import com.ironsource.sdk.controller.AdController.BannerLoadDispatcher;
import com.ironsource.sdk.data.LoadedBanner;

final class BannerLoadSuccessTask /* package */ implements Runnable{

	private BannerLoadDispatcher dispatcher;
	private String placementId;
	private LoadedBanner banner;
	
	BannerLoadSuccessTask(BannerLoadDispatcher dispatcher, String placementId, LoadedBanner banner) {
		this.dispatcher = dispatcher;
		this.placementId = placementId;
		this.banner = banner;
	}

	@Override
	public final void run() {
		Log.d(dispatcher.controller.logTag, "onBannerLoadSuccess()");
		// The listener is read through the dispatcher when the task runs, not when it is built, so
		// the listener set at run time gets the call.
		dispatcher.controller.bannerListener.onBannerLoadSuccess(placementId, banner);
	}
	
}

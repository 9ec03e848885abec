package com.ironsource.sdk.controller;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.sdk.data.LoadedBanner;

/**
 * Stand-in for the ad SDK's controller (the ad SDK can't be had here): it holds the banner
 * listener, and its dispatcher runs the banner-load tasks on the main thread.
 */
public class AdController {
    public interface BannerListener {
        void onBannerLoadSuccess(String placementId, LoadedBanner banner);

        void onBannerLoadFail(String placementId, String reason);
    }

    String logTag = "AdController";
    BannerListener bannerListener;

    public AdController(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public class BannerLoadDispatcher {
        final AdController controller = AdController.this;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void onBannerLoadSuccess(String placementId, LoadedBanner banner) {
            mainHandler.post(new BannerLoadSuccessTask(this, placementId, banner));
        }

        public void onBannerLoadFail(String placementId, String message) {
            mainHandler.post(new BannerLoadFailTask(this, message, placementId));
        }
    }
}

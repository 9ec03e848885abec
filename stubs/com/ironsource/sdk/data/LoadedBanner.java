package com.ironsource.sdk.data;

/**
 * Stand-in for the ad SDK's loaded banner (the ad SDK can't be had here); the banner tasks only
 * hand it on.
 */
public class LoadedBanner {
}

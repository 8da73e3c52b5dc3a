package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter: its class keys the AdMob extras of a
 * request.
 */
public class AdMobAdapter {
}

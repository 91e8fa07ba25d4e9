package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads video controller type; the ad service is not rebuilt here.
 * It has no members.
 */
public class VideoController {
}

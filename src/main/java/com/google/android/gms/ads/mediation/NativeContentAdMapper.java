/*
 * Adds a content ad's headline, images, body, logo, call to action, advertiser and video
 * controller to NativeAdMapper. Each is a private field with a final setter and getter. Values are
 * stored by reference without checks, and the class stays abstract though it declares no abstract
 * methods.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/**
 * Each getter returns what its setter last stored, or null until then. Setters accept null and
 * simply overwrite.
 */
public abstract class NativeContentAdMapper extends NativeAdMapper {

	private String headline;
	private List<NativeAd.Image> images;
	private String body;
	private NativeAd.Image logo;
	private String callToAction;
	private String advertiser;
	private VideoController videoController;


	public final String getHeadline() {
		return this.headline;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show in later calls.
	 */
	public final List<NativeAd.Image> getImages() {
		return this.images;
	}

	public final String getBody() {
		return this.body;
	}

	public final NativeAd.Image getLogo() {
		return this.logo;
	}

	public final String getCallToAction() {
		return this.callToAction;
	}

	public final String getAdvertiser() {
		return this.advertiser;
	}

	public final VideoController getVideoController() {
		return this.videoController;
	}

	public final void setHeadline(String value) {
		this.headline = value;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getImages().
	 */
	public final void setImages(List<NativeAd.Image> images) {
		this.images = images;
	}

	public final void setBody(String value) {
		this.body = value;
	}

	public final void setLogo(NativeAd.Image image) {
		this.logo = image;
	}

	public final void setCallToAction(String value) {
		this.callToAction = value;
	}

	public final void setAdvertiser(String value) {
		this.advertiser = value;
	}

	/**
	 * The controller is held by reference, not copied.
	 */
	public final void setVideoController(VideoController controller) {
		this.videoController = controller;
	}

}

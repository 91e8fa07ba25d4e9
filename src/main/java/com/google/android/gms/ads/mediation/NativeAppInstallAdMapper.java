/*
 * Adds the assets of an app install ad to NativeAdMapper's flags and extras, as nine private
 * fields, each with a final setter and getter. A subclass fills them and callers read them back;
 * nothing validates or copies the values. The class stays abstract, though it declares no abstract
 * methods.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/**
 * Each getter returns what its setter last stored. Until then it is null, or 0.0 for
 * getStarRating(). Setters accept null and simply overwrite.
 */
public abstract class NativeAppInstallAdMapper extends NativeAdMapper {

	private String headline;
	private List<NativeAd.Image> images;
	private String body;
	private NativeAd.Image icon;
	private String callToAction;
	private double starRating;
	private String store;
	private String price;
	private VideoController videoController;

	public final String getHeadline() {
		return this.headline;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it also change what later calls
	 * return.
	 */
	public final List<NativeAd.Image> getImages() {
		return this.images;
	}

	public final String getBody() {
		return this.body;
	}

	public final NativeAd.Image getIcon() {
		return this.icon;
	}

	public final String getCallToAction() {
		return this.callToAction;
	}

	public final double getStarRating() {
		return this.starRating;
	}

	public final String getStore() {
		return this.store;
	}

	public final String getPrice() {
		return this.price;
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

	public final void setIcon(NativeAd.Image image) {
		this.icon = image;
	}

	public final void setCallToAction(String value) {
		this.callToAction = value;
	}

	/**
	 * No range check: a negative, NaN or very large rating is stored as given.
	 */
	public final void setStarRating(double value) {
		this.starRating = value;
	}

	public final void setStore(String value) {
		this.store = value;
	}

	public final void setPrice(String value) {
		this.price = value;
	}

	/**
	 * The controller is held by reference, not copied.
	 */
	public final void setVideoController(VideoController controller) {
		this.videoController = controller;
	}

}

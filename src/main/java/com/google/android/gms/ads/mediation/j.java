package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/**
 * Each getter returns what its setter last stored. Until then it is null, or 0.0 for k(). Setters
 * accept null and simply overwrite.
 */
public abstract class j extends i {

	private String e;
	private List<NativeAd.a> f;
	private String g;
	private NativeAd.a h;
	private String i;
	private double j;
	private String k;
	private String l;
	private com.google.android.gms.ads.e m;

	public final String f() {
		return this.e;
	}

	public final List<NativeAd.a> g() {
		return this.f;
	}

	public final String h() {
		return this.g;
	}

	public final NativeAd.a i() {
		return this.h;
	}

	public final String j() {
		return this.i;
	}

	public final double k() {
		return this.j;
	}

	public final String l() {
		return this.k;
	}

	public final String m() {
		return this.l;
	}

	public final com.google.android.gms.ads.e n() {
		return this.m;
	}

	public final void a(String value) {
		this.e = value;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through g().
	 */
	public final void a(List<com.google.android.gms.ads.formats.NativeAd.a> images) {
		this.f = images;
	}

	public final void b(String value) {
		this.g = value;
	}

	public final void a(com.google.android.gms.ads.formats.NativeAd.a image) {
		this.h = image;
	}

	public final void c(String value) {
		this.i = value;
	}

	public final void a(double value) {
		this.j = value;
	}

	public final void d(String value) {
		this.k = value;
	}

	public final void e(String value) {
		this.l = value;
	}

	public final void a(com.google.android.gms.ads.e controller) {
		this.m = controller;
	}

}

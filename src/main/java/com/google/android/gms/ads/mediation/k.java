package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/**
 * Each getter returns what its setter last stored, or null until then. Setters accept null and
 * simply overwrite.
 */
public abstract class k extends i {

	private String e;
	private List<NativeAd.a> f;
	private String g;
	private NativeAd.a h;
	private        String i;
	private        String j;
	private        com.google.android.gms.ads.e      k;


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

	public final String k() {
		return this.j;
	}

	public final com.google.android.gms.ads.e l() {
		return this.k;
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

	public final void d(String value) {
		this.j = value;
	}

	public final void a(com.google.android.gms.ads.e controller) {
		this.k = controller;
	}

}

/*
 * Base for mapping a native ad into one common shape: it holds two override flags, an extras
 * Bundle and an AdChoices view, and offers empty View hooks and recordImpression for subclasses to
 * override. The flag setters and getters and getExtras are final, so a subclass can change the
 * flags only by writing the protected fields directly.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.a.on;

@on
public abstract class NativeAdMapper {

   /**
    * Both flags start false and change only through setOverrideImpressionRecording,
    * setOverrideClickHandling or subclasses.
    */
   protected boolean mOverrideImpressionRecording = false;
   protected boolean mOverrideClickHandling = false;
   /**
    * One Bundle per instance. getExtras() returns this same object, so edits made by callers are
    * kept.
    */
   protected Bundle mExtras = new Bundle();
   /**
    * No setter exists here, so getAdChoicesContent returns null unless a subclass assigns this
    * field.
    */
   protected View mAdChoicesContent;


   public void a(View view) {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}
   public final void setOverrideImpressionRecording(boolean value) {
      this.mOverrideImpressionRecording = value;
   }

	public final boolean getOverrideImpressionRecording() {
		return mOverrideImpressionRecording;
	}


	public void b(View view) {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}

	public final void setOverrideClickHandling(boolean value) {
		this.mOverrideClickHandling = value;
	}

	public final boolean getOverrideClickHandling() {
		return mOverrideClickHandling;
	}


	public final Bundle getExtras() {
		return this.mExtras;
	}

	public void c(View view){
	}

	public View getAdChoicesContent() {
		return mAdChoicesContent;
	}

	public void recordImpression() {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}
}

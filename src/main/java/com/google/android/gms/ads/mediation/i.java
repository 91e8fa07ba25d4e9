package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.a.on;

@on
public abstract class i {

   /**
    * Both flags start false and change only through a(boolean), b(boolean) or subclasses.
    */
   protected boolean a = false;
   protected boolean b = false;
   /**
    * One Bundle per instance. c() returns this same object, so edits made by callers are kept.
    */
   protected Bundle c = new Bundle();
   protected View d;


   public void a(View view) {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}
   public final void a(boolean value) {
      this.a = value;
   }

	public final boolean a() {
		return a;
	}


	public void b(View view) {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}

	public final void b(boolean value) {
		this.b = value;
	}

	public final boolean b() {
		return b;
	}


	public final Bundle c() {
		return this.c;
	}

	public void c(View view){
	}

	public View d() {
		return d;
	}

	public void e() {
		//Does nothing by default, can be overridden to add specific functionality in subclasses
	}
}

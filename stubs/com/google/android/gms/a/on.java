package com.google.android.gms.a;

/**
 * Stand-in for a Google Play services annotation; the service is not rebuilt here. It only marks
 * classes and carries no meaning.
 */
public @interface on {
}

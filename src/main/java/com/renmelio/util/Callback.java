/*
 * Generic counterpart that hands back one typed result through onResult.
 */
package com.renmelio.util;

public interface Callback<T> {
	void onResult(T result);
}

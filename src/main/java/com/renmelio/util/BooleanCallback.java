/*
 * Receives a single boolean result through onResult.
 */
package com.renmelio.util;

public interface BooleanCallback {
	void onResult(boolean result);
}

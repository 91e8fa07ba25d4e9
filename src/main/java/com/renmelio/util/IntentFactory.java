/*
 * Builds intents without starting them; starting them and reading any result is left to the
 * caller.
 */
package com.renmelio.util;

import android.content.Intent;

public class IntentFactory {

	/** Picks one image from the gallery. */
	public static Intent galleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		return intent;
	}
}

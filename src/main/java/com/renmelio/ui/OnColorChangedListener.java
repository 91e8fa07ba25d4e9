/*
 * Callback that passes a single int color to its listener.
 */
package com.renmelio.ui;

public interface OnColorChangedListener 
{
	void onColorChanged(int color);
}

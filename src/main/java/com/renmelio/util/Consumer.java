/*
 * Accepts items through submit, or through submitAndWait with a copyPixels flag.
 */
package com.renmelio.util;

public interface Consumer<T> {
	public void submit(T obj);
	public void submitAndWait(T obj, boolean copyPixels);
}

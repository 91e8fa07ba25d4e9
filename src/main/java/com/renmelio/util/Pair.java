/*
 * Mutable holder for two values of independent types, exposed as public fields.
 */
package com.renmelio.util;

public class Pair<P, Q> {
	public P first;
	public Q second;

	public Pair(P first, Q second) {
		this.first = first;
		this.second = second;
	}
}

package com.renmelio.util;

import android.os.Parcel;

import java.io.InvalidClassException;

/**
 * Implemented by objects that fill their own fields from a Parcel, reading in the same order the
 * fields were written.
 */
public interface ParcelReadable {
	/**
     * Reads properties of this object from a parcel.
     * 
     * @param src The parcel object.
     * @throws InvalidClassException
     */
	public void readFromParcel (Parcel src) throws InvalidClassException;
}

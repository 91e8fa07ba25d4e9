/*
 * Encodes values into Android Parcels and converts them to and from byte arrays, mainly for
 * passing through Intent extras. Nullable values share one layout: a flag byte that is 0 for null,
 * or 1 followed by the value. Each write method has a read method that consumes the same layout.
 * The byte-array helpers obtain a temporary Parcel, marshall or unmarshall it, rewind before
 * reading and recycle it before returning.
 */
package com.renmelio.util;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

public class ParcelHelper {

	public static void writeNullableString(Parcel parcel, String text) {
		if (text == null) {
			parcel.writeByte((byte)0);
		}
		else {
			parcel.writeByte((byte)1);
			parcel.writeString(text);
		}
	}

	public static String readNullableString(Parcel parcel) {
		String s = null;
		if (parcel.readByte() != 0) {
			s = parcel.readString();
		}
		return s;
	}

	public static void writeUri(Parcel parcel, Uri uri) {
		if (uri == null) {
			parcel.writeByte((byte)0);
		}
		else {
			parcel.writeByte((byte)1);
			// Stored as its string form and rebuilt with Uri.parse on read.
			parcel.writeString(uri.toString());
		}
	}

	public static Uri readUri(Parcel parcel) {
		Uri uri = null;
		if (parcel.readByte() != (byte)0) {
			uri = Uri.parse(parcel.readString());
		}
		return uri;
	}

	public static void writeMatrix(Parcel parcel, Matrix matrix) {
		if (matrix == null) {
			parcel.writeByte((byte)0);
		}
		else {
			parcel.writeByte((byte)1);
			float[] values = valuesCache.get();
			matrix.getValues(values);
			// Readers fill a 9-element array, so the stored array must hold exactly the matrix's 9
			// values.
			parcel.writeFloatArray(values);
		}
	}

	public static Matrix readMatrix(Parcel parcel) {
		Matrix matrix = null;
		if (parcel.readByte() != (byte)0) {
			float[] values = valuesCache.get();
			parcel.readFloatArray(values);
			matrix = new Matrix();
			matrix.setValues(values);
		}
		return matrix;
	}

	/**
	 * Returns false and leaves matrixToSet unchanged when the flag byte marks null.
	 */
	public static boolean readMatrixInto(Parcel parcel, Matrix matrixToSet) {
		if (parcel.readByte() == (byte)0) {
			return false;
		}
		float[] values = valuesCache.get();
		parcel.readFloatArray(values);
		matrixToSet.setValues(values);
		return true;
	}


	// per-thread scratch array holding a matrix's 9 values, reused across calls.
	private static ThreadLocal<float[]> valuesCache = new ThreadLocal<float[]>() {
			@Override
			protected float[] initialValue() {
				// Each thread gets its own array on first use, so calls from different threads
				// never share one.
				return createBuffer();
			}
			float[] createBuffer() {
				return new float[9];
			}
		};


	public static byte[] matrixToBytes(Matrix matrix) {
		Parcel parcel = Parcel.obtain();
		ParcelHelper.writeMatrix(parcel, matrix);
		byte[] data = parcel.marshall();
		parcel.recycle();
		return data;
	}

	public static byte[] parcelableToBytes(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();
		parcel.recycle();
		return data;
	}
	
	/**
	 * The leading flag byte lets a null list round-trip: listFromBytes returns null for it rather
	 * than an empty list.
	 */
	public static <T> byte[] listToBytes(List<T> list) {
		Parcel parcel = Parcel.obtain();
		if (list == null) {
			parcel.writeByte((byte)0);
		}
		else {
			parcel.writeByte((byte)1);
			parcel.writeList(list);
		}
		byte[] data = parcel.marshall();
		parcel.recycle();
		return data;
	}


	@SuppressWarnings("unchecked")
	public static <T> List<T> listFromBytes(byte[] data, ClassLoader loader) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		List<T> list = null;
		// The loader is used to instantiate the list's elements while reading.
		if (parcel.readByte() != (byte)0) {
			list = (List<T>)parcel.readArrayList(loader); 
		}
		parcel.recycle();
		return list;
	}


	/**
	 * Data from matrixToBytes includes the flag, so a null matrix comes back as null.
	 */
	public static Matrix matrixFromBytes(byte[] data) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		Matrix matrix = readMatrix(parcel);
		parcel.recycle();
		return matrix;
	}

	/**
	 * Returns null when the Intent has no byte-array extra under that name.
	 */
	public static Matrix readMatrixExtra(Intent intent, String extraName) {
		byte[] matrixData = intent.getByteArrayExtra(extraName);
		if (matrixData == null)
			return null;
		return matrixFromBytes(matrixData);
	}


	public static <T> List<T> readListExtra(Intent intent, String extraName, ClassLoader loader) {
		byte[] listData = intent.getByteArrayExtra(extraName);
		if (listData == null) {
			return null;
		}
		return listFromBytes(listData, loader);
	}


	/**
	 * The extra is required: a missing one is passed to AppUtils.check as false.
	 */
	public static void restoreFromExtra(ParcelReadable pr, Intent intent, String extraName) {
		byte[] data = intent.getByteArrayExtra(extraName);
		AppUtils.check(data != null);

		restoreFrom(pr, data);
	}

	public static void restoreFrom(ParcelReadable pr, byte[] data) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		try {
			pr.readFromParcel(parcel);  
		}
		catch (InvalidClassException e) {
			e.printStackTrace();
			AppUtils.check(false);
		}
		parcel.recycle();
	}

}

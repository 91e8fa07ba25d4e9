/*
 * Persists Parcelable objects to a file as a marshalled Parcel whose first int is the object
 * count, followed by each object's own data in list order. open yields a ParcelFile in read mode
 * 1, with the whole file unmarshalled, or in write mode 2, with an empty parcel that reaches disk
 * only on close. The static save and restore helpers wrap that cycle. saveWithSignature instead
 * writes directly and skips unchanged data by comparing a CRC32 checksum kept in a .sig file
 * beside the target.
 */
package com.renmelio.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class ParcelFile {

	private static String TAG = "ParcelFile";
	private FileOutputStream output = null;
	private Parcel parcel = null;
	private String path = null;
	/**
	 * 0 when closed or never opened, 1 for read, 2 for write; close and finalize both branch on
	 * it.
	 */
	private int mode = 0;

	private ParcelFile() {
	}

	/**
	 * Signals that saveWithSignature found the data unchanged and wrote nothing.
	 */
	public static class SignatureMatchException extends Exception {
	}

	/**
	 * Call once per open, because mode resets to 0 and a second call fails the check. Write IO
	 * errors are printed, and false is returned then.
	 */
	public boolean close() {
		boolean written = true;
		if (mode == 1/*read*/) {
			parcel.recycle();
			parcel = null;
		}
		else if (mode == 2/*write*/) {
			// In write mode the parcel's bytes are taken before recycling, and the file at the
			// stored path is created or overwritten.
			byte[] data = parcel.marshall();
			parcel.recycle();
			parcel = null;
		
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(path);
				try {
					fos.write(data, 0, data.length);
				} finally {
					fos.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				written = false;
			}
		}
		else {
			AppUtils.check(false);
		}
		mode = 0;
		return written;
	}


	public Parcel getParcel() {
		AppUtils.check(parcel != null);
		return parcel;
	}

	/**
	 * Returns null in mode 1 for a missing or empty file or a read error; modes other than 1 and 2
	 * reach AppUtils.check(false).
	 */
	public static ParcelFile open(String path, int mode) {
		File ddFile = new File(path);

		// read mode
		if (mode == 1) { 
			if (!ddFile.exists())
				return null;

			int fileSize = (int)ddFile.length();
			if (fileSize == 0)
				return null;

			try {
				byte[] data = new byte[fileSize];
				FileInputStream fis = new FileInputStream(path);
				try {
					fis.read(data, 0, fileSize);
				} finally {
					fis.close();
				}

				ParcelFile pf = new ParcelFile();
				pf.path = path;
				pf.mode = 1;
				pf.parcel = Parcel.obtain();
				pf.parcel.unmarshall(data, 0, data.length);
				// Rewind so that the first readInt sees the object count instead of the end of the
				// data.
				pf.parcel.setDataPosition(0);
				return pf;
			}
			catch (IOException e) {
				Log.d(TAG, e.getMessage());
				return null;
			}
		}
		else if (mode == 2) {
			ParcelFile pf = new ParcelFile();
			pf.path = path;
			pf.mode = 2;
			pf.parcel = Parcel.obtain();
			return pf;
		}
		AppUtils.check(false);
		return null;
	}

	// Throws SignatureMatchException when the stored signature equals that of the
	// data about to be written; nothing is saved then.
	public static boolean save(Parcelable p1, Parcelable p2, String path)
		throws SignatureMatchException {
		List<Parcelable> list = new ArrayList<Parcelable>();
		list.add(p1);
		list.add(p2);
		return saveWithSignature(list, path);
	}


	public static boolean save(Parcelable p1, String path) {
		List<Parcelable> list = new ArrayList<Parcelable>();
		list.add(p1);
		// Unlike the two-object form, this path writes without any signature check.
		return save(list, path);
	}

	public static boolean restore(ParcelReadable pr1, ParcelReadable pr2, String path) {
		List<ParcelReadable> list = new ArrayList<ParcelReadable>();
		list.add(pr1);
		list.add(pr2);
		return restore(list, path);
	}


	public static boolean restore(ParcelReadable pr, String path) {
		List<ParcelReadable> list = new ArrayList<ParcelReadable>();
		list.add(pr);
		return restore(list, path);
	}

	/**
	 * Readers must be passed in the same number and order as the objects were saved, since each
	 * one consumes its part of the shared parcel in sequence. A count mismatch or a reader's
	 * InvalidClassException gives false, and the file is closed either way.
	 */
	public static boolean restore(List<ParcelReadable> list, String path) {
		ParcelFile pf = open(path, 1/*read*/);
		if (pf == null)
			return false;

		boolean result = true;
		try {
			Parcel p = pf.getParcel();
			int npar = p.readInt();
			if (npar != list.size())
				throw new InvalidClassException("object count does not match between saved and requested");

			for (ParcelReadable pr : list) {
				pr.readFromParcel(p);  // throws InvalidClassException
			}
		}
		catch (InvalidClassException e) {
			Log.d(TAG, e.getMessage());
			result = false;
		}
		pf.close();
		return result;
	}


	public static boolean saveWithSignature(List<Parcelable> list, String path)
		throws SignatureMatchException {

		// 1. write the parcelables out to a byte array
		Parcel p = Parcel.obtain();
		p.writeInt(list.size());
		for (Parcelable par : list) {
			par.writeToParcel(p, 0);
		}
		byte[] data = p.marshall();
		p.recycle();

		// 2. the signature is a checksum of those bytes; compare it with the one on file
		boolean signatureMatch = true;
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		long currentSignature = crc32.getValue();

		String sigFileName = path + ".sig";
		File sigFile = new File(sigFileName);
		// A missing or unreadable .sig file counts as a mismatch, so the data is written.
		long previousSignature = 0;
		if (sigFile.exists()) {
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream(sigFile));
				try {
					previousSignature = dis.readLong();
				} finally {
					dis.close();
				}

				if (currentSignature != previousSignature)
					signatureMatch = false;

			}
			catch (IOException e) {
				e.printStackTrace();
				signatureMatch = false;
			}
		}
		else {
			signatureMatch = false;// write new sig.
		}

		if (signatureMatch) {// same signature as on file; up to caller what to do next.
			throw new SignatureMatchException();
		}

		// 3. save the signature, then the data.
		try {
			// Any IOException here, on either file, is printed and makes the method return false.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(sigFile));
			try {
				dos.writeLong(currentSignature);
			} finally {
				dos.close();
			}

			FileOutputStream fos;
			fos = new FileOutputStream(path);
			try {
				fos.write(data, 0, data.length);
			} finally {
				fos.close();
			}
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	public static boolean save(List<Parcelable> list, String path)  {
		ParcelFile pf = open(path, 2/*write*/);
		if (pf == null)
			return false;

		Parcel p = pf.getParcel();
		p.writeInt(list.size());
		for (Parcelable par : list) {
			par.writeToParcel(p, 0);
		}

		return pf.close();
	}



	@Override
	protected void finalize() throws Throwable {
		// Closes a file left open, which in write mode also flushes the pending parcel to disk.
		if (mode != 0)
			close();
		super.finalize();
	}

}

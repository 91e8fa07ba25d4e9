/*
 * Path and file-tree helpers built on java.io.File. The recursive delete and copy walk a tree
 * depth first and call themselves for each child. The String overloads only wrap the path in a
 * File before delegating. Copy errors surface as IOException, while touch and exists print the
 * stack trace and carry on.
 */
package com.renmelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileOps{
	
	/**
	 * Returns the text after the last '/', so "a/b/c.txt" gives "c.txt", a path with no slash
	 * comes back whole, and "a/b/" gives an empty string.
	 */
	static public String getFileName(String path){
		int idx = path.lastIndexOf('/');
		if(idx >= 0)
			return path.substring(idx + 1);
		else
			return path;
	}
	
    /**
     * A path that is neither a file nor a directory, such as a missing one, is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isFile())
            fileOrDirectory.delete();
        else if (fileOrDirectory.isDirectory()){
	        // Children go first because File.delete removes a directory only when it is empty.
	        for (File child : fileOrDirectory.listFiles())
	        	deleteRecursive(child);
	        fileOrDirectory.delete();
        }
    }

    public static void copyRecursive(File src, File dst) throws IOException {
        if (src.isFile()) {
        	// A file copied onto an existing directory lands inside it under its own name;
        	// otherwise dst is the target file itself and is overwritten.
        	if(dst.isDirectory()){
        		dst = new File(dst + "/" + src.getName());
        		copyFile(src, dst);
        	}
        	else
        		copyFile(src, dst);
        }else if (src.isDirectory()) {
        	// An existing directory is merged into: its other contents stay, and files with the
        	// same names are overwritten by the copy.
        	if(dst.isDirectory())
        		;// Nothing.
        	else if(dst.isFile())
        		 throw new IOException(src.getPath() + " is a directory but " + dst.getPath() + " is a file.");
        	else if(!dst.mkdir()){
        		throw new IOException("can not create directory " + dst.getPath());
        	}
        	String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dst, file);
                copyRecursive(srcFile, destFile);
            }
        } else{
        	throw new IOException(src.getPath() + " is not a file nor a directory.");
        }
    }
    
    public static void copyRecursive(String src, String dst) throws IOException {
    	copyRecursive(new File(src), new File(dst));
    }
    
    /*
     * Just touch this file.
     */
	public static void touchFile(File path){
		// "rw" creates the file if it is missing. An empty file then makes readByte throw
		// EOFException, which is caught below after the file is closed.
		try (RandomAccessFile accessFile = new RandomAccessFile(path, "rw")) {
			// Reading the first byte and writing it back leaves the content unchanged but updates
			// the file's modification time.
			byte byteRead = accessFile.readByte();
			accessFile.seek(0);
			accessFile.write(byteRead);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void copyFile(File src, File dst) throws IOException {
	    // Both streams are closed on every path, including a failed open of dst or a failed copy.
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst)) {
	        byte[] buf = new byte[1024*4]; // Just 4k a time.
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}
	
	public static void deleteRecursive(String path){
		deleteRecursive(new File(path));
	}
	
	public static boolean exists(String path) {
		boolean result = false;
		try {
			result = new File(path).exists();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void touchFile(String path){
		touchFile(new File(path));
	}
	
	public static void mkdirs(String path){
		File dir = new File(path);
		// Only the last path segment is created, since mkdir makes no missing parent directories.
		if(!dir.isDirectory() && !dir.mkdir()){
			AppUtils.check(false, "can not create directory " + path);
		}
	}
}

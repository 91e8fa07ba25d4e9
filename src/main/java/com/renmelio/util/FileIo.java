package com.renmelio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers that report failure by returning null or false rather than throwing.
 */
public class FileIo
{
    /**
     * Reads a file and returns the content as a string.
     * 
     * @param f The file.
     * @return A string with text content, or null if failed.
     */
    public static String readString(File f) 
    {
        String result = null;
        
        if (f.exists())
        {
        
            // Files over Integer.MAX_VALUE bytes do not fit this int.
            int length = (int) f.length();
            // An empty existing file gives "", while a missing file gives null.
            if(length == 0)
            	return "";
            try 
            {
                BufferedInputStream bufferedInput = 
                    new BufferedInputStream(new FileInputStream(f));
                byte[] bytes = new byte[length];
                // This is a single read call into a buffer sized to the file.
                bufferedInput.read(bytes);
                bufferedInput.close();
                
                // Bytes are decoded with the platform default charset. writeString encodes with
                // the same charset.
                result = new String(bytes);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * Writes a string into a file.
     * 
     * @param f The file.
     * @param content The string content.
     * @return True if the method succeeds.
     */
    public static boolean writeString(File f, String content)
    {
        boolean result = false;
        
        // A null content writes nothing and returns false.
        if (content != null)
        {
            try 
            {
                BufferedOutputStream bos = 
                    new BufferedOutputStream(new FileOutputStream(f));
                bos.write(content.getBytes());
                bos.close();
                
                result = true;
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * Writes a string list into a file.
     * 
     * @param f The file.
     * @param list The string list.
     * @return True if the method succeeds.
     */
    public static boolean writeStringList(File f, List<String> list)
    {
        boolean result = false;
        
        if (list != null)
        {
            try 
            {
                BufferedOutputStream bos = 
                    new BufferedOutputStream(new FileOutputStream(f));
                // ByteBuffer is big-endian by default, so counts and lengths are stored as 4
                // big-endian bytes.
                ByteBuffer buffer = ByteBuffer.allocate(4);
                
                buffer.putInt(list.size());
                bos.write(buffer.array());
                
                for(String name : list){
                	// clear() resets the position so the same 4 bytes are reused for each length.
                	buffer.clear();
                	// Null and empty strings are both written as length 0, so they read back as
                	// "".
                	if(name == null || name.isEmpty()){
                		buffer.putInt(0);
                		bos.write(buffer.array());
                	}
                	else{
	                	byte[] bytes = name.getBytes();
	                    // This length is in bytes, not chars. For example, ["ab", null] gives
	                    // count 2, then 2 "ab", then 0: 14 bytes in total.
	                    buffer.putInt(bytes.length);
	                    bos.write(buffer.array());
	                    
	                    bos.write(bytes);
                	}
                }
                
                bos.close();
                
                result = true;
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Writes a string array into a file.
     * 
     * @param f The file.
     * @param array The string array.
     * @return True if the method succeeds.
     */
    public static boolean writeStringArray(File f, String[] array)
    {
        // Arrays.asList throws on a null array instead of this returning false.
        return writeStringList(f, Arrays.asList(array));
    }
    
    /**
     * Reads a file and returns the content as a string list.
     * 
     * @param f The file.
     * @return A string list with text content, or null if failed.
     */
    public static List<String> readStringList(File f)
    {
        ArrayList<String> result = null;
        
        // A missing or empty file returns null, not an empty list.
        if (f.exists() && f.length() != 0)
        {
            result = new ArrayList<String>();
            try (BufferedInputStream bufferedInput =
                    new BufferedInputStream(new FileInputStream(f)))
            {
                byte[] bytes = new byte[4];
                bufferedInput.read(bytes);
                
                int length = ByteBuffer.wrap(bytes).getInt();
                // A negative stored count returns null.
                if(length < 0)
                	return null;
                result.ensureCapacity(length);
                
                for (int i = 0; i < length; i++) 
                {
                    bufferedInput.read(bytes);
                    int strLen = ByteBuffer.wrap(bytes).getInt();
                    String str;
                    if(strLen == 0)
                    	str = "";
                    else{
                    	byte[] strBytes = new byte[strLen];
                    	bufferedInput.read(strBytes);
                    	str = new String(strBytes);
                    }
                    result.add(str);
                }
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                result = null;
            }
        }
        
        return result;
    }

    /**
     * Keeps the null from readStringList.
     */
    public static String[] readStringArray(File f)
    {
        List<String> list = readStringList(f);
        
        return list == null ? null : list.toArray(new String[list.size()]);
    }
}

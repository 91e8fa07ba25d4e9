/*
 * Computes a CRC-32 checksum over a slice of a ByteBuffer's backing array, reusing one CRC32
 * object per thread across calls.
 */
package com.renmelio.util;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class Crc
{
    private static ThreadLocal<ByteBuffer> byteBuffers = 
        new ThreadLocal<ByteBuffer>(){
            protected ByteBuffer initialValue() {
              return createByteBuffer();
            }
            
            protected ByteBuffer createByteBuffer(){
                return ByteBuffer.wrap(new byte[128]);
            }
    };

    private static ThreadLocal<CRC32> crcs = new ThreadLocal<CRC32>(){
        protected CRC32 initialValue() {
          return createCrc();
        }
        
        protected CRC32 createCrc(){
            return new CRC32();
        }
};

    public static long crc32(ByteBuffer buffer, int offset, 
            int count)
    {
        CRC32 crc = crcs.get();
        // Reset clears the value left by this thread's previous call; without it the checksum
        // would also cover the earlier data.
        crc.reset();
        // array() needs an array-backed buffer, and offset and count index that array directly,
        // ignoring the buffer's position.
        crc.update(buffer.array(), offset, count);

        return crc.getValue();
    }

}

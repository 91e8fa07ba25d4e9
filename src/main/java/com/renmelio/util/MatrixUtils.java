/*
 * Computes int CRC-32 fingerprints of android.graphics.Matrix values. One hashes the raw values.
 * The other first rescales the matrix so that its image of the unit square starts at the origin
 * and is five units wide. Both pack eight values into a 32-byte buffer and hash it with Crc.crc32.
 */
package com.renmelio.util;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class MatrixUtils
{
    private static ThreadLocal<ByteBuffer> byteBuffers = 
        new ThreadLocal<ByteBuffer>(){
            protected ByteBuffer initialValue() {
              return createByteBuffer();
            }
            
            protected ByteBuffer createByteBuffer(){
                return ByteBuffer.wrap(new byte[32]);
            }
    };

    /**
     * get() is overridden, so each call builds a new Matrix instead of returning a cached
     * per-thread one; floatArrays below works the same way.
     */
    private static ThreadLocal<Matrix> matrices = new ThreadLocal<Matrix>(){
            
            @Override public Matrix get() { return createMatrix(); }
            
            public Matrix createMatrix(){
                return new Matrix();
            }
    };

    private static ThreadLocal<float[]> floatArrays = new ThreadLocal<float[]>(){
        
        @Override public float[] get() { return createFloatArray(); }
        
        public float[] createFloatArray(){
            return new float[9];
        }
    };

    
    public static int crcMatrix(Matrix m)
    {
        float[] f = floatArrays.get();
        m.getValues(f);
        ByteBuffer buffer = byteBuffers.get();
        // Only the first eight of the nine values are packed, four bytes each at absolute offsets,
        // which fills the 32-byte buffer.
        for(int i = 0; i < 8; i++){
            buffer.putFloat(i * 4, f[i]);
        }
        return (int) Crc.crc32(buffer, 0, 32);
    }
    
    /**
     * Find & normalize().
     */
    public static int crcNormalizedMatrix(Matrix m)
    {
        final int count = 4;
        float[] p = floatArrays.get();
        p[0] = 0;
        p[1] = 0;
        p[2] = 1;
        p[3] = 0;
        p[4] = 1;
        p[5] = 1;
        p[6] = 0;
        p[7] = 1;
        // Maps the corners (0,0), (1,0), (1,1) and (0,1) in place to find the box's smallest x,
        // largest x and smallest y.
        m.mapPoints(p, 0, p, 0, count);
        float minX = p[0];
        float maxX = minX;
        float minY = p[1];
        for (int k = 1; k < count; ++k) 
        {
            int i = k * 2;
            if (p[i] < minX)
            {
                minX = p[i];
            }
            else if (p[i] > maxX)
            {
                maxX = p[i];
            }
            if (p[i + 1] < minY)
            {
                minY = p[i + 1];
            }
        }
        
        // w scales the mapped width to 5, and the translation moves minX and minY to 0. For an
        // identity m this gives {5,0,0,0,5,0,0,0,1}, whose rounded first eight values are hashed.
        float w = 5.0f / (maxX - minX);
        p[0] = w;
        p[1] = 0;
        p[2] = -minX * w;
        p[3] = 0;
        p[4] = w;
        p[5] = -minY * w;
        p[6] = 0;
        p[7] = 0;
        p[8] = 1;
        Matrix n = matrices.get();
        n.setValues(p);
        n.preConcat(m);
        n.getValues(p);
        ByteBuffer buffer = byteBuffers.get();
        for(int i = 0; i < 8; i++){
            buffer.putInt(i * 4, Math.round(p[i]));
        }
        return (int) Crc.crc32(buffer, 0, 32);
    }

}

/*
 * String helpers: joining with a separator, null-or-empty testing, and hex encoding of a byte
 * array after it passes through BufferCodec, with format literals decoded from a local encoded
 * string.
 */
package com.dx.mobile.risk.core;

import codec.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtil {
    public static String join(CharSequence separator, Iterable<? extends CharSequence> elements) {
        StringBuilder sb = new StringBuilder();
        Iterator<? extends CharSequence> it = elements.iterator();
        try {
            // The separator is added only when another element follows, so ["a","b"] with ","
            // gives "a,b". An exception from the iterator is printed, and the text built so far is
            // returned.
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String join(CharSequence separator, CharSequence... elements) {
        StringBuilder sb = new StringBuilder();
        try {
            final int size = elements.length;
            // The last element is appended without a trailing separator. An empty array gives an
            // empty builder, and a null element appears as "null".
            for (int i = 0; i < size; i++) {
                if(i == size - 1) {
                    sb.append(elements[i]);
                }else{
                    sb.append(elements[i]);
                    sb.append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static final String encodedLiterals = "JTAyeA==~~";
    private static String enc(int offset) {
        return StringDecoder.decode(encodedLiterals, offset)
                .toString();
    }

    public static String toHex(byte[] data) {
        try {
            BufferCodec bufferCodec = new BufferCodec();
            // The input is passed through BufferCodec, and the bytes it yields are what get
            // encoded. A null data array throws, and the catch returns enc(9).
            bufferCodec.fill(ByteBuffer.wrap(data));
            byte[] bytes = bufferCodec.toByteArray();

            String result;
            if (bytes != null && bytes.length >= 1) {
                StringBuilder sb = new StringBuilder();
                int length = bytes.length;
                for (int i = 0; i < length; i++) {
                    // Masking with 0xff turns a signed byte into the range 0 to 255 before
                    // formatting, so byte -1 is formatted as 255.
                    sb.append(String.format(enc(0), bytes[i] & 0xff));
                }
                result = sb.toString();
            } else {
                result = enc(9);
            }
            return result;
        } catch (Throwable e) {
            return enc(9);
        }
    }

    public static boolean isEmpty(String str) {
        // Only null and zero length count as empty, so a string of spaces is not empty.
        return str == null || str.length() == 0;
    }
}

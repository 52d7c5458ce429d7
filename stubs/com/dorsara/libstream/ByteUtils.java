// Stand-in for the streaming library's byte helpers (com.dorsara.libstream), which no registry
// serves.
package com.dorsara.libstream;

final class ByteUtils {
    private ByteUtils() {
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

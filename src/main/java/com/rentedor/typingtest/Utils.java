/*
 * Converts int arrays to and from delimited strings, and encodes and decodes standard Base64 with
 * '=' padding. It uses two lookup tables that are built once in static initialisers. The encoder
 * maps each 3 bytes to 4 characters; the decoder strips the padding and reverses this.
 */
package com.rentedor.typingtest;

public class Utils {

    private static char[] i2base64 = new char[64];
    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) i2base64[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) i2base64[i++] = c;
        for (char c = '0'; c <= '9'; c++) i2base64[i++] = c;
        i2base64[i++] = '+';
        i2base64[i++] = '/';
    }    
    
    /**
     * Reverse table covering ASCII only, where -1 marks characters outside the alphabet; 'A' maps
     * to 0 and '/' to 63.
     */
    private static byte[] base64_2i;
    static {
        base64_2i = new byte[128];
        for (int i = 0; i < base64_2i.length; i++) base64_2i[i] = -1;
        for (int i = 0; i < 64; i++) base64_2i[i2base64[i]] = (byte)i;
    }
    
    public static String join(String delim, int[] a)
    {
        String d = "";
        String s = "";
        for (int i = 0; i < a.length; i++)
        {
            s += d + a[i];
            d = delim;
        }
        return s;
    }

    /**
     * delim is a regular expression; null or empty input gives an empty array.
     */
    public static String[] split(String delim, String s) {
        if (s == null || s.length() == 0) return new String[0];
        return s.split(delim);
    }
    
    public static int[] str2int(String[] a)
    {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++)
        {
            r[i] = Integer.parseInt(a[i]);
        }
        return r;
    }
    
    public static String encodeBase64(String in) {
        // Uses the platform default charset.
        return encodeBase64(in.getBytes());
    }
    
    public static String encodeBase64(byte[] in) {
        int iLen = in.length;
        // For 4 input bytes, oDataLen is 6 and oLen is 8, so the last two characters become '='.
        int oDataLen = (iLen * 4 + 2) / 3;       // output length without padding
        int oLen = ((iLen + 2) / 3) * 4;         // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing bytes of the final group count as 0, and the characters that would carry
            // them are replaced by padding.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = i2base64[o0];
            out[op++] = i2base64[o1];
            out[op] = op < oDataLen ? i2base64[o2] : '=';
            op++;
            out[op] = op < oDataLen ? i2base64[o3] : '=';
            op++;
        }
        return new String(out);
    }
    
    public static byte[] decodeBase64(String s) {
        char[] in = s.toCharArray();
        
        int iLen = in.length;
        // The input must be padded to a multiple of 4 characters.
        if (iLen % 4 != 0)
            throw new RuntimeException("Invalid format");
        while (iLen > 0 && in[iLen - 1] == '=')
            iLen--;
        // For example, 8 characters ending in "==" leave 6, which give 4 bytes.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A short final group is filled with 'A', which decodes to 0; the oLen checks then
            // drop its extra bytes.
            int i2 = ip < iLen ? in[ip++] : 'A';
            int i3 = ip < iLen ? in[ip++] : 'A';
            // Checked first so that the 128-entry table is never indexed out of range.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
                throw new RuntimeException("Invalid format 2");
            int b0 = base64_2i[i0];
            int b1 = base64_2i[i1];
            int b2 = base64_2i[i2];
            int b3 = base64_2i[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException("Invalid format 3");
            int o0 = ( b0 <<2 ) | (b1 >>>4 );
            int o1 = ((b1 & 0xf)<<4 ) | (b2 >>>2 );
            int o2 = ((b2 & 3)<<6 ) | b3;
            out[op++] = (byte)o0;
            if (op<oLen) out[op++] = (byte)o1;
            if (op<oLen) out[op++] = (byte)o2;
        }
        return out;
    }
    
    
}

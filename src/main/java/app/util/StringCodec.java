/*
 * Reversible string transforms. shiftDigits subtracts a repeating seed digit from each input digit
 * modulo 10. The Base64 pair inverts every byte of the UTF-8 form before encoding and after
 * decoding, so decodeBase64Xor(encodeBase64Xor(s)) returns s.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class StringCodec {

    /**
     * Each input digit has the seed digit at the same position, cycling, subtracted modulo 10;
     * e.g. input "57" with seed "3" gives (5-3)=2 and (7-3)=4, so "24". An empty seed with
     * non-empty input throws ArithmeticException from the modulo.
     */
    public static String shiftDigits(String input, String seed) {
        StringBuilder shifted = new StringBuilder();
        int seedLength = seed.length();

        for (int i = 0; i < input.length(); i++) {
            int num = Character.getNumericValue(input.charAt(i));
            int seedNum = Character.getNumericValue(seed.charAt(i % seedLength));
            int encodedNum = (num - seedNum + 10) % 10;
            shifted.append(encodedNum);
        }
        return shifted.toString();
    }

    public static String decodeBase64Xor(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        for (int i = 0; i < bytes.length; i++) {
            // Bitwise NOT, equivalent to XOR with 0xFF, so applying it twice restores the byte.
            bytes[i] = (byte) ~bytes[i];
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String encodeBase64Xor(String input) {
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ~bytes[i];
        }
        // Base64.DEFAULT inserts line breaks in the output; decoding with DEFAULT accepts them.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }


}

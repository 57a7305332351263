/*
 * Static helpers for a hex viewer: converting between bytes, hex text and display characters,
 * searching byte arrays, padding and reversing them, plus small stream, dialog and screen-density
 * utilities. Two tables built once at class load serve the byte formatting. One holds two-digit
 * hex strings indexed by byte value plus 128. The other maps each signed byte to the character
 * shown in the text column, with '.' for bytes that are control codes, fall in the excluded
 * ranges, or render at a width other than the monospace '0'.
 */
package tuba.tools.file;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteUtils {

    /**
     * Indexed by byte value plus 128, so -128 maps to slot 0 and 127 to slot 255.
     */
    private static final String[] HEX_STRINGS = new String[256];
    private static final SparseArray<Character> PRINTABLE_CHARS = new SparseArray<>();

    static {
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            // Masking with 0xFF turns a negative byte into its unsigned value, for example -1 into
            // 255, giving "ff".
            String sval = Integer.toHexString(i & 0xFF);
            // Single-digit results get a leading zero, so 10 becomes "a" and then "0a".
            if (sval.length() == 1) {
                sval = "0" + sval.charAt(0);
            }
            HEX_STRINGS[i + 128] = sval;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.MONOSPACE);
        // Any character whose measured width differs from this one is shown as '.'.
        float zeroWidth = paint.measureText(String.valueOf('0'));
        for(int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++){
            // Signed values in these ranges, plus -1, -2 and 127, are always replaced.
            boolean nonPrintable = (i > -97 && i < -32)
                    || (i < -4 && i > -25) || (i == -1 || i == -2 || i == Byte.MAX_VALUE);
            if(i > 0 && i < 32 || nonPrintable
                    || zeroWidth != paint.measureText(String.valueOf((char)i))){
                PRINTABLE_CHARS.put(i, '.');
            } else PRINTABLE_CHARS.put(i, (char) i);
        }
    }

    public static byte[] hexToBytes(String str) {
        byte[] data;
        if(TextUtils.isEmpty(str)){
            data = new byte[0];
        } else {
            ArrayList<Byte> result = new ArrayList<>();
            // Each match takes one word character as a digit and skips the whitespace after it.
            // Text between matches is ignored, but \w also matches g to z and '_', for which
            // parseInt throws NumberFormatException.
            Matcher matcher = Pattern.compile("(\\w)\\s*").matcher(str);
            ArrayList<String> hexes = new ArrayList<>();
            while (matcher.find()){
                hexes.add(matcher.group(1));
            }
            if(hexes.size() == 0){
                data = new byte[0];
            } else {
                int i = 0;
                // An odd digit count makes the first digit a byte of its own, so "abc" gives 0x0a,
                // 0xbc.
                if(hexes.size() % 2 != 0){
                    byte number = (byte) Integer.parseInt(hexes.get(0), 16);
                    result.add(number);
                    i = 1;
                }
                while (i < hexes.size()){
                    // The high digit comes first, so "ff" gives (byte) 255, which is -1.
                    byte number = (byte) Integer.parseInt(hexes.get(i) + hexes.get(i + 1), 16);
                    result.add(number);
                    i += 2;
                }
                data = new byte[result.size()];
                for(i = 0; i < data.length; i++){
                    data[i] = result.get(i);
                }
            }
        }
        return data;
    }

    public static int toUnsignedInt(byte v) {
        int value = v;
        // -1 becomes 255. Non-negative values pass through unchanged.
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    public static long bytesToLong(final byte[] data) {
        // At most seven bytes, so the 56-bit result always stays a non-negative long.
        if (data.length > 7) {
            throw new IllegalArgumentException("data");
        }
        long value = 0;
        int offset = 0;
        // Big-endian: the last byte is the least significant, so {0x01, 0x02} gives 258.
        for (int i = data.length - 1; i >= 0; i--) {
            value |= (long) toUnsignedInt(data[i]) << (offset * 8);
            offset++;
        }
        return value;
    }

    public static String toHex(byte value) {
        return HEX_STRINGS[value + 128];
    }

    /**
     * The value in lower-case hex, padded with zeros to two digits per byte of the given size:
     * toPaddedHex(255, 4) gives "000000ff".
     */
    public static String toPaddedHex(long value, int bytes) {
        // A value wider than the padding is printed in full, not cut. A negative long prints as
        // its 16-digit two's-complement form.
        return String.format("%0" + (bytes * 2) + "x", value);
    }

    public static char toPrintableChar(Byte value){
        // Every byte value has an entry, so the lookup finds a character for any non-null Byte. A
        // null Byte throws NullPointerException when unboxed.
        return PRINTABLE_CHARS.get(value);
    }

    public static byte[] padBytes(final byte[] data, int length, boolean atStart) {
        // length must be at least data.length, and the remaining bytes are zero. Padding {1,2} to
        // 4 gives {1,2,0,0} with atStart, and {0,0,1,2} without it.
        if (length < data.length) {
            throw new IllegalArgumentException();
        }
        byte[] result = new byte[length];
        if (atStart) {
            System.arraycopy(data, 0, result, 0, data.length);
        } else {
            System.arraycopy(data, 0, result, length - data.length, data.length);
        }
        return result;
    }

    public static void reverseBytes(byte[] data) {
        // Reverses in place. For odd lengths the middle byte stays where it is.
        int mid = data.length / 2;
        for (int i = 0; i < mid; ++i) {
            final byte b = data[i];
            data[i] = data[data.length - i - 1];
            data[data.length - i - 1] = b;
        }
    }

    public static byte[] intToBytes(int value) {
        // Big-endian, so 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    public static boolean isInRange(long i, long min, long max) {
        // Inclusive, and the bounds may come in either order, so isInRange(5, 10, 0) is true.
        return min <= max ? i >= min && i <= max : i >= max && i <= min;
    }

    public static void showDialogFragment(final FragmentManager fm, final DialogFragment fragment, final String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, tag);
        // State loss is allowed, so the dialog can be added after the activity saved its state,
        // but it is then absent after a restore.
        ft.commitAllowingStateLoss();
    }

    public static int indexOf(byte[] outerArray, byte[] smallerArray) {
        // Returns the first offset where smallerArray matches in full. An empty pattern matches at
        // 0 in a non-empty array, but an empty outerArray always gives -1 because the loop never
        // runs.
        if(smallerArray.length > outerArray.length) return -1;
        for(int offset = 0; offset < outerArray.length; offset++) {
            // Stop once fewer bytes remain than the pattern needs.
            if(outerArray.length < offset + smallerArray.length) return -1;
            int equals = 0;
            for(int i = 0; i < smallerArray.length; i++) {
                if(smallerArray[i] == outerArray[offset + i]){
                    equals++;
                } else break;
            }
            if(equals == smallerArray.length) return offset;
        }
        return -1;
    }

    /**
     * The last offset where all bytes match, or -1.
     */
    public static int lastIndexOf(byte[] outerArray, byte[] smallerArray) {
        // Starts at the last offset where the pattern still fits. A pattern longer than the array
        // starts below zero and gives -1, and an empty pattern gives outerArray.length.
        for (int offset = outerArray.length - smallerArray.length; offset >= 0; offset--) {
            int i = 0;
            while (i < smallerArray.length && smallerArray[i] == outerArray[offset + i]) {
                i++;
            }
            if (i == smallerArray.length) return offset;
        }
        return -1;
    }

    private static boolean enabled = false;

    public static void closeQuietly(InputStream stream){
        // Null streams are ignored and close failures are swallowed, so these can run in cleanup
        // code without their own try block.
        if(stream != null){
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static void closeQuietly(OutputStream stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static void closeQuietly(RandomAccessFile stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static float dpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over 160, so 2 dp at 320 dpi gives 4 px. The float cast keeps
        // fractional ratios.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

}

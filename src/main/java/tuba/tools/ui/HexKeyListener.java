package tuba.tools.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets a field take hex digits only, from keys and, as its input filter, from the soft keyboard.
 */
public class HexKeyListener extends NumberKeyListener {
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    @Override
    protected char[] getAcceptedChars() {
        return HEX_DIGITS;
    }

    /**
     * Letters and digits without suggestions; the field takes this type when the listener is set.
     */
    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }
}

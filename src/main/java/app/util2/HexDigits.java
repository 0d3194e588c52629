package app.util2;

/**
 * One hex digit's value; anything else throws, naming its index.
 */
public final class HexDigits {
    public static int digit(char ch, int index) {
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new IllegalArgumentException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }
}

package ir.alvitia.android.helper;

/**
 * Converts digits between the English and the Persian forms.
 */
public class PhoneDigitUtils {

    private static final String PERSIAN_DIGITS = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9";

    public static String toPersianDigits(long number) {
        return toPersianDigits(String.valueOf(number));
    }

    public static String toPersianDigits(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return out.toString();
    }
}

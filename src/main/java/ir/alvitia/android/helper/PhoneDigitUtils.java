package ir.alvitia.android.helper;

import java.util.regex.Pattern;

/**
 * Converts digits between the English and the Persian forms and checks typed mobile numbers.
 */
public class PhoneDigitUtils {

    /**
     * A prefix of 0, +98 or 0098, then 9 and nine more digits; with 0 that makes 11 characters.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^((\\+|00)98|0)9\\d{9}$");

    private static final String PERSIAN_DIGITS = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9";

    public static String toPersianDigits(long number) {
        // A negative number keeps its minus sign.
        return toPersianDigits(String.valueOf(number));
    }

    public static String toPersianDigits(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c - '0' indexes the Persian digit string, so '3' picks the character at index 3.
            out.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return out.toString();
    }

    /**
     * Persian and Arabic-Indic digits become ASCII digits; everything else is kept.
     */
    public static String toEnglishDigits(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u06f0' && c <= '\u06f9') {
                // Both digit ranges run in order from zero, so the offset from the first is the
                // digit's value.
                c = (char) ('0' + c - '\u06f0');
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * A mobile number as typed: 09xxxxxxxxx, +989xxxxxxxxx or 00989xxxxxxxxx.
     */
    public static boolean isValidPhone(String phone) {
        // \d matches only ASCII digits here, so Persian input must go through toEnglishDigits
        // first.
        return MOBILE_PATTERN.matcher(phone).matches();
    }
}

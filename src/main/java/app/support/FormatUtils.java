/*
 * Turns timestamps, amounts and counts into display strings. Two static blocks run in order at
 * class load: the first fixes use24Hour, and the second builds the shared timeFormatter and
 * dateFormatter from string resources, falling back to built-in patterns. Timestamp methods take
 * seconds and multiply by 1000. Relative times go through timeUntil and the per-unit helpers, and
 * numbers go through groupDigits or PhoneDigitUtils for Persian digits.
 */
package app.support;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.PhoneDigitUtils;

import utils.StringResources;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Formatting helpers for dates, relative times, numbers, prices and counts.
 */
public class FormatUtils {

    public static FastDateFormat dateFormatter;
    public static FastDateFormat timeFormatter;
    public static boolean use24Hour;

    static {
        // Fixed to true, so the next static block, which runs after this one, always builds the
        // 24-hour time formatter.
        use24Hour = true;
        final Locale locale = new Locale("fa");
        String lang = locale.getLanguage();
        if (lang == null) {
            lang = "fa";
        }
        lang = lang.toLowerCase();
        if (lang.startsWith("ar") || lang.startsWith("fa") || lang.startsWith("he")
                || lang.startsWith("iw")) {
        }
    }

    static {
        Locale locale = Locale.US;
        if (use24Hour) {
            timeFormatter = createFormatter(locale,
                    getLocalizedString("formatterDay24H", R.string.formatterDay24H), "HH:mm");
        } else {
            timeFormatter = createFormatter(locale,
                    getLocalizedString("formatterDay12H", R.string.formatterDay12H), "h:mm a");
        }
        createFormatter(new Locale("fa"),
                getLocalizedString("chatDate", R.string.chatDate), "d MMMM");
        createFormatter(new Locale("fa"),
                getLocalizedString("chatFullDate", R.string.chatFullDate), "d MMMM yyyy");
        dateFormatter = createFormatter(new Locale("fa"),
                getLocalizedString("formatterYear", R.string.formatterYear), "yy.MM.dd");
        createFormatter(new Locale("fa"),
                getLocalizedString("formatterMonthYear", R.string.formatterMonthYear), "MMMM yyyy");
        createFormatter(new Locale("fa"),
                getLocalizedString("formatterWeek", R.string.formatterWeek), "EEE");
        createFormatter(new Locale("fa"),
                getLocalizedString("formatterMonth", R.string.formatterMonth), "MMM dd");

    }

    private static FastDateFormat createFormatter(Locale locale, String format, String defaultFormat) {
        // A null or empty resource string selects defaultFormat, and a pattern that FastDateFormat
        // rejects is replaced by defaultFormat in the catch.
        String pattern = (format == null || format.length() == 0) ? defaultFormat : format;
        FastDateFormat formatter;
        try {
            formatter = FastDateFormat.getInstance(pattern, locale);
        } catch (Exception e) {
            formatter = FastDateFormat.getInstance(defaultFormat, locale);
        }


        return formatter;
    }

    private static String pluralize(long value, String singular, String plural) {
        // Only exactly 1 takes the singular suffix; 0 and negatives take the plural. The suffix
        // follows the digits directly, so 3 gives "3" plus the plural suffix.
        if (value == 1) return value + singular;
        return value + plural;
    }


    /**
     * Calculates the time until a timestamp in words.
     *
     * @param timestamp Date and time instance to calculate the time difference
     *                  for in relation to now.
     * @return in words.
     */
    public static String timeUntil(Date timestamp) {
        long timeMilliseconds = millisUntil(timestamp);

        long minutes = MILLISECONDS.toMinutes(timeMilliseconds);
        // Any difference under one minute returns here, including every past time, since those
        // give negative minutes.
        if (minutes < 1) return "about now";
        // Each unit is truncated, so 90 minutes gives hours 1 and returns formatHours(1).
        long hours = MILLISECONDS.toHours(timeMilliseconds);
        if (hours < 1) {
            return formatMinutes(minutes);
        }
        long days = MILLISECONDS.toDays(timeMilliseconds);
        if (days < 1) {
            return formatHours(hours);
        }
        // Weeks, months and years are whole days divided by 7, 30 and 365. For 45 days, weeks is
        // 6, months 1 and years 0, giving formatMonths(1). For 10 days, weeks is 1 and months 0,
        // giving formatWeeks(1).
        long weeks = MILLISECONDS.toDays(timeMilliseconds) / 7;
        if (weeks < 1) {
            return formatDays(days);
        }
        long months = MILLISECONDS.toDays(timeMilliseconds) / 30;
        if (months < 1) {
            return formatWeeks(weeks);
        }
        long years = MILLISECONDS.toDays(timeMilliseconds) / 365;
        if (years < 1) {
            return formatMonths(months);
        }
        return formatYears(years);
    }

    private static String formatDays(long days) {
        // The singular and plural suffixes are identical here and in the other unit helpers, so
        // the output is the count plus one fixed suffix whatever the value.
        return pluralize(days, " \u0631\u0648\u0632 \u062f\u06cc\u06af\u0631 ", " \u0631\u0648\u0632 \u062f\u06cc\u06af\u0631 ");
    }

    private static String formatHours(long hours) {
        return pluralize(hours, " \u0633\u0627\u0639\u062a \u062f\u06cc\u06af\u0631 ",
                " \u0633\u0627\u0639\u062a \u062f\u06cc\u06af\u0631 ");
    }

    public static String formatTimestamp(long timestamp) {
        // Input is in seconds; it is converted to milliseconds before comparing with the clock.
        timestamp = timestamp * 1000;
        try {
            final long now = System.currentTimeMillis();
            final long dif = timestamp - now;
            // Any time already passed returns the expired string, so timeUntil below only sees
            // future times.
            if (dif < 0) {
                return StringResources.getString(R.string.expired);
            }

            final Calendar c = Calendar.getInstance();
            final int now_day = c.get(Calendar.DAY_OF_YEAR);
            final int now_year = c.get(Calendar.YEAR);

            c.setTimeInMillis(timestamp);
            final int timeStamp_day = c.get(Calendar.DAY_OF_YEAR);
            final int timeStamp_year = c.get(Calendar.YEAR);

            // Both day-of-year and year must match; the same day-of-year in a later year goes on
            // to timeUntil.
            if (timeStamp_day == now_day && now_year == timeStamp_year) {// same day
                return StringResources.getString(R.string.Today);
            }

            // The time here is in the future and on another calendar day, so even a few hours
            // ahead, past midnight, gives an hour count rather than Today.
            return timeUntil(c.getTime());
        } catch (Exception e) {
            Log.logError(e);
        }
        return "LOC_ERR";
    }

    private static String formatMinutes(long minutes) {
        return pluralize(minutes, " \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0631 ",
                " \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0631 ");
    }

    private static String formatMonths(long months) {
        return pluralize(months, " \u0645\u0627\u0647 \u062f\u06cc\u06af\u0631 ", " \u0645\u0627\u0647 \u062f\u06cc\u06af\u0631 ");
    }

    private static String formatWeeks(long weeks) {
        return pluralize(weeks, " \u0647\u0641\u062a\u0647 \u062f\u06cc\u06af\u0631 ",
                " \u0647\u0641\u062a\u0647 \u062f\u06cc\u06af\u0631 ");
    }

    private static String formatYears(long years) {
        return pluralize(years, " \u0633\u0627\u0644 \u062f\u06cc\u06af\u0631 ", " \u0633\u0627\u0644 \u062f\u06cc\u06af\u0631 ");
    }

    private static long millisUntil(Date timestamp) {
        return timestamp.getTime() - System.currentTimeMillis();
    }


    /**
     * Any failure to read the resource, such as a null applicationContext, yields LOC_ERR: plus
     * the key. createFormatter then tries that text as a pattern and uses its default only if
     * FastDateFormat rejects it.
     */
    private static String getLocalizedString(String key, int id) {
        String value = null;
        try {
            value = ApplicationLoader.applicationContext.getString(id);
        } catch (Exception ignored) {
        }
        if (value == null) {
            return "LOC_ERR:" + key;
        }
        return value;
    }

    /**
     * Return formatted code with persian digits
     */
    public static String formatCode(long number) {
        return "\u06a9\u062f " + PhoneDigitUtils.toPersianDigits(number);
    }

    /**
     * Groups the digits in threes with commas
     */
    public static String formatNumber(long number) {
        return groupDigits(number + "", ",");
    }

    public static String groupDigits(final String s, final CharSequence sep) {
        // Digits become Persian digits before grouping, and any separators already present are
        // removed so that regrouping does not double them.
        final String persianDigits = PhoneDigitUtils.toPersianDigits(s);
        String grouped = "";
        String digits = persianDigits.replace(sep, "");
        int counter = 0;
        // Walks from the last character to the first, building the result backwards and inserting
        // sep after every third character.
        for (int i = digits.length() - 1; i >= 0; --i) {
            char c = digits.charAt(i);

            grouped += c;
            ++counter;
            // no separator between a leading minus and the first digit
            if (counter == 3 && (i != 1 || digits.charAt(0) != '-')) {
                grouped += sep;
                counter = 0;
            }
        }
        // drop a trailing separator
        if (grouped.length() > 3 && (grouped.charAt(grouped.length() - 1) == sep.charAt(0))) {
            grouped = grouped.substring(0, grouped.length() - 1);
        }
        return new StringBuilder(grouped).reverse().toString();
    }

    /**
     * @return formatted price as string
     */
    public static String formatPrice(long number) {
        // Zero and negative prices show the free string instead of a number.
        if (number > 0)
            return formatNumber(number) + " " + StringResources.getString(R.string.rial);
        return StringResources.getString(R.string.free);
    }

    /**
     * Unlike formatPrice, zero and negative amounts are shown as numbers, with their sign.
     */
    public static String formatCredit(long number) {
        return formatNumber(number) + " " + StringResources.getString(R.string.rial);
    }

    public static String formatPriceOrZero(long number) {
        if (number > 0)
            return formatNumber(number) + " " + StringResources.getString(R.string.rial);
        // Zero and negative amounts return this fixed literal instead of a formatted number.
        return "0 \u0631\u06cc\u0627\u0644";
    }

    /**
     * @return number formatted with Persian count
     */
    public static String formatCount(long count) {
        if (count > 0)
            return PhoneDigitUtils.toPersianDigits(count) + " \u0639\u062f\u062f";
        // Zero or negative counts give a bare zero in Persian digits, without the suffix.
        return PhoneDigitUtils.toPersianDigits("0");
    }

    public static String formatTimeAndDate(long timestamp) {
        return formatTimeAndDateWith(timestamp, "\u00A0\u00A0");
    }

    public static String formatTimeAndDateWith(long timestamp, CharSequence sep) {
        // Time comes first, then sep, then the date in the resource pattern or the yy.MM.dd
        // default; formatDateAndTimeWith is the same with the two swapped.
        timestamp = 1000 * timestamp;
        String result = timeFormatter.format(new Date(timestamp));
        result += sep;
        result += dateFormatter.format(new Date(timestamp));
        return result;
    }

    public static String formatDateAndTimeWith(long timestamp, CharSequence sep) {
        timestamp = 1000 * timestamp;
        String result = dateFormatter.format(new Date(timestamp));
        result += sep;
        result += timeFormatter.format(new Date(timestamp));
        return result;
    }

    public static String formatShortDate(long timestamp) {
        timestamp = 1000 * timestamp;
        return dateFormatter.format(new Date(timestamp));
    }

}

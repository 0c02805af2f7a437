package app.support;

import static org.junit.Assert.assertEquals;

import ir.marketqr.customer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import utils.StringResources;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void pricesAreGroupedInPersianDigitsAndNonPositiveIsFree() {
        String rial = StringResources.getString(R.string.rial);
        // 1234567 is grouped in threes from the right, as 1,234,567 in Persian digits followed by
        // the rial text; 123 gets no separator.
        assertEquals("\u06f1,\u06f2\u06f3\u06f4,\u06f5\u06f6\u06f7 " + rial, FormatUtils.formatPrice(1234567));
        assertEquals("\u06f1\u06f2\u06f3 " + rial, FormatUtils.formatPrice(123));
        // Zero gives the free text instead of a price.
        assertEquals(StringResources.getString(R.string.free), FormatUtils.formatPrice(0));
        assertEquals("0 \u0631\u06cc\u0627\u0644", FormatUtils.formatPriceOrZero(-5));
    }

    @Test
    public void pastTimestampIsExpired() {
        // A Unix time in seconds, one minute in the past, formats as the expired text.
        long secondsAgo = System.currentTimeMillis() / 1000 - 60;
        assertEquals(StringResources.getString(R.string.expired), FormatUtils.formatTimestamp(secondsAgo));
    }
}

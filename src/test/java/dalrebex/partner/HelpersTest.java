/*
 * Plain JUnit tests, run without Robolectric, of three static helpers: DateParser's day labels,
 * MyBounceInterpolator's start and end values, and JobsCustomListAdapter.toTitleCase.
 */
package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dalrebex.partner.Adapters.JobsCustomListAdapter;
import dalrebex.partner.Models.DateParser;
import dalrebex.partner.Models.MyBounceInterpolator;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class HelpersTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void dateParserNamesTodayAndYesterday() {
        long now = System.currentTimeMillis();
        assertEquals("Today ", DateParser.convertDateToString(now));
        assertEquals("Yesterday ", DateParser.convertDateToString(now - DAY));
        // Dates older than yesterday use the "EEE, d MMM" pattern in the default locale.
        assertEquals(new SimpleDateFormat("EEE, d MMM").format(now - 3 * DAY), DateParser.convertDateToString(now - 3 * DAY));
    }

    @Test
    public void dateParserMovesOnAtMidnight() throws Exception {
        // The private static today is set back one day by reflection. The label must still be
        // "Today", so the parser has to move its reference date forward.
        Field today = DateParser.class.getDeclaredField("today");
        today.setAccessible(true);
        today.set(null, new Date(System.currentTimeMillis() - DAY)); // the app ran through the night
        assertEquals("Today ", DateParser.convertDateToString(System.currentTimeMillis()));
    }

    @Test
    public void bounceStartsAtZeroAndSettlesAtOne() {
        MyBounceInterpolator bounce = new MyBounceInterpolator(0.2, 20);
        assertEquals(0f, bounce.getInterpolation(0f), 0);
        // At input 5 the value must lie within 0.0001 of 1.
        assertEquals(1f, bounce.getInterpolation(5f), 1e-4);
    }

    @Test
    public void titleCaseCapitalisesEachWord() {
        // The double space survives, and each word keeps only its first letter upper case.
        assertEquals("Hello  World", JobsCustomListAdapter.toTitleCase("hELLO  wORLD"));
        assertNull(JobsCustomListAdapter.toTitleCase(null));
        assertEquals("", JobsCustomListAdapter.toTitleCase(""));
    }
}

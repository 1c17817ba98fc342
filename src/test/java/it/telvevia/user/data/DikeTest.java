/*
 * Checks how Dike.selectPromo picks one promo from a list, using a clock fixed at noon and promos
 * built by hand from a type, a date range and a daily time slot. The fixed time is set before and
 * released after each test, so the result never depends on when the tests run.
 */
package it.telvevia.user.data;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.telvevia.user.model.Promo;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DikeTest {

    private final Dike dike = new Dike(null);

    @Before
    public void fixNow() {
        // Joda's clock is frozen at noon on a day inside the range shared by most promos below.
        // releaseNow restores the system clock.
        DateTimeUtils.setCurrentMillisFixed(new org.joda.time.DateTime(2026, 6, 15, 12, 0).getMillis());
    }

    @After
    public void releaseNow() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static Promo promo(int type, String from, String to, String slotFrom, String slotTo) {
        Promo promo = new Promo();
        promo.setPrgPromoType(type);
        promo.setDatDataDa(from);
        promo.setDatDataA(to);
        promo.setSlotOrarioDa(slotFrom);
        promo.setSlotOrarioA(slotTo);
        return promo;
    }

    @Test
    public void slotPromoRunningNowWinsOverWaterfall() {
        Promo waterfall = promo(1, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "00:00:00", "23:59:00");
        Promo evening = promo(3, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "18:00:00", "20:00:00");
        Promo lunch = promo(2, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "11:00:00", "14:00:00");

        // At noon only the 11:00 to 14:00 slot is running, so it wins over both the all-day
        // waterfall and the evening slot.
        assertSame(lunch, dike.selectPromo(Arrays.asList(waterfall, evening, lunch)));
    }

    @Test
    public void slotStartingWithinLookAheadIsChosenOnlyWithThatWindow() {
        Promo waterfall = promo(1, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "00:00:00", "23:59:00");
        Promo soon = promo(2, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "13:00:00", "15:00:00");

        // The 13:00 slot starts one hour after noon. Without a look-ahead the waterfall is chosen;
        // with the window of 2 the upcoming slot is chosen.
        assertSame(waterfall, dike.selectPromo(Arrays.asList(waterfall, soon)));
        assertSame(soon, dike.selectPromo(Arrays.asList(waterfall, soon), 2));
    }

    @Test
    public void waterfallPrefersThePromoRunningNow() {
        Promo over = promo(1, "2026-01-01T00:00:00", "2026-02-01T00:00:00", "00:00:00", "23:59:00");
        Promo running = promo(4, "2026-06-01T00:00:00", "2026-07-01T00:00:00", "00:00:00", "23:59:00");
        Promo ended = promo(2, "2026-01-01T00:00:00", "2026-02-01T00:00:00", "11:00:00", "14:00:00");

        // Two of the promos have ranges that ended months before the fixed day, so only the type 4
        // promo running now qualifies.
        assertSame(running, dike.selectPromo(Arrays.asList(over, running, ended)));
    }

    @Test
    public void emptyGivesNullAndASinglePromoIsTakenUnchecked() {
        Promo ended = promo(2, "2026-01-01T00:00:00", "2026-02-01T00:00:00", "11:00:00", "14:00:00");

        // An empty list gives null. A one-element list returns its promo even though that promo's
        // range has ended.
        assertNull(dike.selectPromo(Collections.<Promo>emptyList()));
        assertSame(ended, dike.selectPromo(Collections.singletonList(ended)));
    }
}

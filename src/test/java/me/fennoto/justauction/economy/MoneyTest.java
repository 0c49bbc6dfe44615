/*
 * Tests Money parsing into hundredths of a unit and the rounding of fees and of the minimum next
 * bid.
 */
package me.fennoto.justauction.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MoneyTest {

    @Test
    void parseReadsDecimalsCommasAndSuffixes() {
        // Amounts are in hundredths: 12 is 1200, a comma works as the decimal point, and k (in
        // either case) and b multiply by a thousand and a billion.
        assertEquals(1200, Money.parse("12"));
        assertEquals(1250, Money.parse("12,5"));
        assertEquals(50, Money.parse(".5"));
        assertEquals(150_000, Money.parse("1.5K"));
        assertEquals(123_450, Money.parse("1.2345k"));
        assertEquals(200_000_000_000L, Money.parse("2b"));
    }

    @Test
    void parseRefusesWhatIsNotAnAmount() {
        for (String bad : new String[] {"", "abc", "1kk", "-5", "1.2.3", ".", "1e5"}) {
            assertThrows(NumberFormatException.class, () -> Money.parse(bad), bad);
        }
        assertThrows(NumberFormatException.class, () -> Money.parse("99999999999999999b"));
    }

    @Test
    void feeRoundsHalfUpAndNextBidAlwaysRises() {
        assertEquals(100, Money.fee(1999, new BigDecimal("5")));
        assertEquals(0, Money.fee(1999, BigDecimal.ZERO));
        // 101 plus 5% is 106.05 and the expected 107 shows upward rounding; from a bid of 0, or at
        // 0%, the next bid is still one more.
        assertEquals(107, Money.nextBid(101, new BigDecimal("5")));
        assertEquals(1, Money.nextBid(0, new BigDecimal("5")));
        assertEquals(1001, Money.nextBid(1000, BigDecimal.ZERO));
    }
}

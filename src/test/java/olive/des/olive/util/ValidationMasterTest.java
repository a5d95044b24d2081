/*
 * Runs ValidationMaster's checks as plain JUnit tests without Robolectric. Each check is set up
 * with setPar, run by a Vali method and read with getResult. The helpers turn the results into y/n
 * strings, so one assertion covers many values.
 */
package olive.des.olive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the settings screens call (the mail address form, the card number's length) and the alphanumeric one. */
public class ValidationMasterTest {

    private static String emails (String... values) {
        StringBuilder b = new StringBuilder();
        for (String v : values) {
            // A new instance per value, so no result carries over from the value before.
            b.append(new ValidationMaster().setPar(v).ValiEmail().getResult() ? 'y' : 'n');
        }
        return b.toString();
    }

    @Test
    public void emailNeedsALocalPartAnAtSignAndADomainWithALetterEnding () {
        assertEquals("yyy", emails("hanako@example.com", "h.k_s+1-x@mail.example.co.jp", "TARO@EXAMPLE.JP"));
        // Rejected, in order: empty, no at sign, no dot in the domain, empty local part, two at
        // signs, a space, a non-ASCII local part and a digit in the last domain label.
        assertEquals("nnnnnnnn", emails("", "hanako", "hanako@example", "@example.com", "hanako@@example.com",
                "hanako @example.com", "はなこ@example.com", "hanako@example.c0m"));
    }

    /** "y" or "n" for ValiLengthMin(min), then for ValiLengthMax(max). */
    private static String lengths (String value, int min, int max) {
        // One instance for both checks; each result is read right after its own check runs.
        ValidationMaster vm = new ValidationMaster().setPar(value);
        return (vm.ValiLengthMin(min).getResult() ? "y" : "n") + (vm.ValiLengthMax(max).getResult() ? "y" : "n");
    }

    @Test
    public void lengthChecksCountCharactersWithBothBoundsIncluded () {
        // 12, 13 and 14 characters against 13 as both bounds give too short, exact and too long.
        assertEquals("ny yy yn", lengths("900000000001", 13, 13) + " " + lengths("9000000000011", 13, 13) + " " + lengths("90000000000112", 13, 13));
        // The empty value fails a minimum of 1 and passes a maximum of 0; the card text is six
        // chars, so length is counted in chars, not bytes.
        assertEquals("ny yy", lengths("", 1, 0) + " " + lengths("ｶｰﾄﾞ番号", 6, 6));
    }

    @Test
    public void alphanumericCheckTakesLettersAndDigitsOnly () {
        assertTrue(new ValidationMaster().setPar("Hanako123").ValiEiSuu().getResult());
        // The at sign and the dots are enough to fail the check.
        assertFalse(new ValidationMaster().setPar("hanako@example.com").ValiEiSuu().getResult());
    }
}

/*
 * Checks that BoundedCharSequence caps the chars read from it, in a regex match and across a
 * sub-sequence.
 */
package io.jenkins.plugins.mcp.server.extensions.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BoundedCharSequenceTest {

    @Test
    void aMatchStopsAtTheBudgetAndASubSequenceGetsWhatIsLeft() {
        CharSequence text = new BoundedCharSequence("a".repeat(1000) + "b", 100);
        // (a|aa)* backtracks over the thousand a's looking for c, so the 100-char budget runs out
        // and find throws.
        assertThrows(BoundedCharSequence.BudgetExceededException.class, () -> Pattern.compile("(a|aa)*c").matcher(text).find());

        BoundedCharSequence bounded = new BoundedCharSequence("abcdef", 10);
        for (int i = 0; i < 4; i++) {
            bounded.charAt(i);
        }
        // Four of the ten reads are spent, so the sub-sequence gets six: its six reads pass and
        // the next one throws.
        CharSequence rest = bounded.subSequence(0, 6);
        for (int i = 0; i < 6; i++) {
            assertEquals("abcdef".charAt(i), rest.charAt(i));
        }
        assertThrows(BoundedCharSequence.BudgetExceededException.class, () -> rest.charAt(0));
    }
}

/*
 * Checks WildcardMatcher's mask rules (character ranges, escapes, an unclosed bracket and case
 * folding), and that a CancelFlag keeps throwing once cancelled until it is reset.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SmallHelpersTest {

  @Test
  void wildcardMasks() {
    assertTrue(WildcardMatcher.matches("report.txt", "*.txt"));
    assertTrue(WildcardMatcher.matches("abbc", "a*c"));
    // A range written in reverse still matches: b lies between a and c.
    assertTrue(WildcardMatcher.matches("b", "[c-a]"));
    assertTrue(WildcardMatcher.matches("a*", "a\\*"));
    assertFalse(WildcardMatcher.matches("ab", "a\\*"));
    assertFalse(WildcardMatcher.matches("ab", "a?c"));
    assertTrue(WildcardMatcher.matchesIgnoreCase("README.MD", "readme.?d", true));
    assertFalse(WildcardMatcher.matchesIgnoreCase("README.MD", "readme.?d", false));
    // An unclosed bracket still acts as a set of the characters listed, so b matches and a does
    // not.
    assertFalse(WildcardMatcher.matches("a", "[bc"));
    assertTrue(WildcardMatcher.matches("b", "[bc"));
  }

  @Test
  void cancelFlagThrowsUntilReset() throws Exception {
    CancelFlag flag = new CancelFlag();
    flag.checkCancelled();
    flag.cancel();
    assertThrows(TokenException.class, flag::checkCancelled);
    // Checking does not clear the flag, so the second check throws again.
    assertThrows(TokenException.class, flag::checkCancelled);
    flag.reset();
    flag.checkCancelled();
  }
}

package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SmallHelpersTest {

  @Test
  void wildcardMasks() {
    assertTrue(WildcardMatcher2.matches("report.txt", "*.txt"));
    assertTrue(WildcardMatcher2.matches("abbc", "a*c"));
    assertTrue(WildcardMatcher2.matches("b", "[c-a]"));
    assertTrue(WildcardMatcher2.matches("a*", "a\\*"));
    assertFalse(WildcardMatcher2.matches("ab", "a\\*"));
    assertFalse(WildcardMatcher2.matches("ab", "a?c"));
    assertTrue(WildcardMatcher2.matchesIgnoreCase("README.MD", "readme.?d", true));
    assertFalse(WildcardMatcher2.matchesIgnoreCase("README.MD", "readme.?d", false));
    assertFalse(WildcardMatcher2.matches("a", "[bc"));
    assertTrue(WildcardMatcher2.matches("b", "[bc"));
  }

  @Test
  void cancelFlagThrowsUntilReset() throws Exception {
    CancelFlag flag = new CancelFlag();
    flag.checkCancelled();
    flag.cancel();
    assertThrows(TokenException.class, flag::checkCancelled);
    assertThrows(TokenException.class, flag::checkCancelled);
    flag.reset();
    flag.checkCancelled();
  }
}

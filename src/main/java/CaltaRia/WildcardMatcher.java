/*
 * Matches a whole test string against a wildcard pattern by walking both char arrays with two
 * indices, tc and pc. Every public method leads into matchCharsAtCase, which handles '*' by
 * recursing on the rest of the pattern and everything else in a single loop. ignoreCase affects
 * only plain and escaped characters, and no state is kept between calls.
 */
package CaltaRia;

/**
 * Some utility methods for matching wildcard patterns.<br>
 * A pattern may contain * (any number of characters), ? (exactly one
 * character), [...] groups of characters or ranges, and characters escaped
 * by a backslash.
 */
class WildcardMatcher {

  /**
   * Returns <code>true</code> when the wildcard pattern matches the whole
   * test string. The strings are compared case sensitively.
   */
  public static boolean matches(String test, String pattern) {
    // Both strings become char arrays and matching starts at index 0 of each; a null test or
    // pattern throws NullPointerException.
    return matchCharsAt(test.toCharArray(), 0, pattern.toCharArray(), 0);
  }

  public static boolean matchesIgnoreCase(String test, String pattern,
      boolean ignoreCase) {
    return matchCharsAtCase(test.toCharArray(), 0, pattern.toCharArray(),
                            0, ignoreCase);
  }

  public static boolean matches(String test, String pattern, boolean ignoreCase) {
    // The same as matchesIgnoreCase; with ignoreCase false it matches like the two-argument form.
    return matchesIgnoreCase(test, pattern, ignoreCase);
  }

  public static boolean matchChars(char[] test, char[] pattern) {
    return matchCharsAt(test, 0, pattern, 0);
  }

  /**
   * Case-sensitive matching from the given positions.
   */
  public static boolean matchCharsAt(char[] testTxt, int tc,
      char[] patternTxt, int pc) {
    return matchCharsAtCase(testTxt, tc, patternTxt, pc, false);
  }

  /**
   * Matches the pattern from position <code>pc</code> against the test from
   * position <code>tc</code>, optionally ignoring case of normal characters.
   */
  public static boolean matchCharsAtCase(char[] testTxt, int tc,
      char[] patternTxt, int pc, boolean ignoreCase) {
    // Each pass consumes pattern characters. The test must be used up exactly when the pattern is.
    outer:
    while (!(patternTxt.length == pc)) // while pattern has not been checked
                                       // completely
    {
      // Only '*' can still match once the test is used up, because it may match nothing.
      if (testTxt.length == tc && patternTxt[pc] != '*') { // test has been
                                                           // checked
                                                           // completely
                                                           // before pattern
        return false;
      }

      // -------- series of any characters (*): ------------
      if (patternTxt[pc] == '*') {
        pc++;
        if (patternTxt.length == pc) {
          return true;
        } // a "*" at the end of the pattern always matches the rest of the test
        // Backtracking: the rest of the pattern is tried at every later test position. For
        // example, "a*c" against "abbc" lets the star take "bb".
        for (;;) // try the rest of the pattern at each following position
        {
          // Each try reruns the whole matcher on the rest of the pattern, so a pattern with
          // several stars recurses once per star for every test position tried.
          if (matchCharsAtCase(testTxt, tc, patternTxt, pc,
                               ignoreCase)) {
            return true;
          }

          // The rest is tried once more with the test used up, which lets a rest made only of
          // stars match, as "a**" matches "a"; after that no character is left for the star to
          // take.
          if (testTxt.length == tc) {
            return false;
          }
          tc++; // let the star consume one more character of the test
        }
      }

      // -------- ? matches a single character ------------
      if (patternTxt[pc] == '?') {
        // The check at the top of the loop guarantees a character is there, so '?' never matches
        // the end of the test: "a?" does not match "a".
        pc++;
        tc++;
        continue;
      }

      // -------- group of allowed characters: ------------
      if (patternTxt[pc] == '[') {
        pc++;
        // An empty group "[]" never enters this loop and so matches nothing.
        while (!(patternTxt.length == pc) && patternTxt[pc] != ']') {
          // Group members are compared case-sensitively even when ignoreCase is set.
          if (patternTxt[pc] != testTxt[tc]) // not simply the same?
          {
            // A '-' right after a member makes that member the start of a range, with the
            // character after the '-' as its other end.
            if (patternTxt.length == pc + 1 || patternTxt[pc + 1] != '-') // no range: check the next char
            {
              pc++;
              continue;
            }
            if (patternTxt.length <= pc + 2) {
              return false;
            } // ] is missing
            char r2 = patternTxt[pc + 2];
            // Range ends are accepted in either order, so both "a-c" and "c-a" accept 'b'.
            if ((patternTxt[pc] > testTxt[tc] || r2 < testTxt[tc]) &&
                (patternTxt[pc] < testTxt[tc] || r2 > testTxt[tc])) {
              // outside the range: jump over it
              pc += 2;
              // Together with the line above, this moves past all three characters of the range,
              // so in "[a-cx]" a test 'x' is next compared with the 'x'.
              pc++;
              continue;
            }
          }
          // A member matched, so the pattern skips to the closing ']'.
          while (patternTxt.length == pc || patternTxt[pc] != ']') // match found: skip the rest of the group
          {
            if (patternTxt.length == pc) {
              // When the group has no closing ']', the index steps back so that the pc++ below
              // lands exactly on the pattern's end. The result then depends only on whether the
              // test is used up too, so "[ab" matches "a".
              pc--;
              break;
            }
            pc++;
          }
          pc++; // continue with the next test and pattern character
          tc++;
          continue outer;
        }
        // Reached when the members run out, at ']' or at the pattern's end, with none matching.
        return false; // no character of the group matched
      }

      // ------- check for escape characters: -------
      if (patternTxt[pc] == '\\') {
        // An escaped character is compared literally, so "\*" matches only '*'.
        pc++;
        // Stepping past the backslash leaves the next character to be compared below as a plain
        // one, which also makes it subject to ignoreCase.
        if (patternTxt.length == pc) {
          return false;
        } // a trailing backslash never matches
      }

      // -------- normal characters: check for a mismatch : -------
      char pChar = patternTxt[pc];
      // The test index is in range here because the top of the loop returns false when the test is
      // used up and the pattern character is not '*'.
      char tChar = testTxt[tc];

      // Only normal characters are upper-cased before comparison.
      if (ignoreCase) {
        // Both sides are upper-cased one char at a time, so with ignoreCase the pattern "ABC"
        // matches "abc".
        pChar = Character.toUpperCase(pChar);
        tChar = Character.toUpperCase(tChar);
      }

      if (pChar != tChar) {
        return false;
      }

      pc++; // check the next character of pattern and test
      tc++;
    }
    // A pattern used up before the test fails, so "ab" does not match "abc".
    return testTxt.length == tc; // only a match if the test is also done
  }
}

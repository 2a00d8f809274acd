/*
 * Checks the Platform helpers that callers elsewhere rely on: the host's OS branch, string
 * splitting with trimming, quoting, escaping and the dropping of empty parts, integer and boolean
 * parsing with fallback defaults, and null-safe case-insensitive comparison. Also checks the Azure
 * token URL built for each cloud and PathUtil.trimPath.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlatformTest {

  @Test
  void linuxTakesTheUnixBranch() {
    // Expects "Unix", so this passes only on a Unix-like host.
    assertEquals("Unix", Platform.getOsName());
    assertTrue(Platform.matches("Unix", Platform.getOsName()));
    assertTrue(Platform.contains("Unix", Platform.getOsName()));
  }

  @Test
  void splitAsTheCallersNeedIt() {
    // RestrictKeyword's lists: default ',' separator, trimmed, quotes kept whole, empties dropped
    assertArrayEquals(new String[] {"GET", "a, b", "POST"},
        Platform.split(" GET ,\"a, b\",, POST", true, new char[] {}, true, true));
    assertArrayEquals(new String[] {"DOMAIN\\user"},
        Platform.splitEscaped("DOMAIN\\\\user", true, new char[] {}, true, true, true));
    // StringUtil's SSL protocol list
    assertArrayEquals(new String[] {"tls1.2", "tls1.3"},
        Platform.splitWithOptions("tls1.2, tls1.3", true, new char[] {',', ' '}, false, true));
    // forwarded-for keeps empty parts, so "fe80::1" is not taken for address and port
    assertEquals(3, Platform.split("fe80::1", ':').length);
    // A null input gives an empty array, not null.
    assertEquals(0, Platform.split(null, true, ",").length);
  }

  @Test
  void parseWithDefault() {
    assertEquals(12, Platform.toInt(" 12 ", 0));
    // Surrounding spaces are trimmed before parsing, but trailing letters make the whole value
    // unparsable, so the default 7 is returned.
    assertEquals(7, Platform.toInt("12abc", 7));
    assertEquals(-1, Platform.toInt(null, -1));
    assertTrue(Platform.toBoolean("YES", false));
    assertFalse(Platform.toBoolean("0", true));
    // A value that is neither true-like nor false-like returns the given default.
    assertTrue(Platform.toBoolean("maybe", true));
    assertFalse(Platform.toBoolean(null, false));
  }

  @Test
  void caseInsensitiveNullSafeEquality() {
    assertTrue(Platform.equalsIgnoreCase("HMAC-SHA1", "hmac-sha1"));
    assertTrue(Platform.equalsIgnoreCase(null, null));
    assertFalse(Platform.equalsIgnoreCase(null, "a"));
    assertFalse(Platform.equalsIgnoreCase("a", null));
  }

  @Test
  void azureAuthorityPerCloud() {
    // A null cloud falls back to the global authority. Version 1 with an empty tenant gives a URL
    // with no tenant segment, while version 2 adds the tenant and a v2.0 segment.
    assertEquals("https://login.microsoftonline.com/oauth2/token",
        AzureEndpoints.tokenUrl(AzureEndpoints.normalize(null), "", 1));
    assertEquals("https://login.chinacloudapi.cn/t1/oauth2/v2.0/token",
        AzureEndpoints.tokenUrl(AzureEndpoints.normalize("china"), "t1", 2));
  }

  @Test
  void trimPathDropsTrailingSegments() {
    assertEquals("/a/b", PathUtil.trimPath("/a/b/c", 1));
    // Asking to drop two segments from a one-segment path gives an empty string, not an error.
    assertEquals("", PathUtil.trimPath("/a", 2));
  }
}

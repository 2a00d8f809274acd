/*
 * Tests ResultFormatter, which parses a fixed slice of its input with one format and prints the
 * parsed value with another, and PrefixConfig, which reads a prefix and an optional suffix
 * separated by @.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class HelpersTest {

  @Test
  void resultFormatterReformatsASlice() throws Exception {
    // 4 and 8 are the offset and length of the slice: "ID: " is skipped, the 8 digits are parsed
    // as yyyyMMdd, and the text after the slice does not appear in the output.
    ResultFormatter dates = new ResultFormatter(new Numbers(new SimpleDateFormat("yyyy-MM-dd")), new Numbers(new SimpleDateFormat("yyyyMMdd")), 4, 8);
    assertEquals("2024-01-31", dates.format("ID: 20240131 (closed)"));
    // Lenient: day 32 of January rolls over.
    assertEquals("2024-02-01", dates.format("ID: 20240132"));
    // The first 7 characters, 1234567, are parsed as a number and printed with grouping and two
    // decimals; the EUR suffix is dropped.
    ResultFormatter amounts = new ResultFormatter(new Numbers(new DecimalFormat("#,##0.00")), new Numbers(new DecimalFormat("0")), 0, 7);
    assertEquals("1,234,567.00", amounts.format("1234567EUR"));
    // A non-digit inside the slice fails, and so does an input shorter than the 7 characters the
    // slice needs.
    assertThrows(ExecException.class, () -> amounts.format("12x4567EUR"));
    assertThrows(ExecException.class, () -> amounts.format("123"));
  }

  @Test
  void prefixConfigReadsPrefixAndOptionalSuffix() throws Exception {
    PrefixConfig both = new PrefixConfig(new SqlParser("tmp_ @ _bak"));
    both.parse();
    assertEquals("tmp_", both.getPrefix());
    assertEquals("_bak", both.getSuffix());
    PrefixConfig plain = new PrefixConfig(new SqlParser("staging"));
    plain.parse();
    assertEquals("staging", plain.getPrefix());
    // Without an @ the whole text is the prefix and the suffix defaults to %.
    assertEquals("%", plain.getSuffix());
  }
}

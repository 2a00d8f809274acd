/*
 * Unit tests of core helpers: ItemNode's multi-valued named attributes and source fallback,
 * BaseException codes and descriptions, the exec exceptions, message formatting in ErrorFactory
 * and ErrorMessages, and CollectionUtil's null handling. They fix behaviour other code depends on,
 * such as value indices starting at 1 and case-insensitive name lookup.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class CoreTest {

  @Test
  void itemNodeKeepsEveryValueAndReadsTheLast() throws Exception {
    ItemNode item = new ItemNode();
    item.addValue("odata:key", "Id");
    // A name ending in # appends one more value under the base name instead of making a new
    // attribute.
    item.addValue("odata:key#", "Line");
    assertEquals(2, item.getValueCount("odata:key"));
    assertEquals("Id", item.getValueAt("odata:key", 1));
    assertEquals("Line", item.getValueAt("odata:key", 2));
    // Indices run from 1 to the count, so both 0 and 3 give null here.
    assertNull(item.getValueAt("odata:key", 3));
    assertNull(item.getValueAt("odata:key", 0));
    // getValue without an index reads the last value.
    assertEquals("Line", item.getValue("odata:key"));
    // Case is ignored, and a #n suffix picks the nth value, here the first.
    assertEquals("Id", item.getValue("ODATA:KEY#1"));

    // setValue replaces every value of the name with the one given.
    item.setValue("odata:key", "Code");
    assertEquals(Arrays.asList("Code"), item.getValues("odata:key", false));
    // Setting null removes the name altogether, so its count drops to 0.
    item.setValue("odata:key", null);
    assertEquals(0, item.countOf("odata:key"));
  }

  @Test
  void itemNodePatternsAndSource() throws Exception {
    ItemNode item = new ItemNode();
    item.setValue("ds:name", "a");
    item.setValue("ds:operation", "b");
    item.setValue("odata:top", "5");
    // A trailing * matches by prefix, and names come back in the order they were added.
    assertEquals(Arrays.asList("ds:name", "ds:operation"), item.getNames("ds:*"));
    item.removeMatching("ds:*");
    assertEquals(Arrays.asList("odata:top"), item.getNames(null, false));

    ItemNode output = new ItemNode();
    // Lookups on output can fall back to item: getValue with true reaches the source, while
    // findValue with false looks only at output itself.
    output.setSource(item);
    output.setValue("_value", "x");
    assertEquals("5", output.getValue("odata:top", true));
    assertNull(output.findValue("odata:top", false));
    // With true, getNames lists the node's own names first and then its source's names.
    assertEquals(Arrays.asList("_value", "odata:top"), output.getNames("*", true));

    // The copy has its own value lists, so adding to it leaves output's _value count at 1.
    ItemNode copy = ItemNode.copyOf(output, false);
    copy.addValue("_value", "y");
    assertEquals(1, output.getValueCount("_value"));
  }

  @Test
  void baseExceptionWrappingKeepsTheCode() {
    BaseException wrapped = new BaseException(new BaseException(301, "Host key rejected."));
    assertEquals(301, wrapped.getCode());
    assertEquals("Host key rejected.", wrapped.getMessage());
    // An exception without a code gives NO_CODE, and describe falls back to the class name when
    // there is no message.
    assertEquals(BaseException.NO_CODE, BaseException.codeOf(new IOException("x")));
    assertEquals("java.io.IOException", BaseException.describe(new IOException()));
    assertEquals(127, BaseException.codeOf(new ExceptionFormatter(127, "The footer is truncated or absent.")));
  }

  @Test
  void execAndFeedExceptionsCarryTheirCode() {
    ExecException feed = new FeedException("rsb:iterator", "Timeout.");
    assertEquals("rsb:iterator", feed.getCode());
    assertEquals("Internal", new InternalException("boom").getCode());
  }

  @Test
  void errorFactoryFormatsWithQuotesAsText() {
    // Quotes around {0} stay as literal text here, unlike java.text.MessageFormat, where a single
    // quote starts a quoted section.
    ExecException e = ErrorFactory.create("Function", "The URI is invalid '{0}'.", new Object[] { "a b" });
    assertEquals("Function", e.getCode());
    assertEquals("The URI is invalid 'a b'.", e.getMessage());
    assertEquals("It doesn't support to convert the 'x' to 'y'.",
        ErrorFactory.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[] { "x", "y" }));
    // Braces that hold no index are left as they are.
    assertEquals("/a[@b='{c}']", ErrorMessages.createException("", "/a[@b='{c}']").getMessage());
  }

  @Test
  void collectionUtilPutNullRemoves() {
    Hashtable table = new Hashtable();
    CollectionUtil.put(table, "Result", "True");
    CollectionUtil.put(table, "Result", null);
    // A null key is ignored and a null value removes the key, so the table ends up empty.
    CollectionUtil.put(table, null, "x");
    assertEquals(0, CollectionUtil.size(table));
    assertNull(CollectionUtil.get(table, "Result"));
  }
}

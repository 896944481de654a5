/*
 * Pins down three helpers. getArgValue returns the text after the first argument starting with
 * key=, and gives null for a null array, a null key or no match. isEmpty treats null and
 * whitespace-only text as empty. AppendableWriter passes on a character range.
 */
package ch.abacus.abaclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class PreMainUtilTest {

  @Test
  void argValueIsTheTextAfterTheFirstKeyAndEquals() {
    // "mainclassx=no" must not match, because the = has to follow the key directly, and the null
    // entry must be skipped. "a=b" keeps its inner =, and the later "mainclass=second" is ignored.
    String[] args = {"mainclassx=no", null, "mainclass=a=b", "mainclass=second"};

    assertEquals("a=b", PreMainUtil.getArgValue(args, "mainclass"));
    assertNull(PreMainUtil.getArgValue(args, "abaclient.proxy.user"));
    assertNull(PreMainUtil.getArgValue(null, "mainclass"));
    assertNull(PreMainUtil.getArgValue(args, null));
  }

  @Test
  void emptyMeansNullOrOnlyBlanks() {
    assertTrue(PreMainUtil.isEmpty(null));
    assertTrue(PreMainUtil.isEmpty(" \t\n"));
    assertFalse(PreMainUtil.isEmpty(" x "));
  }

  @Test
  void appendableWriterWritesLengthCharactersFromOffset() throws IOException {
    StringWriter target = new StringWriter();

    // Offset 2 and length 3 pick characters 2 to 4 of "0123456789", giving "234".
    new AppendableWriter(target).write("0123456789", 2, 3);

    assertEquals("234", target.toString());
  }

}

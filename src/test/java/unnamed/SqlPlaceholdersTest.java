/*
 * Checks that appendPlaceholders writes one "?" per placeholder with commas only between them, and
 * that a count of zero leaves the builder, including any text already in it, unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlPlaceholdersTest {
    @Test
    public void writesOneMarkerPerPlaceholderAndNothingForZero() {
        StringBuilder three = SqlPlaceholders.newBuilder();
        SqlPlaceholders.appendPlaceholders(three, 3);
        assertEquals("?,?,?", three.toString());

        StringBuilder none = SqlPlaceholders.newBuilder().append("IN (");
        SqlPlaceholders.appendPlaceholders(none, 0);
        assertEquals("IN (", none.toString());
    }
}

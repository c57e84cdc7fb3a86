/*
 * Writes append to values, and reads take them in order from readPosition, so a load must read
 * fields in the order the save wrote them. serialize and parse convert to and from the comma text.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A list of ints written and read in order, kept in the preferences as text: the values in
 * decimal, separated by commas. Reading starts at the first value, whatever was written.
 */
public class DataBuffer {
    public ArrayList<Integer> values = new ArrayList<>();
    public int readPosition = 0;

    public void writeInt(int value) {
        values.add(value);
    }

    public int readInt() {
        // Reading past the end throws IndexOutOfBoundsException instead of returning a default.
        return values.get(readPosition++);
    }

    public String serialize() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // For example 3, -1, 7 becomes "3,-1,7"; no values give empty text.
            text.append(i > 0 ? "," : "").append(values.get(i));
        }
        return text.toString();
    }

    /** Replaces the values with those of serialized text and reads again from the first. */
    public void parse(String text) {
        values.clear();
        readPosition = 0;
        for (String field : text.split(",")) {
            // Empty fields are skipped, so empty text gives no values; any other non-number throws
            // NumberFormatException.
            if (field.length() > 0) {
                values.add(Integer.parseInt(field));
            }
        }
    }
}

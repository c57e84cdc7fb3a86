/*
 * Builds comma-separated SQL placeholder lists, e.g. 3 gives "?,?,?"; zero or a negative count
 * appends nothing.
 */
package unnamed;

public class SqlPlaceholders {


    public static StringBuilder newBuilder() {
        return new StringBuilder();
    }

    public static void appendPlaceholders(StringBuilder builder, int nPlaceholders) {
        for (int i = 0; i < nPlaceholders; i++) {
            builder.append("?");
            if (i < nPlaceholders - 1) {
                builder.append(",");
            }
        }
    }
}

package cn.jpush.im.android.utils;

public final class StringFormats {

    private StringFormats() {
    }

    /** {@code a=? AND b=?} for the given columns. */
    public static String buildAndWhere(String[] columns) {
        // {"a","b"} gives "a=? AND b=?".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                builder.append(" AND ");
            }
            builder.append(columns[i]).append("=?");
        }
        return builder.toString();
    }

    /** {@code column IN (?,?,...)} with {@code count} placeholders. */
    public static String buildInWhere(String column, int count) {
        // ("uid", 3) gives "uid IN (?,?,?)". The count must match the number of bound arguments.
        StringBuilder builder = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.append(')').toString();
    }

    /** The number in {@code value}, or 0 where there is none. */
    public static long toLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            // " 42 " gives 42. "4x", or a value past the long range, gives 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}

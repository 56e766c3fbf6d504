package cn.norlator.store;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Statement helpers shared by the repositories: parameters everywhere, instants as epoch
 * nanoseconds (they sort and compare exactly), decimals as plain text, enums by name.
 */
final class StoreSql {
    interface Row<T> {
        T map(ResultSet rows) throws SQLException;
    }

    private StoreSql() {
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = bind(c, sql, args)) {
            return statement.executeUpdate();
        }
    }

    static <T> List<T> query(Connection c, String sql, Row<T> row, Object... args) throws SQLException {
        try (PreparedStatement statement = bind(c, sql, args); ResultSet rows = statement.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rows.next()) result.add(row.map(rows));
            return result;
        }
    }

    static <T> List<T> read(LocalDatabase database, String sql, Row<T> row, Object... args) {
        return database.read(c -> query(c, sql, row, args));
    }

    /** Waits for the write, so the caller sees it done (or its failure) before going on. */
    static <T> T write(LocalDatabase database, LocalDatabase.SqlFunction<T> function) {
        return database.write(function).join();
    }

    private static PreparedStatement bind(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement statement = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            // Parameters are 1-based. Instants become epoch nanoseconds, decimals plain text (1E+3
            // is bound as "1000"), enums their name and dates ISO text; anything else goes to the
            // driver as it is.
            statement.setObject(i + 1, value instanceof Instant at ? nanos(at)
                    : value instanceof BigDecimal number ? number.toPlainString()
                    : value instanceof Enum<?> constant ? constant.name()
                    : value instanceof LocalDate day ? day.toString() : value);
        }
        return statement;
    }

    static long nanos(Instant at) {
        // Throws ArithmeticException rather than wrapping once a long of nanoseconds runs out,
        // around the year 2262. Example: 1.5 s after the epoch is 1 * 1_000_000_000 + 500_000_000
        // = 1_500_000_000.
        return Math.addExact(Math.multiplyExact(at.getEpochSecond(), 1_000_000_000L), at.getNano());
    }

    static Instant instant(ResultSet rows, int column) throws SQLException {
        long value = rows.getLong(column);
        // getLong gives 0 for NULL, so without wasNull a missing time would read as the epoch.
        return rows.wasNull() ? null : Instant.ofEpochSecond(0, value);
    }

    // ---- Text search over trigram FTS5 tables ----

    /** The query's words; empty when it has none. */
    static List<String> words(String query) {
        // A blank query splits into one empty string, which the filter drops.
        return Arrays.stream(query.strip().split("\\s+")).filter(word -> !word.isEmpty()).toList();
    }

    /** The trigram index cannot match words under three characters, such as most Chinese terms. */
    static boolean indexable(List<String> words) {
        return words.stream().allMatch(word -> word.codePointCount(0, word.length()) >= 3);
    }

    /** An FTS5 query that needs every word, each taken literally. */
    static String match(List<String> words) {
        // A quote inside a word is doubled so it stays inside its FTS5 string; space-separated
        // strings must all match.
        return words.stream().map(word -> "\"" + word.replace("\"", "\"\"") + "\"").collect(Collectors.joining(" "));
    }

    /** A LIKE pattern, for use with ESCAPE '\', that finds the word anywhere. */
    static String contains(String word) {
        // Backslashes are escaped first, so the escapes added for % and _ are not doubled.
        return "%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}

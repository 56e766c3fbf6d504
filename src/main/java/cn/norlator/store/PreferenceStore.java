/*
 * Converts preference records to JSON text and back, storing each as one row of the preferences
 * table keyed by the product's name and the preference name. Loading reads synchronously on the
 * caller's thread through LocalDatabase.read. Saving serializes first and then blocks on the
 * database writer until the upsert commits. Zone and time fields are written as ISO text and
 * parsed back from it.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Optional;
import java.util.function.Function;

/** Keeps each preference record as one JSON value in the preferences table, keyed by product and name. */
final class PreferenceStore {
    // Without the java.time module Jackson refuses ZoneId and LocalTime, so both travel as their ISO text.
    private static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new SimpleModule()
                    .addSerializer(ZoneId.class, ToStringSerializer.instance)
                    .addSerializer(LocalTime.class, ToStringSerializer.instance)
                    .addDeserializer(ZoneId.class, fromText(ZoneId::of))
                    .addDeserializer(LocalTime.class, fromText(LocalTime::parse)));

    private final LocalDatabase database;
    private final ProductId product;

    PreferenceStore(LocalDatabase database, ProductId product) {
        this.database = database;
        this.product = product;
    }

    <T> Optional<T> load(String name, Class<T> type) {
        // Runs under the database lock; a missing row yields null, which becomes an empty result
        // rather than an error.
        String json = database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT value FROM preferences WHERE product=? AND name=?")) {
                query.setString(1, product.name());
                query.setString(2, name);
                try (ResultSet rows = query.executeQuery()) {
                    return rows.next() ? rows.getString(1) : null;
                }
            }
        });
        if (json == null) return Optional.empty();
        try {
            // Stored text that does not fit the requested type surfaces as an unchecked exception
            // instead of falling back to a default.
            return Optional.of(JSON.readValue(json, type));
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }

    /** Waits for the write so a failed save reaches the caller before it publishes the new value. */
    void save(String name, Object value) {
        String json;
        try {
            // Serializing before queuing the write means a value Jackson cannot write never
            // reaches the writer thread or the table.
            json = JSON.writeValueAsString(value);
        } catch (IOException unwritable) {
            throw new UncheckedIOException(unwritable);
        }
        // The upsert keeps one row per product and name, and a later save replaces the JSON and
        // refreshes updated_at. join rethrows a failed write as an unchecked CompletionException.
        database.write(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO preferences(product,name,value,updated_at) VALUES (?,?,?,CURRENT_TIMESTAMP) "
                            + "ON CONFLICT(product,name) DO UPDATE SET value=excluded.value, updated_at=CURRENT_TIMESTAMP")) {
                statement.setString(1, product.name());
                statement.setString(2, name);
                statement.setString(3, json);
                return statement.executeUpdate();
            }
        }).join();
    }

    private static <T> JsonDeserializer<T> fromText(Function<String, T> parse) {
        return new JsonDeserializer<>() {
            @Override
            public T deserialize(JsonParser parser, DeserializationContext context)
                    throws IOException {
                // The JSON string is parsed as is, e.g. "08:30" becomes LocalTime 08:30 and
                // "Asia/Shanghai" becomes that ZoneId.
                return parse.apply(parser.getValueAsString());
            }
        };
    }
}

package cn.norlator.core.security;

import java.util.Optional;

/** OS-backed storage for credentials; values never go into the database. */
public interface SecretStore {
    void write(SecretTarget target, SecretValue value);

    /**
     * Empty when nothing is stored; the caller gets a SecretValue to close, as exists() does.
     */
    Optional<SecretValue> read(SecretTarget target);

    boolean delete(SecretTarget target);

    SecretStoreHealth health();

    /** Reads and wipes the value at once, so asking whether a secret exists leaves no copy behind. */
    default boolean exists(SecretTarget target) {
        Optional<SecretValue> value = read(target);
        value.ifPresent(SecretValue::close);
        return value.isPresent();
    }
}

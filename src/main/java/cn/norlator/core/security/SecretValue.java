package cn.norlator.core.security;

import java.util.Arrays;

/** Secret characters held in one private array that close() wipes; callers get copies only. */
public final class SecretValue implements AutoCloseable {
    private final char[] value;
    private boolean closed;

    /** Copies the input, so wiping this value never touches the caller's (or a store's) array. */
    public SecretValue(char[] value) {
        this.value = value.clone();
    }

    public synchronized char[] copy() {
        if (closed) throw new IllegalStateException("密钥已清除");
        return value.clone();
    }

    @Override
    public synchronized void close() {
        // Runs under the same lock as copy(), so a copy never sees half-wiped characters; a second
        // close is harmless.
        Arrays.fill(value, '\0');
        closed = true;
    }
}

package cn.norlator.core.security;

/** safeReason is empty when available, else a code safe to show (never secret material). */
public record SecretStoreHealth(boolean available, String safeReason) {
    /**
     * An available store carries no reason; only an unavailable one explains itself.
     */
    public static SecretStoreHealth healthy() { return new SecretStoreHealth(true, ""); }
}

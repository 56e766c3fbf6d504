package cn.norlator.core.security;

import cn.norlator.core.ProductId;

/** One stored credential; credentialService keeps builds (student, candidate, test) apart. */
public record SecretTarget(String credentialService, ProductId product, String category, String name) {
    /** The key the secret is stored under, e.g. "NorlaTor/student/imap/primary-credential". */
    public String targetName() {
        // Lower-cased with Locale.ROOT, so the key stays the same whatever the machine's language
        // settings.
        return credentialService + "/" + product.name().toLowerCase(java.util.Locale.ROOT) + "/" + category + "/" + name;
    }
}

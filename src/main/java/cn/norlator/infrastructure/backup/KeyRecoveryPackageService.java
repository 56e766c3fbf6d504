package cn.norlator.infrastructure.backup;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The recovery package (.ahr) that brings back the asset master key when the OS credential store
 * is lost. Layout: "NTRK1", int PBKDF2 iteration count, 16-byte salt, 12-byte nonce, then the
 * 32-byte master key sealed with AES-256-GCM (additional data "NTRK1") under the key that
 * PBKDF2WithHmacSHA256 derives (256 bits) from the recovery password and salt.
 */
public final class KeyRecoveryPackageService {
    static final byte[] MAGIC = "NTRK1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written into each package, so the file records the iteration count used.
     */
    static final int ITERATIONS = 600_000;

    private final SecretStore secrets;
    private final SecretTarget keyTarget;
    private final SecureRandom random;

    public KeyRecoveryPackageService(SecretStore secrets, SecretTarget keyTarget, SecureRandom random) {
        this.secrets = secrets;
        this.keyTarget = keyTarget;
        this.random = random;
    }

    public Path create(Path target, char[] password) throws Exception {
        // The settings dialog asks for at least 12 characters but leaves the check to this service.
        if (password == null || password.length < 12) throw new IllegalArgumentException("恢复密码至少需要 12 个字符");
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        // The fresh 16-byte salt makes each package's wrapping key differ even for the same
        // password.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        byte[] wrapping = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        // Clears the spec's internal copy of the password; the caller's array is left as it is.
        spec.clearPassword();
        // Reads the existing master key, or creates and stores it, under the same lock the asset
        // store uses.
        byte[] master = EncryptedAssetStore.masterKey(secrets, keyTarget, random);
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(target))) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapping, "AES"), new GCMParameterSpec(128, nonce));
            // Only the magic is additional data; a changed salt or iteration count already derives
            // a different key, so the tag fails.
            cipher.updateAAD(MAGIC);
            out.write(MAGIC);
            // Four big-endian bytes, e.g. 600,000 is 00 09 27 C0.
            out.writeInt(ITERATIONS);
            out.write(salt);
            out.write(nonce);
            // 48 bytes: the 32-byte key plus the 16-byte tag, making the package 5 + 4 + 16 + 12 +
            // 48 = 85 bytes.
            out.write(cipher.doFinal(master));
        } finally {
            Arrays.fill(wrapping, (byte) 0);
            Arrays.fill(master, (byte) 0);
        }
        return target;
    }
}

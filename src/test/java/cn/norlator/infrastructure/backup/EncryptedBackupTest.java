/*
 * Covers the encrypted storage layer on a temporary directory with an in-memory secret store.
 * Asset files are written in encrypted segments, read back whole, and fail when truncated. The
 * incremental backup snapshots the SQLite database under a separate backup key, keeps one snapshot
 * and copies only changed assets. The recovery package wraps the asset master key under a
 * password. Keys live only in the shared MemorySecrets, so stores built on it at different times
 * see the same keys.
 */
package cn.norlator.infrastructure.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptedBackupTest {
    private static final SecretTarget ASSET_KEY = new SecretTarget("NorlaTor-Test", ProductId.STUDENT, "asset", "master-key");
    private static final SecretTarget BACKUP_KEY = new SecretTarget("NorlaTor-Test", ProductId.STUDENT, "backup", "master-key");
    /**
     * Shared by every store in a test, which lets a reopened store or a later backup find a key
     * written earlier.
     */
    private final MemorySecrets secrets = new MemorySecrets();
    private final SecureRandom random = new SecureRandom();
    @TempDir Path dir;

    @Test
    void assetIsEncryptedOnDiskAndReadsBackWhole() throws Exception {
        // Exactly two 1 MiB segments, so the file ends with the empty flagged segment.
        byte[] plain = new byte[2 << 20];
        // A non-ASCII marker set among zeros, so the on-disk check looks for text that really
        // occurs in the plaintext.
        byte[] marker = "期中考试范围 chapter 3".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(marker, 0, plain, 100, marker.length);
        EncryptedAssetStore.Stored stored = new EncryptedAssetStore(dir, secrets, ASSET_KEY, random)
                .write("c1/a.bin", new ByteArrayInputStream(plain));
        // The returned hash is the lowercase hex SHA-256 of the plaintext, not of the ciphertext.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(plain)), stored.plaintextSha256());
        byte[] disk = Files.readAllBytes(dir.resolve("c1/a.bin"));
        // Decoding the ciphertext as UTF-8 is enough here, since a plaintext copy of the marker
        // would decode intact.
        assertFalse(new String(disk, StandardCharsets.UTF_8).contains("期中考试范围"));

        // A second store on the same secrets reuses the stored key instead of making a new one.
        EncryptedAssetStore reopened = new EncryptedAssetStore(dir, secrets, ASSET_KEY, random);
        try (InputStream in = reopened.openDecrypted("c1/a.bin")) {
            assertArrayEquals(plain, in.readAllBytes());
        }
        // Dropping the final segment must not read back as a shorter file.
        Files.write(dir.resolve("c1/a.bin"), Arrays.copyOf(disk, disk.length - 16));
        assertThrows(IOException.class, () -> {
            try (InputStream in = reopened.openDecrypted("c1/a.bin")) {
                in.readAllBytes();
            }
        });
    }

    @Test
    void backupRestoresDatabaseAndCopiesOnlyChangedAssets() throws Exception {
        Path db = dir.resolve("student.db");
        // A one-row SQLite database, so a restore can be checked by reading the row back.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            c.createStatement().execute("CREATE TABLE courses(title TEXT)");
            c.createStatement().execute("INSERT INTO courses VALUES('金融计量')");
        }
        Path assets = dir.resolve("assets");
        new EncryptedAssetStore(assets, secrets, ASSET_KEY, random).write("c1/a.bin", new ByteArrayInputStream(new byte[10]));
        Path target = dir.resolve("usb");
        // Each run gets its own fixed clock, so the two snapshots get different names.
        AcademicIncrementalBackupService.Result first = backup(db, assets, target, "2026-03-01T10:00:00Z").run(20);
        AcademicIncrementalBackupService.Result second = backup(db, assets, target, "2026-03-02T10:00:00Z").run(20);
        // The unchanged 10-byte asset is counted in the first field on the first run and in the
        // second field on the next run.
        assertEquals(new AcademicIncrementalBackupService.Result(1, 0), first);
        assertEquals(new AcademicIncrementalBackupService.Result(0, 1), second);
        // No temporary snapshot file is left beside the live database.
        assertFalse(Files.exists(db.resolveSibling("student.db.backup-snapshot")));

        // keep = 1: only the newer snapshot stays; it decrypts with the backup key into a working database.
        List<Path> snapshots;
        try (Stream<Path> files = Files.list(target.resolve("database"))) {
            snapshots = files.toList();
        }
        // The name carries the second run's clock and the 20 given to run.
        assertEquals(List.of("academic-20260302-100000000-v20.db.enc"),
                snapshots.stream().map(p -> p.getFileName().toString()).toList());
        Path restored = dir.resolve("restored.db");
        // Snapshots decrypt through an EncryptedAssetStore rooted at the backup target and keyed
        // with the backup key, not the asset key.
        try (InputStream in = new EncryptedAssetStore(target, secrets, BACKUP_KEY, random)
                .openDecrypted("database/" + snapshots.getFirst().getFileName())) {
            Files.copy(in, restored);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + restored);
             ResultSet row = c.createStatement().executeQuery("SELECT title FROM courses")) {
            row.next();
            assertEquals("金融计量", row.getString(1));
        }
        // The backed-up asset is the already encrypted file copied byte for byte, not a
        // re-encryption.
        assertArrayEquals(Files.readAllBytes(assets.resolve("c1/a.bin")), Files.readAllBytes(target.resolve("assets/c1/a.bin")));
    }

    @Test
    void recoveryPackageOpensOnlyWithItsPassword() throws Exception {
        KeyRecoveryPackageService service = new KeyRecoveryPackageService(secrets, ASSET_KEY, random);
        // Five characters is too short a password; the exact minimum is set by the service.
        assertThrows(IllegalArgumentException.class, () -> service.create(dir.resolve("short.ahr"), "short".toCharArray()));
        Path file = service.create(dir.resolve("NorlaTor-Recovery.ahr"), "correct horse 2026".toCharArray());
        // The key did not exist before, so creating the package also created the asset master key.
        byte[] master = Base64.getDecoder().decode(new String(secrets.values.get(ASSET_KEY.targetName())));
        assertArrayEquals(master, unwrap(file, "correct horse 2026"));
        // A wrong password derives a different key, so the GCM tag check fails instead of
        // returning wrong bytes.
        assertThrows(AEADBadTagException.class, () -> unwrap(file, "correct horse 2025"));
    }

    /**
     * Builds a backup service that keeps one snapshot, with its clock fixed at the given instant.
     */
    private AcademicIncrementalBackupService backup(Path db, Path assets, Path target, String now) {
        return new AcademicIncrementalBackupService(db, assets, target, new EncryptedBackupService(target, secrets,
                BACKUP_KEY, 1, Clock.fixed(Instant.parse(now), ZoneOffset.UTC), random));
    }

    /** Opens a package by the layout KeyRecoveryPackageService documents. */
    private static byte[] unwrap(Path file, String password) throws Exception {
        // Layout: 5-byte magic, 4-byte big-endian iteration count, 16-byte salt, 12-byte nonce,
        // then ciphertext with its tag, so the payload starts at byte 37.
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            assertArrayEquals(KeyRecoveryPackageService.MAGIC, in.readNBytes(5));
            int iterations = in.readInt();
            byte[] salt = in.readNBytes(16);
            byte[] nonce = in.readNBytes(12);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The magic is bound as associated data, so a package with an altered header also
            // fails the tag check.
            cipher.updateAAD(KeyRecoveryPackageService.MAGIC);
            return cipher.doFinal(in.readAllBytes());
        }
    }

    /**
     * Keeps secrets in a map keyed by target name; read wraps the stored chars in a new
     * SecretValue, and delete reports whether a value was present.
     */
    private static final class MemorySecrets implements SecretStore {
        final Map<String, char[]> values = new HashMap<>();

        public void write(SecretTarget target, SecretValue value) { values.put(target.targetName(), value.copy()); }

        public Optional<SecretValue> read(SecretTarget target) {
            return Optional.ofNullable(values.get(target.targetName())).map(SecretValue::new);
        }

        public boolean delete(SecretTarget target) { return values.remove(target.targetName()) != null; }

        public SecretStoreHealth health() { return SecretStoreHealth.healthy(); }
    }
}

package cn.norlator.infrastructure.backup;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Database snapshots under target/database, encrypted in the asset file format with the backup
 * key (so an EncryptedAssetStore rooted at the target with that key reads them back). Names start
 * with a UTC timestamp, so name order is age order and only the newest `keep` are kept.
 */
public final class EncryptedBackupService {
    /**
     * Fixed-width UTC digits down to milliseconds, so comparing names compares times.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC);

    private final Path target;
    private final EncryptedAssetStore store;
    private final int keep;
    private final Clock clock;

    public EncryptedBackupService(Path target, SecretStore secrets, SecretTarget keyTarget, int keep, Clock clock,
                                  SecureRandom random) {
        this.target = target;
        // A store of its own, rooted at target and using keyTarget, so snapshots land under
        // target/database.
        this.store = new EncryptedAssetStore(target, secrets, keyTarget, random);
        this.keep = keep;
        this.clock = clock;
    }

    /** Encrypts a consistent plaintext snapshot and returns the backup file it became. */
    public Path backupDatabase(Path snapshot, int schemaVersion) throws IOException {
        // The -v suffix records the schema version the snapshot was taken at.
        String name = "database/academic-" + STAMP.format(clock.instant()) + "-v" + schemaVersion + ".db.enc";
        // Written before pruning, so a failed write removes no older backup.
        store.write(name, snapshot);
        List<Path> expired;
        try (Stream<Path> files = Files.list(target.resolve("database"))) {
            // Newest first, skipping keep, leaves only older files, e.g. keep 3 with 5 backups
            // deletes the 2 oldest; keep 0 deletes the one just written, and a negative keep
            // throws.
            expired = files.filter(file -> file.getFileName().toString().endsWith(".db.enc"))
                    .sorted(Comparator.reverseOrder()).skip(keep).toList();
        }
        for (Path file : expired) Files.delete(file);
        return target.resolve(name);
    }
}

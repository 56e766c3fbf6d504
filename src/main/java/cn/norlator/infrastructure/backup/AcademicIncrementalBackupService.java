package cn.norlator.infrastructure.backup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Stream;

/**
 * One backup run: an encrypted snapshot of the database, then the asset files copied as they are
 * (already encrypted at rest) into target/assets, skipping those the target already holds.
 */
public final class AcademicIncrementalBackupService {
    /** copied and unchanged count asset files. */
    public record Result(int copied, int unchanged) {}

    private final Path dbPath;
    private final Path assetRoot;
    private final Path target;
    private final EncryptedBackupService database;

    public AcademicIncrementalBackupService(Path dbPath, Path assetRoot, Path target, EncryptedBackupService database) {
        this.dbPath = dbPath;
        this.assetRoot = assetRoot;
        this.target = target;
        this.database = database;
    }

    /**
     * The database snapshot comes first; if it fails, this throws before any asset is copied.
     */
    public Result run(int schemaVersion) throws Exception {
        // VACUUM INTO gives a consistent copy while the app keeps writing. The plaintext snapshot
        // sits beside the database, never in the (possibly synced) target, and is always removed.
        Path snapshot = dbPath.resolveSibling(dbPath.getFileName() + ".backup-snapshot");
        // Clears a leftover from an interrupted run, since VACUUM INTO refuses a target file that
        // already holds data.
        Files.deleteIfExists(snapshot);
        try {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
                 PreparedStatement vacuum = connection.prepareStatement("VACUUM INTO ?")) {
                // Bound as a parameter, so a path containing quotes needs no escaping.
                vacuum.setString(1, snapshot.toString());
                vacuum.execute();
            }
            database.backupDatabase(snapshot, schemaVersion);
        } finally {
            Files.deleteIfExists(snapshot);
        }
        // No asset folder yet means nothing to copy; the database backup has already run.
        if (!Files.isDirectory(assetRoot)) return new Result(0, 0);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(assetRoot)) {
            // .part files are encryptions still being written.
            files = walk.filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().endsWith(".part")).toList();
        }
        int copied = 0;
        int unchanged = 0;
        for (Path file : files) {
            // Mirrors the asset tree, e.g. assetRoot/a/b.enc becomes target/assets/a/b.enc.
            Path copy = target.resolve("assets").resolve(assetRoot.relativize(file).toString());
            // A 2-second tolerance, since FAT/exFAT drives keep times at that precision and an
            // exact comparison would copy everything again on every run.
            if (Files.isRegularFile(copy) && Files.size(copy) == Files.size(file)
                    && Math.abs(Files.getLastModifiedTime(copy).toMillis()
                    - Files.getLastModifiedTime(file).toMillis()) <= 2_000) {
                unchanged++;
                continue;
            }
            Files.createDirectories(copy.getParent());
            // COPY_ATTRIBUTES keeps the source modification time, which the next run's
            // size-and-time check compares.
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            copied++;
        }
        return new Result(copied, unchanged);
    }
}

/*
 * Reads a course file as raw bytes, hashes them with SHA-256, and stores a Material that carries
 * that hex hash and the clock's current instant, together with the bytes decoded as UTF-8 text.
 * The hash is taken over the bytes that were read, not over the decoded text.
 */
package cn.norlator.core.student;

import cn.norlator.store.StudentDataRepository;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;

/** Keeps a searchable text copy of a course file together with the hash of what was read. */
public final class MaterialIngestionService {
    private final StudentDataRepository data;
    private final Clock clock;

    public MaterialIngestionService(StudentDataRepository data, Clock clock) {
        this.data = data;
        this.clock = clock;
    }

    public Material importTextCopy(String id, String courseId, SourceTier tier, String title, String version,
                                   Path file) throws IOException {
        // The whole file is loaded into memory, and an IOException propagates before anything is
        // saved.
        byte[] content = Files.readAllBytes(file);
        Material material = new Material(id, courseId, tier, title, version, sha256(content), clock.instant());
        data.saveMaterial(material, new String(content, StandardCharsets.UTF_8));
        return material;
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

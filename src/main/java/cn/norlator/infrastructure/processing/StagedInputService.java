package cn.norlator.infrastructure.processing;

import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Short-lived decrypted copies of stored originals, for the readers that need a plain file: the
 * worker reads {@code <root>/<id>} (StudentRuntime starts it with this root), the Java parsers
 * resolve the same id, and the system's programs get a copy under its original name.
 */
public final class StagedInputService {
    private final Path root;
    private final EncryptedAssetStore assets;
    private final SecureRandom random;

    public StagedInputService(Path root, EncryptedAssetStore assets, SecureRandom random) {
        this.root = root;
        this.assets = assets;
        this.random = random;
    }

    /** Decrypts to {@code <root>/<id>}; the id is 48 hex characters, which is all the worker accepts as a name. */
    String stage(String encryptedRelativePath) throws IOException {
        String id = newId();
        decrypt(encryptedRelativePath, root.resolve(id));
        return id;
    }

    /** Decrypts to {@code <root>/<id>/<name>}: programs choose how to open a file by its extension. */
    Path stageNamed(String encryptedRelativePath, String originalName) throws IOException {
        // getFileName keeps only the last name element, so "a/b.pdf" is written as "b.pdf" inside
        // the new id folder.
        Path file = root.resolve(newId()).resolve(Path.of(originalName).getFileName().toString());
        decrypt(encryptedRelativePath, file);
        return file;
    }

    public Path resolveForJavaParser(String stagedInputId) {
        // This is the same form that newId produces: 24 random bytes as 48 lowercase hex
        // characters. A path or any other text is refused before resolve.
        if (!stagedInputId.matches("[a-f0-9]{48}")) throw new IllegalArgumentException("暂存输入标识无效");
        return root.resolve(stagedInputId);
    }

    /** Removes a staged copy and, for a named copy, its folder. */
    void delete(Path staged) throws IOException {
        Files.deleteIfExists(staged);
        // A copy from stage sits directly under root and has no folder of its own. A named copy's
        // id folder is removed too, but deleteIfExists throws if it is not empty.
        if (!staged.getParent().equals(root)) Files.deleteIfExists(staged.getParent());
    }

    private String newId() {
        byte[] id = new byte[24];
        random.nextBytes(id);
        return HexFormat.of().formatHex(id);
    }

    private void decrypt(String encryptedRelativePath, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = assets.openDecrypted(encryptedRelativePath)) {
            Files.copy(in, target);
        } catch (IOException | RuntimeException failure) {
            // A partly written copy is removed before the failure is rethrown, so a failed decrypt
            // leaves no plain file.
            delete(target);
            throw failure;
        }
    }
}

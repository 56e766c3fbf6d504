package cn.norlator.infrastructure.backup;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Course originals encrypted at rest under the asset root. File layout: "NTA1", an 8-byte random
 * per-file nonce prefix, then AES-256-GCM segments of up to 1 MiB of plaintext, each sealed with
 * the nonce prefix + segment index and a "last segment" flag as additional data. Segments keep
 * long recordings in bounded memory (one-shot GCM buffers the whole file to decrypt), and the flag
 * makes a cut-off file fail instead of reading back short.
 */
public final class EncryptedAssetStore {
    private static final byte[] MAGIC = "NTA1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Plaintext per segment: 1 << 20 = 1,048,576 bytes.
     */
    private static final int SEGMENT = 1 << 20;
    /**
     * A full sealed segment is 16 bytes longer for the 128-bit GCM tag; the reader reads exactly
     * this many bytes to find each segment.
     */
    private static final int SEALED = SEGMENT + 16;

    /** What AcademicAssetService records in the catalog for a stored original. */
    public record Stored(String encryptedRelativePath, String plaintextSha256, long size) {}

    private final Path root;
    private final SecretStore secrets;
    private final SecretTarget keyTarget;
    private final SecureRandom random;
    /**
     * Loaded on first cipher use, so building the store never reads the secret store.
     */
    private SecretKey key;

    public EncryptedAssetStore(Path assetRoot, SecretStore secrets, SecretTarget keyTarget, SecureRandom random) {
        this.root = assetRoot;
        this.secrets = secrets;
        this.keyTarget = keyTarget;
        this.random = random;
    }

    public Stored write(String relativePath, Path source) throws IOException {
        try (InputStream in = Files.newInputStream(source)) {
            return write(relativePath, in);
        }
    }

    /** Encrypts the stream into relativePath; a .part file is renamed only once complete. */
    public Stored write(String relativePath, InputStream plain) throws IOException {
        Path file = root.resolve(relativePath);
        Files.createDirectories(file.getParent());
        // The file appears under its final name only after a complete write; backups skip .part
        // files.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        byte[] prefix = new byte[8];
        // The random prefix keeps nonces distinct across files under one key; the segment index
        // keeps them distinct within a file.
        random.nextBytes(prefix);
        MessageDigest sha256 = sha256();
        long size = 0;
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(part))) {
            out.write(MAGIC);
            out.write(prefix);
            byte[] buffer = new byte[SEGMENT];
            // A short (possibly empty) segment ends the file, so an exact multiple of 1 MiB gets
            // an empty final segment carrying the flag.
            for (int index = 0; ; index++) {
                // readNBytes fills the whole buffer unless the stream ends, so only the last
                // segment can be short. E.g. 2.5 MiB gives segments of 1, 1 and 0.5 MiB: 12 header
                // bytes + 2 × (1 MiB + 16) + (0.5 MiB + 16).
                int n = plain.readNBytes(buffer, 0, SEGMENT);
                sha256.update(buffer, 0, n);
                size += n;
                // The flag is true exactly when n < SEGMENT, matching the loop exit, so only the
                // final segment is sealed with 1.
                out.write(cipher(Cipher.ENCRYPT_MODE, prefix, index, n < SEGMENT).doFinal(buffer, 0, n));
                if (n < SEGMENT) break;
            }
        } catch (IOException | GeneralSecurityException | RuntimeException failure) {
            Files.deleteIfExists(part);
            throw failure instanceof IOException io ? io : new IOException("资料加密失败", failure);
        }
        // Runs after the stream is closed, so every buffered byte is in the .part file before the
        // rename; an existing file at the path is replaced.
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        // Digest and size describe the plaintext, not the encrypted file.
        return new Stored(relativePath, HexFormat.of().formatHex(sha256.digest()), size);
    }

    /** Opens the plaintext of a stored original; tampering or truncation surfaces as an IOException. */
    public InputStream openDecrypted(String relativePath) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(root.resolve(relativePath)));
        // Header is 12 bytes: 4 magic bytes, then the 8-byte nonce prefix.
        byte[] header = in.readNBytes(MAGIC.length + 8);
        if (header.length < MAGIC.length + 8 || !Arrays.equals(header, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            // Closed here because the caller never receives this stream.
            in.close();
            throw new IOException("不是加密资料文件");
        }
        byte[] prefix = Arrays.copyOfRange(header, MAGIC.length, header.length);
        return new InputStream() {
            // Starts empty so the first read pulls segment 0.
            private byte[] plain = new byte[0];
            private int position;
            private int index;
            private boolean last;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masking to 0..255 keeps a 0xFF byte from reading as -1, end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] target, int offset, int length) throws IOException {
                if (length == 0) return 0;
                // A loop, because an empty final segment (plaintext a multiple of 1 MiB) decrypts
                // to zero bytes and must give -1, not 0.
                while (position == plain.length) {
                    if (last) return -1;
                    byte[] sealed = in.readNBytes(SEALED);
                    // Any cut leaves a final chunk shorter than SEALED, so it is opened with flag
                    // 1; a segment sealed with flag 0, or an empty remainder with no tag, fails
                    // authentication.
                    last = sealed.length < SEALED;
                    try {
                        // index++ steps once per segment, so each nonce matches the one used when
                        // writing.
                        plain = cipher(Cipher.DECRYPT_MODE, prefix, index++, last).doFinal(sealed);
                    } catch (GeneralSecurityException failure) {
                        throw new IOException("加密资料已损坏或密钥不匹配", failure);
                    }
                    position = 0;
                }
                int n = Math.min(length, plain.length - position);
                System.arraycopy(plain, position, target, offset, n);
                position += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    private Cipher cipher(int mode, byte[] prefix, int index, boolean last) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 12-byte GCM nonce: the 8-byte prefix, then the segment index as 4 big-endian bytes, e.g.
        // index 3 ends in 00 00 00 03.
        byte[] nonce = ByteBuffer.allocate(12).put(prefix).putInt(index).array();
        cipher.init(mode, key(), new GCMParameterSpec(128, nonce));
        // One byte of additional data: 1 for the final segment, 0 otherwise; a mismatch fails the
        // tag.
        cipher.updateAAD(new byte[]{(byte) (last ? 1 : 0)});
        return cipher;
    }

    /**
     * synchronized so concurrent first uses build the key only once.
     */
    private synchronized SecretKey key() {
        if (key == null) key = new SecretKeySpec(masterKey(secrets, keyTarget, random), "AES");
        return key;
    }

    /**
     * The 32-byte key held (Base64) under target, created on first use. Static and synchronized so
     * the asset store and the recovery package never both create a key and one overwrites the other.
     */
    static synchronized byte[] masterKey(SecretStore secrets, SecretTarget target, SecureRandom random) {
        Optional<SecretValue> stored = secrets.read(target);
        if (stored.isPresent()) {
            try (SecretValue value = stored.get()) {
                char[] chars = value.copy();
                try {
                    // The stored text is Base64, decoded back to the raw key bytes.
                    return Base64.getDecoder().decode(new String(chars));
                } finally {
                    Arrays.fill(chars, '\0');
                }
            }
        }
        // No key stored yet: 32 random bytes (AES-256) are saved before being returned, so later
        // calls read this same key.
        byte[] created = new byte[32];
        random.nextBytes(created);
        char[] chars = Base64.getEncoder().encodeToString(created).toCharArray();
        try (SecretValue value = new SecretValue(chars)) {
            secrets.write(target, value);
        } finally {
            Arrays.fill(chars, '\0');
        }
        return created;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

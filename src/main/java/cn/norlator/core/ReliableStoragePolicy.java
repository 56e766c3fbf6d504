package cn.norlator.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the database, backups, imports and helper programs off network shares: a dropped share
 * corrupts SQLite files and half-written backups, and a program on a share can be swapped by others.
 */
public final class ReliableStoragePolicy {
    /**
     * Matched against the lower-cased file store type; any type not listed here counts as local.
     */
    private static final Set<String> NETWORK_FILE_SYSTEMS = Set.of(
            "cifs", "smb", "smbfs", "smb2", "smb3", "nfs", "nfs4", "afpfs", "davfs", "webdav", "fuse.sshfs");

    private ReliableStoragePolicy() {}

    /** Returns the absolute, normalized path, or throws IllegalArgumentException naming the purpose. */
    public static Path requireAllowed(Path path, String purposeLabel) {
        // The raw text is checked first, so a UNC share is refused without touching the file
        // system.
        String raw = path.toString();
        // UNC paths (\\server\share; Windows also turns //server/share into this form) are network shares.
        if (raw.startsWith("\\\\")) throw refused(purposeLabel, raw);
        Path normalized = path.toAbsolutePath().normalize();
        if (onNetworkFileSystem(normalized)) throw refused(purposeLabel, normalized.toString());
        return normalized;
    }

    /** The path may not exist yet, so the nearest existing ancestor's file store decides. */
    private static boolean onNetworkFileSystem(Path path) {
        Path existing = path;
        while (existing != null && !Files.exists(existing)) existing = existing.getParent();
        // Not even a root exists, so there is no file store to ask and the path counts as local.
        if (existing == null) return false;
        try {
            return NETWORK_FILE_SYSTEMS.contains(Files.getFileStore(existing).type().toLowerCase(Locale.ROOT));
        } catch (IOException unknown) {
            // A file store that cannot be read does not block the path; only a recognised network
            // type refuses it.
            return false;
        }
    }

    private static IllegalArgumentException refused(String purposeLabel, String location) {
        return new IllegalArgumentException(purposeLabel + "不能放在网络共享位置：" + location
                + "。请改用本机磁盘上的文件夹。");
    }
}

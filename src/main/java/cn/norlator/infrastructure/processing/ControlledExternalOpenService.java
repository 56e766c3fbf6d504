package cn.norlator.infrastructure.processing;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands a decrypted copy of an original to the system's program, only after the student confirmed
 * that a plain copy will exist for a while. The copies are deleted when the program closes.
 */
public final class ControlledExternalOpenService implements AutoCloseable {
    private final StagedInputService staging;
    private final List<Path> opened = new ArrayList<>();

    public ControlledExternalOpenService(StagedInputService staging) {
        this.staging = staging;
    }

    public synchronized void openAfterConfirmation(String encryptedRelativePath, String originalName,
                                                   boolean confirmed) throws IOException {
        if (!confirmed) throw new IllegalStateException("打开前请确认：系统应用会读取一份临时解密副本");
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw new UnsupportedOperationException("此系统不支持用外部应用打开文件");
        }
        // Every call gets a fresh id folder. Opening the same original twice makes two copies, and
        // both are tracked.
        Path copy = staging.stageNamed(encryptedRelativePath, originalName);
        // Recorded before the open call, so close() still deletes the copy when Desktop.open
        // throws.
        opened.add(copy);
        Desktop.getDesktop().open(copy.toFile());
    }

    public String deletionNotice() {
        return "已用系统应用打开临时解密副本；退出软件时会删除它。另存的文件不受保护。";
    }

    /** Best effort: a copy another program still holds open (Windows locks it) stays behind. */
    @Override
    public synchronized void close() {
        for (Path copy : opened) {
            try {
                staging.delete(copy);
            } catch (IOException stillOpen) {
                // Nothing more can be done while that program runs.
            }
        }
        // Paths whose deletion failed are dropped as well, so a second close does not retry them.
        opened.clear();
    }
}

package cn.norlator.infrastructure.security;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;
import java.util.Arrays;
import java.util.Optional;

/**
 * Secrets as generic credentials in the Windows Credential Manager, one per target name. The blob
 * is UTF-16LE: Java chars are UTF-16 code units, so the bytes come straight from the char array
 * without an intermediate String, and it is the encoding Windows' own tools use for passwords.
 */
public final class WindowsCredentialManagerSecretStore implements SecretStore {
    private static final int CRED_TYPE_GENERIC = 1;
    // Kept for this Windows user across logons, without roaming to other machines.
    private static final int CRED_PERSIST_LOCAL_MACHINE = 2;
    private static final int ERROR_NOT_FOUND = 1168;

    @Override
    public void write(SecretTarget target, SecretValue value) {
        char[] chars = value.copy();
        // Two bytes per char, low byte first: 'A' (0x0041) becomes 41 00.
        byte[] bytes = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            bytes[2 * i] = (byte) chars[i];
            bytes[2 * i + 1] = (byte) (chars[i] >> 8);
        }
        Arrays.fill(chars, '\0');
        // JNA refuses a zero-size Memory, so an empty secret still gets one byte, while
        // CredentialBlobSize stays 0.
        Memory blob = new Memory(Math.max(1, bytes.length));
        try {
            blob.write(0, bytes, 0, bytes.length);
            Credential credential = new Credential();
            credential.Type = CRED_TYPE_GENERIC;
            credential.TargetName = new WString(target.targetName());
            credential.CredentialBlobSize = bytes.length;
            credential.CredentialBlob = blob;
            credential.Persist = CRED_PERSIST_LOCAL_MACHINE;
            // CredWrite replaces any existing credential with the same target name and type.
            if (!Advapi32.INSTANCE.CredWrite(credential, 0)) throw failure("保存", Native.getLastError());
        } finally {
            Arrays.fill(bytes, (byte) 0);
            // Zeroes the native copy now; the buffer itself is released by JNA later.
            blob.clear();
        }
    }

    @Override
    public Optional<SecretValue> read(SecretTarget target) {
        PointerByReference result = new PointerByReference();
        if (!Advapi32.INSTANCE.CredRead(new WString(target.targetName()), CRED_TYPE_GENERIC, 0, result)) {
            // Read at once, before another native call on this thread can replace the error code.
            int error = Native.getLastError();
            // No credential under this name is a normal outcome: empty, not an exception.
            if (error == ERROR_NOT_FOUND) return Optional.empty();
            throw failure("读取", error);
        }
        Pointer buffer = result.getValue();
        try {
            // Maps the CREDENTIALW that the system allocated; the constructor copies its fields
            // into Java.
            Credential credential = new Credential(buffer);
            int size = credential.CredentialBlobSize;
            byte[] bytes = size == 0 ? new byte[0] : credential.CredentialBlob.getByteArray(0, size);
            // Two bytes make one char; blobs written by this class always have an even length.
            char[] chars = new char[size / 2];
            for (int i = 0; i < chars.length; i++) {
                // The reverse of write. & 0xff stops sign extension, so 41 00 gives back 'A'.
                chars[i] = (char) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] & 0xff) << 8);
            }
            // The system's copy is wiped too, before it goes back to CredFree.
            if (size > 0) credential.CredentialBlob.clear(size);
            // The local byte and char arrays are zeroed on every exit, including a failure in
            // SecretValue.
            try {
                return Optional.of(new SecretValue(chars));
            } finally {
                Arrays.fill(bytes, (byte) 0);
                Arrays.fill(chars, '\0');
            }
        } finally {
            // The buffer from CredRead belongs to the system and goes back through CredFree, even
            // when reading it fails.
            Advapi32.INSTANCE.CredFree(buffer);
        }
    }

    @Override
    public boolean delete(SecretTarget target) {
        // As in read, a missing credential gives false instead of an error.
        if (Advapi32.INSTANCE.CredDelete(new WString(target.targetName()), CRED_TYPE_GENERIC, 0)) return true;
        int error = Native.getLastError();
        if (error == ERROR_NOT_FOUND) return false;
        throw failure("删除", error);
    }

    /** Unavailable when advapi32 cannot be loaded. */
    @Override
    public SecretStoreHealth health() {
        try {
            Advapi32 loaded = Advapi32.INSTANCE; // reading INSTANCE loads the library
            return SecretStoreHealth.healthy();
        } catch (LinkageError unavailable) {
            return new SecretStoreHealth(false, "credential-manager-unavailable");
        }
    }

    private static IllegalStateException failure(String action, int error) {
        return new IllegalStateException("无法在 Windows 凭据管理器中" + action + "密钥（错误 " + error + "）");
    }

    /** CREDENTIALW; public because JNA reads the fields reflectively. LastWritten is FILETIME's two DWORDs inline (same layout). */
    @Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWrittenLow", "LastWrittenHigh",
            "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"})
    public static final class Credential extends Structure {
        public int Flags;
        public int Type;
        public WString TargetName;
        public WString Comment;
        public int LastWrittenLow;
        public int LastWrittenHigh;
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public WString TargetAlias;
        public WString UserName;

        Credential() {
        }

        Credential(Pointer memory) {
            super(memory);
            // Without read() the Java fields would stay zero and null.
            read();
        }
    }

    // Unicode options bind CredWrite to CredWriteW and so on; CredFree has no W form and stays as named.
    // A plain Library: the program ships a 64-bit runtime, where Windows has a single calling convention
    // (JNA also refuses the stdcall flag off Windows, where the stand-in runs).
    private interface Advapi32 extends Library {
        Advapi32 INSTANCE = Native.load("Advapi32", Advapi32.class, W32APIOptions.UNICODE_OPTIONS);

        boolean CredWrite(Credential credential, int flags);

        boolean CredRead(WString targetName, int type, int flags, PointerByReference credential);

        boolean CredDelete(WString targetName, int type, int flags);

        void CredFree(Pointer buffer);
    }
}

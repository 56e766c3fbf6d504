package cn.norlator.core;

import java.nio.file.Path;

/** Default per-user data roots; overrides (-Dacademic.student.root, channels) are handled by the callers. */
public final class AppDataDirectories {
    private AppDataDirectories() {}

    /** %LOCALAPPDATA%\NorlaTor\<product folder>, or user.home\AppData\Local when LOCALAPPDATA is unset. */
    public static Path forProduct(ProductDefinitions product) {
        String local = System.getenv("LOCALAPPDATA");
        // A blank LOCALAPPDATA is treated like an unset one, so the data root never rests on a
        // whitespace-only value.
        Path base = local == null || local.isBlank()
                ? Path.of(System.getProperty("user.home"), "AppData", "Local") : Path.of(local);
        return base.resolve("NorlaTor").resolve(product.dataFolderName());
    }
}

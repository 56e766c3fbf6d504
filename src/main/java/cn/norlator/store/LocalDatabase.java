/*
 * Opens the product's SQLite file, creates the schema on first use, and reports through State
 * whether writes are possible. initialize and every write are queued on one daemon writer thread,
 * so they run in submission order, and writes sent right after initialize wait for it. Reads run
 * on the caller's thread but take the same lock over the single connection, so a read never sees a
 * write halfway through its transaction. close drains the queue, marks the store closed and
 * releases the connection.
 */
package cn.norlator.store;

import cn.norlator.core.ProductDefinitions;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The product's SQLite file. One connection serves reads and writes under one lock; writes run
 * in order on a single writer thread, each in its own transaction.
 */
public final class LocalDatabase implements AutoCloseable {
    public static final int SCHEMA_VERSION = 20;

    public enum Mode { CLOSED, WRITABLE, READ_ONLY_RECOVERY }

    /** safeReason is Chinese text fit to show the user; empty when the database is writable. */
    public record State(Mode mode, boolean writable, int schemaVersion, String safeReason) {}

    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    private final Path productRoot;
    private final Path databasePath;
    /**
     * The thread is a daemon, so it never keeps the JVM from exiting. Having a single thread is
     * what orders the writes.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "local-database-writer");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    /**
     * Stays null when the file cannot be opened and after close. read checks for null, while write
     * relies on state being not writable in those cases.
     */
    private Connection connection;
    private volatile State state = new State(Mode.CLOSED, false, 0, "数据库尚未打开");

    public LocalDatabase(Path productRoot, ProductDefinitions product) {
        this.productRoot = productRoot;
        // The file name is the product id's name in lower case plus ".db", placed directly in the
        // product root.
        this.databasePath = productRoot.resolve(product.id().name().toLowerCase() + ".db");
    }

    public CompletableFuture<State> initialize() {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                state = open();
                return state;
            }
        }, writer);
    }

    private State open() {
        try {
            Files.createDirectories(productRoot);
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
        } catch (IOException | SQLException failure) {
            // connection stays null here, so reads fail as well as writes.
            return new State(Mode.READ_ONLY_RECOVERY, false, 0, "无法打开本机数据库文件，请检查资料文件夹是否可用。");
        }
        int version = 0;
        try (Statement statement = connection.createStatement()) {
            version = userVersion(statement);
            // SQLite reports user_version 0 on a file it has just created, so 0 is taken to mean
            // the schema is missing.
            if (version == 0) {
                // A new file: the whole schema and its version land in one transaction.
                connection.setAutoCommit(false);
                statement.executeUpdate(schema());
                statement.executeUpdate("PRAGMA user_version=" + SCHEMA_VERSION);
                connection.commit();
                connection.setAutoCommit(true);
                version = SCHEMA_VERSION;
            } else {
                // Taking the write lock proves the file is writable without changing it.
                statement.execute("BEGIN IMMEDIATE");
                statement.execute("ROLLBACK");
            }
            return new State(Mode.WRITABLE, true, version, "");
        } catch (SQLException | IOException failure) {
            try {
                // If the failure came partway through creation, auto-commit is still off. The
                // rollback then drops the partly built schema and its version, so the next open
                // sees 0 again.
                if (!connection.getAutoCommit()) connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
                // The connection is unusable either way; reads will report it.
            }
            // Unlike the earlier failure, the connection stays open here, so reads still work in
            // this state.
            return new State(Mode.READ_ONLY_RECOVERY, false, version,
                    "本机数据库无法写入，已进入只读恢复状态；请检查文件权限或从备份恢复。");
        }
    }

    private static int userVersion(Statement statement) throws SQLException {
        try (ResultSet rows = statement.executeQuery("PRAGMA user_version")) {
            return rows.next() ? rows.getInt(1) : 0;
        }
    }

    private static String schema() throws IOException {
        // The name resolves against this class's package, so the script sits beside the class on
        // the classpath.
        try (InputStream in = LocalDatabase.class.getResourceAsStream("schema.sql")) {
            if (in == null) throw new IOException("schema.sql missing");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public State state() {
        return state;
    }

    public Path databasePath() {
        return databasePath;
    }

    public <T> T read(SqlFunction<T> function) {
        synchronized (lock) {
            if (connection == null) throw new IllegalStateException("数据库不可用");
            try {
                return function.apply(connection);
            } catch (SQLException failure) {
                throw new IllegalStateException("数据库读取失败", failure);
            }
        }
    }

    /** Completes exceptionally, and changes nothing, when the function throws or the store is read-only. */
    public <T> CompletableFuture<T> write(SqlFunction<T> function) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (lock) {
                // Checked under the lock, so close cannot change the state between this check and
                // the transaction.
                if (!state.writable()) throw new IllegalStateException("数据库处于只读恢复状态，无法保存");
                try {
                    connection.setAutoCommit(false);
                    try {
                        T result = function.apply(connection);
                        connection.commit();
                        return result;
                    } catch (SQLException | RuntimeException failure) {
                        // Undoes every statement the function ran. A runtime exception is rethrown
                        // as is, while an SQLException, including one from the rollback itself, is
                        // wrapped below.
                        connection.rollback();
                        throw failure;
                    } finally {
                        connection.setAutoCommit(true);
                    }
                } catch (SQLException failure) {
                    throw new IllegalStateException("数据库写入失败", failure);
                }
            }
        }, writer);
    }

    @Override
    public void close() {
        // Queued writes still run before the connection closes.
        writer.shutdown();
        try {
            // Gives up after 30 seconds even if writes are still queued. Those writes run later,
            // find the state closed and fail without touching the connection.
            writer.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            state = new State(Mode.CLOSED, false, state.schemaVersion(), "数据库已关闭");
            if (connection == null) return;
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Nothing left to release.
            }
            connection = null;
        }
    }
}

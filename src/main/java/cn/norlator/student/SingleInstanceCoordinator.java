/*
 * Makes the first launch for a product folder the owner of a loopback port derived from that
 * folder's path. A later launch that cannot bind the port connects to it instead, sends a
 * five-byte OPEN line and gets a non-owner coordinator with no listener. The owner's virtual
 * listener thread handles one connection at a time and runs the window callback on an exact match.
 * close sets the shared closed flag and closes both the server socket and any connection being
 * read, so the listener exits.
 */
package cn.norlator.student;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

/**
 * Owns a local coordination port; a duplicate launch asks the running instance to bring its window forward.
 */
final class SingleInstanceCoordinator implements AutoCloseable {
    private static final byte[] OPEN = "OPEN\n".getBytes(StandardCharsets.US_ASCII);
    private static final int SOCKET_TIMEOUT_MILLIS = 1_500;

    private final ServerSocket server;
    private volatile boolean closed;
    /**
     * Connection the listener is currently reading, kept so close can break a blocked read.
     */
    private volatile Socket activePeer;

    private SingleInstanceCoordinator(ServerSocket server, Runnable presentWindow) {
        this.server = server;
        if (server != null) {
            Thread.ofVirtual().name("single-instance-listener").start(() -> listen(presentWindow));
        }
    }

    static SingleInstanceCoordinator acquire(Path productRoot, Runnable presentWindow) throws IOException {
        int port = portFor(productRoot);
        try {
            // Backlog of 16; binding only the loopback address keeps the port unreachable from
            // other hosts.
            ServerSocket server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
            return new SingleInstanceCoordinator(server, presentWindow);
        } catch (IOException alreadyRunning) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                        SOCKET_TIMEOUT_MILLIS);
                socket.getOutputStream().write(OPEN);
            } catch (IOException failedToSignal) {
                failedToSignal.addSuppressed(alreadyRunning);
                throw failedToSignal;
            }
            return new SingleInstanceCoordinator(null, presentWindow);
        }
    }

    static int portFor(Path productRoot) {
        // Lower-casing makes paths that differ only in case share a port. floorMod keeps a
        // negative hash in range, so the port is always 20000 to 39999; a hash of -5 gives 39995.
        String key = productRoot.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
        return 20_000 + Math.floorMod(key.hashCode(), 20_000);
    }

    boolean owner() {
        return server != null;
    }

    private void listen(Runnable presentWindow) {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException ignored) {
                // accept fails once close has shut the server, which ends the loop; other accept
                // errors just retry.
                if (server.isClosed()) {
                    return;
                }
                continue;
            }
            try (socket) {
                activePeer = socket;
                // Checked again after publishing the peer, because close may have run between
                // accept and this point.
                if (closed) {
                    return;
                }
                socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
                // Reads until five bytes arrive, the stream ends or the 1.5-second timeout passes;
                // anything other than exactly OPEN is ignored.
                byte[] received = socket.getInputStream().readNBytes(OPEN.length);
                if (Arrays.equals(OPEN, received)) {
                    presentWindow.run();
                }
            } catch (IOException ignored) {
                // A broken duplicate signal must not affect the running student application.
            } finally {
                activePeer = null;
            }
        }
    }

    @Override
    public void close() {
        // Set before the sockets are closed, so the listener sees it when accept or the read
        // fails.
        closed = true;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // Shutdown is best effort.
            }
        }
        Socket peer = activePeer;
        if (peer != null) {
            try {
                peer.close();
            } catch (IOException ignored) {
                // Best effort.
            }
        }
    }
}

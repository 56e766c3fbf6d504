/*
 * Runs an update in three steps that callers make in order. check reads the JSON manifest and
 * returns it only when its version is newer than the running one. prepare streams that package
 * into cache/updates under the product root, hashing it and reporting progress as it goes.
 * launchApplyAndRestart then starts the verified file as its own process. The Manifest from check
 * carries the resolved address and lower-cased hash that prepare relies on, and Prepared names the
 * file the last step runs.
 */
package cn.norlator.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Checks the learning service's update manifest, downloads the newer package with its SHA-256
 * checked, and hands over to the package's installer.
 */
final class CommercialUpdateService {
    private final CommercialServiceConfig config;
    private final Path downloads;
    /**
     * Shared by check and prepare; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** {@code url} is the package location, resolved against the manifest's own address. */
    record Manifest(String version, URI url, String sha256) {}

    /**
     * The manifest paired with the verified file that prepare moved into place, which
     * launchApplyAndRestart later runs.
     */
    record Prepared(Manifest manifest, Path packageFile) {}

    /**
     * Called after each buffer is written and once more before verification; total is -1 when the
     * response had no Content-Length.
     */
    interface Progress { void update(String phase, long completed, long total); }

    private CommercialUpdateService(CommercialServiceConfig config, Path productRoot) {
        this.config = config;
        // Created on demand by prepare.
        this.downloads = productRoot.resolve("cache/updates");
    }

    static CommercialUpdateService packaged(Path productRoot) {
        return new CommercialUpdateService(CommercialServiceConfig.load(), productRoot);
    }

    /**
     * Only an installed (jpackage) commercial build with the service switched on checks by itself;
     * a development run has no version to compare and nothing to replace.
     */
    static boolean canCheckAutomatically() {
        return CommercialServiceConfig.commercialEdition()
                && !System.getProperty("jpackage.app-version", "").isBlank()
                && CommercialServiceConfig.load().enabled();
    }

    /** The launcher's version, else the jar's; blank when running from classes. */
    static String currentVersion() {
        String launcher = System.getProperty("jpackage.app-version", "").strip();
        if (!launcher.isBlank()) return launcher;
        String implementation = CommercialUpdateService.class.getPackage().getImplementationVersion();
        return implementation == null ? "" : implementation.strip();
    }

    Optional<Manifest> check() throws Exception {
        config.requireEnabled();
        URI location = config.route("/update/manifest");
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(location).timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, including a redirect the client did not follow, fails with
        // its code.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("无法读取更新信息（HTTP " + response.statusCode() + "）");
        }
        JsonNode body = new ObjectMapper().readTree(response.body());
        // path() gives a missing node for an absent field and asText("") turns it into "", so
        // absent and empty fields both fail the check below.
        String version = body.path("version").asText("").strip();
        String url = body.path("url").asText("").strip();
        String sha256 = body.path("sha256").asText("").strip();
        // Exactly 64 hex digits, the length of a SHA-256 digest in hex.
        if (version.isBlank() || url.isBlank() || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalStateException("更新信息不完整");
        }
        String current = currentVersion();
        // A blank current version, or a manifest version that is not newer (1.9 against an
        // installed 1.10), means no update rather than an error.
        if (current.isBlank() || compareVersions(version, current) <= 0) return Optional.empty();
        // resolve lets url be relative, so pkg.bin against an address ending in /update/manifest
        // ends in /update/pkg.bin. The hash is lower-cased to match HexFormat's output in prepare.
        return Optional.of(new Manifest(version, location.resolve(url), sha256.toLowerCase(Locale.ROOT)));
    }

    /** Compares dotted numbers part by part, so 1.10 is newer than 1.9; a missing part counts as 0. */
    private static int compareVersions(String left, String right) {
        // Splitting on runs of non-digits drops letters and separators, so "1.10-beta2" gives 1,
        // 10, 2. A leading non-digit gives an empty first part, which counts as 0.
        String[] a = left.split("[^0-9]+"), b = right.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            // For 1.10 against 1.9 the first parts tie and 10 > 9 decides. 1.2 against 1.2.0 ends
            // equal because the missing third part is 0.
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    Prepared prepare(Manifest manifest, Progress progress, BooleanSupplier cancelled) throws Exception {
        Files.createDirectories(downloads);
        // Takes the last path segment and replaces every character outside letters, digits, dot,
        // underscore and hyphen with _, so "app setup.exe" becomes app_setup.exe.
        String name = Path.of(manifest.url().getPath()).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        Path target = downloads.resolve(name.isBlank() ? "update-package" : name);
        // Bytes go to a .part sibling, and only a verified download is moved to target, so a
        // cancelled or failed run never leaves a half file under the final name.
        Path partial = downloads.resolve(target.getFileName() + ".part");
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(manifest.url())
                .timeout(Duration.ofMinutes(30)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) {
                throw new IllegalStateException("更新包下载失败（HTTP " + response.statusCode() + "）");
            }
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            long completed = 0;
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream output = Files.newOutputStream(partial)) {
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    // Checked once per 64 KiB buffer after each read returns, so a stalled read
                    // delays the cancellation.
                    if (cancelled.getAsBoolean()) throw new CancellationException("已取消更新下载");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    completed += read;
                    progress.update("正在下载更新", completed, total);
                }
            }
            progress.update("正在校验更新包", completed, total);
            // The hash from the manifest is what makes a tampered or truncated download fail here.
            if (!HexFormat.of().formatHex(digest.digest()).equals(manifest.sha256())) {
                throw new IllegalStateException("更新包校验失败，已丢弃下载内容");
            }
            // REPLACE_EXISTING overwrites a package of the same name left by an earlier prepare.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            return new Prepared(manifest, target);
        } finally {
            // Runs on every exit: after a successful move it finds nothing, otherwise it discards
            // the partial or rejected bytes.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Starts the downloaded installer on its own; the caller exits right after, so the installer
     * can replace the files and start the launcher (passed when known) again.
     */
    void launchApplyAndRestart(Prepared prepared) throws IOException {
        Path installer = prepared.packageFile();
        if (!Files.isRegularFile(installer)) throw new IllegalStateException("更新包已不存在，请重新下载");
        installer.toFile().setExecutable(true);
        // Set by jpackage launchers; when present it becomes the installer's only argument.
        String launcher = System.getProperty("jpackage.app-path", "").strip();
        ProcessBuilder builder = launcher.isBlank() ? new ProcessBuilder(installer.toString())
                : new ProcessBuilder(installer.toString(), launcher);
        // Output is discarded so the child never blocks on a full pipe, and the process is not
        // waited for.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}

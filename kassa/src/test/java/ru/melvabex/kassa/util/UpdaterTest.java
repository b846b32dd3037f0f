/*
 * Tests Updater.checkAndDownload against a local HTTP server that serves the bytes the files map
 * holds for a path and 404 otherwise. Before each test the update URL and point name are set as
 * system properties and user.dir points at a temporary folder, where a downloaded build is
 * expected as update/roznica-kkm.jar.new with its version in staged.version; after each test these
 * properties are restored. Builds are published as a jar plus a .sha256 file, and the manifest
 * update.json names a version per point or as default.
 */
package ru.melvabex.kassa.util;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class UpdaterTest {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String userDir;
    @TempDir
    Path workDir;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("app.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.setProperty("app.update.point", "POINT-7");
        // user.dir is JVM-wide, so the old value is kept and put back after the test.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workDir.toString());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.setProperty("user.dir", userDir);
        System.clearProperty("app.update.url");
        System.clearProperty("app.update.point");
    }

    private void build(String version, boolean rightChecksum) throws Exception {
        byte[] jar = ("build " + version).getBytes(StandardCharsets.UTF_8);
        // For a wrong checksum the hash is taken of a one-byte array instead of the jar, so it
        // does not match the download.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(rightChecksum ? jar : new byte[1]));
        files.put("/roznica-kkm-" + version + ".jar", jar);
        // The sha256sum layout: hash, two spaces, file name.
        files.put("/roznica-kkm-" + version + ".jar.sha256", (sha + "  roznica-kkm-" + version + ".jar").getBytes());
    }

    private String staged() throws Exception {
        Path update = workDir.resolve("update");
        // Returns jar content and version joined by a slash, e.g. "build 1.2.0/1.2.0", or null
        // when nothing is staged.
        return Files.exists(update.resolve("roznica-kkm.jar.new"))
                ? Files.readString(update.resolve("roznica-kkm.jar.new")) + "/" + Files.readString(update.resolve("staged.version"))
                : null;
    }

    @Test
    void versionAssignedToThePointIsDownloaded() throws Exception {
        build("1.2.0", true);
        // The entry for POINT-7 wins over default.
        files.put("/update.json", "{\"default\": \"1.1.0\", \"POINT-7\": \"1.2.0\"}".getBytes());

        assertThat(Updater.checkAndDownload("1.0.0")).isTrue();
        assertThat(staged()).isEqualTo("build 1.2.0/1.2.0");
        // The same build is already staged, so the second call reports nothing new.
        assertThat(Updater.checkAndDownload("1.0.0")).isFalse();
    }

    @Test
    void stagedBuildIsDroppedWhenPointIsAssignedItsCurrentVersionAgain() throws Exception {
        build("1.2.0", true);
        files.put("/update.json", "{\"POINT-7\": \"1.2.0\"}".getBytes());
        assertThat(Updater.checkAndDownload("1.0.0")).isTrue();

        // Assigning the running version again removes the staged jar.
        files.put("/update.json", "{\"POINT-7\": \"1.0.0\"}".getBytes());

        assertThat(Updater.checkAndDownload("1.0.0")).isFalse();
        assertThat(staged()).isNull();
    }

    @Test
    void rollbackIsTakenFromManifest() throws Exception {
        // An older version is taken because the manifest names it.
        build("0.9.0", true);
        files.put("/update.json", "{\"POINT-7\": \"0.9.0\"}".getBytes());

        assertThat(Updater.checkAndDownload("1.0.0")).isTrue();
        assertThat(staged()).isEqualTo("build 0.9.0/0.9.0");
    }

    @Test
    void withoutManifestOnlyNewerBuildOfListingIsTaken() throws Exception {
        build("1.1.0", true);
        // With no update.json the root listing is parsed for jar names; from 1.2.0 neither listed
        // build is newer, from 1.0.0 the 1.1.0 jar is taken.
        files.put("/", "<a href=\"roznica-kkm-0.9.0.jar\">0.9.0</a> <a href=\"roznica-kkm-1.1.0.jar\">1.1.0</a>".getBytes());

        assertThat(Updater.checkAndDownload("1.2.0")).isFalse();
        assertThat(staged()).isNull();
        assertThat(Updater.checkAndDownload("1.0.0")).isTrue();
        assertThat(staged()).isEqualTo("build 1.1.0/1.1.0");
    }

    @Test
    void wrongChecksumDiscardsDownload() throws Exception {
        build("1.2.0", false);
        files.put("/update.json", "{\"default\": \"1.2.0\"}".getBytes());

        assertThat(Updater.checkAndDownload("1.0.0")).isFalse();
        assertThat(staged()).isNull();
        // The update folder is left empty: the rejected jar is not kept.
        assertThat(Files.list(workDir.resolve("update"))).isEmpty();
    }
}

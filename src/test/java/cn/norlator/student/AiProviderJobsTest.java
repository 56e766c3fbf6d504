package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ClassroomExecutionPolicy.Engine;
import cn.norlator.core.student.ClassroomSessionState;
import cn.norlator.store.AssetCatalogRepository.StoredPart;
import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;
import com.google.protobuf.ByteString;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The personal edition's direct AI provider jobs against stubs/ai-provider (TLS), started here. */
class AiProviderJobsTest {
    private static final String KEY = "sk-stand-in-0001";
    @TempDir static Path dir;
    private static Process provider;
    private static String endpoint;
    private static SSLContext previousTls;

    @BeforeAll
    static void startStandIn() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        provider = new ProcessBuilder("/usr/bin/python3", "stubs/ai-provider/ai_provider_stub.py", "--key", KEY,
                "--tls-dir", dir.resolve("tls").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String port = new BufferedReader(new InputStreamReader(provider.getInputStream())).readLine().substring("LISTENING ".length());
        endpoint = "https://127.0.0.1:" + port + "/compatible-mode/v1";
        // The clients take the JVM default TLS context, as -Djavax.net.ssl.trustStore sets it in a run.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(dir.resolve("tls/truststore.p12").toFile(), "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        previousTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        System.setProperty("academic.edition", "personal");
        System.setProperty("academic.asset.root", dir.resolve("assets").toString());
    }

    @AfterAll
    static void stopStandIn() {
        provider.destroy();
        SSLContext.setDefault(previousTls);
        System.clearProperty("academic.edition");
        System.clearProperty("academic.asset.root");
    }

    @Test
    void savedProviderKeyServesTranslationTranscriptionAndVerifyDashscope() throws Exception {
        Path root = dir.resolve("root");
        try (StudentRuntime runtime = new StudentRuntime(root)) {
            runtime.configureDashscope(KEY.toCharArray(), endpoint, "北京");
            // A key the provider refuses does not replace the saved one.
            assertEquals("AI 服务请求失败：HTTP 401", assertThrows(IllegalStateException.class,
                    () -> runtime.configureDashscope("sk-wrong-key".toCharArray(), endpoint, "北京")).getMessage());
            runtime.verifyDashscope();
            assertEquals("[Chinese] The 期中考试 covers chapters 1 to 4.",
                    runtime.translateWithDashscope("The midterm covers chapters 1 to 4.", Map.of("midterm", "期中考试")));

            // Two seconds of tone, then three of silence, in the 100 ms chunks the classroom streams.
            byte[] pcm = new byte[32_000 * 5];
            for (int i = 0; i < 32_000; i++) {
                short sample = (short) (8_000 * Math.sin(i * 2 * Math.PI * 440 / 16_000));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            List<AudioChunk> chunks = new ArrayList<>();
            for (int offset = 0; offset < pcm.length; offset += 3_200) {
                chunks.add(AudioChunk.newBuilder().setSessionId("lesson").setChannelId("file").setSampleRateHz(16_000)
                        .setCapturedUnixMs(1_000).setPcmS16Le(ByteString.copyFrom(pcm, offset, 3_200)).build());
            }
            List<TranscriptEvent> events = new ArrayList<>();
            runtime.transcribeAudioWithDashscope(chunks.iterator(), Duration.ofSeconds(30), events::add);
            assertEquals(List.of("Sound 1 lasts 2000 ms at -15 dBFS."), events.stream().map(TranscriptEvent::getText).toList());
            assertEquals(3_000, events.getFirst().getEndedUnixMs());
        }
        // What --verify-dashscope runs and prints, on the same product root.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("academic.student.root", root.toString());
        System.setOut(new PrintStream(printed, true));
        try {
            StudentApplication.main(new String[]{"--verify-dashscope"});
        } finally {
            System.setOut(console);
            System.clearProperty("academic.student.root");
        }
        assertTrue(printed.toString().contains("DASHSCOPE_CONNECTION_OK"), printed.toString());
    }

    @Test
    void liveClassShowsTheTranscriptWhileRecordingAndSavesTheLecture() throws Exception {
        // The capture helper stand-in plays the file that the build names in ACADEMIC_WASAPI_AUDIO.
        Path sound = Path.of(System.getenv("ACADEMIC_WASAPI_AUDIO"));
        Files.createDirectories(sound.getParent());
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2,apad=pad_dur=1", sound.toString()).inheritIO().start().waitFor());
        System.setProperty("academic.wasapi.helper", "stubs/windows-audio/academic-hub-wasapi-loopback");
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("live")); var classroom = new ClassroomWorkspaceService(runtime)) {
            runtime.configureDashscope(KEY.toCharArray(), endpoint, "北京");
            classroom.authorizeLiveRecording("教师已许可录音");
            classroom.setCloudProcessingAllowed(true);
            classroom.setModelEngines(Engine.CLOUD, Engine.OFF, Engine.OFF);
            classroom.startLive(ClassroomWorkspaceService.AudioSourceMode.MICROPHONE);
            for (int i = 0; i < 100 && classroom.snapshot().transcript().isEmpty(); i++) Thread.sleep(100);
            assertEquals("Sound 1 lasts 2000 ms at -21 dBFS.", classroom.snapshot().transcript().getFirst().getText());
            assertEquals(ClassroomSessionState.CAPTURING, classroom.snapshot().current().state());
            // "下课并整理".
            classroom.stopLive();
            for (int i = 0; i < 300 && classroom.snapshot().current().active(); i++) Thread.sleep(100);
            assertEquals(ClassroomSessionState.READY, classroom.snapshot().current().state());
            assertFalse(classroom.snapshot().current().assetId().isBlank());
            assertTrue(classroom.snapshot().contentParts().stream().map(StoredPart::text)
                    .anyMatch("Sound 1 lasts 2000 ms at -21 dBFS."::equals), classroom.snapshot().contentParts().toString());
        } finally {
            System.clearProperty("academic.wasapi.helper");
        }
    }
}

package cn.norlator.supervisor;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NativeSpeechRuntimeSupervisorTest {
    @Test
    void withoutModelsItRefusesWorkInsteadOfInventingText() {
        try (var speech = new NativeSpeechRuntimeSupervisor()) {
            speech.start();
            assertEquals(NativeSpeechRuntimeState.MODEL_MISSING, speech.state());
            assertFalse(speech.translationAvailable());
            var failure = assertThrows(IllegalStateException.class,
                    () -> speech.translateEnglishToChinese("matrix", Map.of("matrix", "矩阵"), Duration.ofSeconds(1)));
            assertTrue(failure.getMessage().contains("本地语音模型未安装"));
            assertThrows(IllegalStateException.class, () -> speech.translateEnglishToChinese("hi", Duration.ofSeconds(1)));
            assertThrows(IllegalStateException.class, () -> speech.transcribeFile(Path.of("a.wav"), Duration.ofSeconds(1)));
            speech.stop(Duration.ofSeconds(1));
        }
    }
}

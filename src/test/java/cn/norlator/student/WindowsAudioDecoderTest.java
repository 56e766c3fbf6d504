package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsAudioDecoderTest {
    @Test
    void decodesToSixteenKilohertzMonoAndRefusesOversizedSources(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("lecture.m4a");
        Process make = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=1:sample_rate=44100", "-ac", "2", source.toString())
                .inheritIO().start();
        assertEquals(0, make.waitFor());
        WindowsAudioDecoder.requireSupportedSourceSize(source);
        Path wav = WindowsAudioDecoder.decode(source, dir.resolve("out.wav"));
        try (var audio = AudioSystem.getAudioInputStream(wav.toFile())) {
            var format = audio.getFormat();
            assertEquals(16_000, Math.round(format.getSampleRate()));
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
        }
        assertThrows(IllegalStateException.class,
                () -> WindowsAudioDecoder.decode(dir.resolve("missing.mp3"), dir.resolve("bad.wav")));

        Path huge = dir.resolve("huge.wav");
        try (var file = new RandomAccessFile(huge.toFile(), "rw")) {
            file.setLength(2L * 1024 * 1024 * 1024 + 1); // sparse, so it costs no disk
        }
        assertThrows(IllegalArgumentException.class, () -> WindowsAudioDecoder.requireSupportedSourceSize(huge));
    }
}

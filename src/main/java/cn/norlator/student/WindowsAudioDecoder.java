package cn.norlator.student;

import cn.norlator.core.ReliableStoragePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The commercial build's audio decoding for classroom imports. On Windows this is the platform
 * decoder; here the system's own FFmpeg plays that part, never a bundled or PATH copy.
 */
final class WindowsAudioDecoder {
    /** 2 GiB: far above a two-hour lecture in any common format, and the largest source decoded. */
    private static final long MAX_SOURCE_BYTES = 2L * 1024 * 1024 * 1024;
    /**
     * A fixed absolute path, so no PATH lookup can pick another binary.
     */
    private static final Path PLATFORM_DECODER = Path.of("/usr/bin/ffmpeg");

    private WindowsAudioDecoder() {}

    static void requireSupportedSourceSize(Path source) throws IOException {
        // A missing source fails here with an IOException from the size lookup.
        if (Files.size(source) > MAX_SOURCE_BYTES) {
            throw new IllegalArgumentException("录音原件超过 2 GB，请分段导出后再导入");
        }
    }

    /** Only the file system type is looked at, so a file on a dropped share is never opened. */
    static void requireLocalDriveWithoutReading(Path source) {
        ReliableStoragePolicy.requireAllowed(source, "课堂录音");
    }

    /** Writes 16 kHz mono 16-bit PCM WAV, the format the speech clients stream. */
    static Path decode(Path input, Path outputWav) throws IOException, InterruptedException {
        if (!Files.isExecutable(PLATFORM_DECODER)) throw new IllegalStateException("系统音频解码器不可用");
        // -nostdin stops FFmpeg waiting on input. All output is discarded so a full pipe cannot
        // stall the process. -vn drops video and -y overwrites an existing output.
        Process conversion = new ProcessBuilder(PLATFORM_DECODER.toString(), "-nostdin", "-hide_banner",
                "-loglevel", "error", "-i", input.toString(), "-vn", "-ac", "1", "-ar", "16000",
                "-c:a", "pcm_s16le", "-f", "wav", "-y", outputWav.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!conversion.waitFor(10, TimeUnit.MINUTES)) {
            conversion.destroyForcibly();
            // A partial WAV is removed so no caller sees truncated audio.
            Files.deleteIfExists(outputWav);
            throw new IllegalStateException("录音解码超时");
        }
        // A bare 44-byte header means no audio came out.
        if (conversion.exitValue() != 0 || !Files.isRegularFile(outputWav) || Files.size(outputWav) <= 44) {
            // A failed output is deleted so its path never holds a broken file.
            Files.deleteIfExists(outputWav);
            throw new IllegalStateException("录音解码失败，请确认文件是可播放的音频");
        }
        return outputWav;
    }
}

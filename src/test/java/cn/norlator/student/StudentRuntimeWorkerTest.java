/*
 * Checks that an imported PNG is read by a Python worker that the runtime locates through the
 * academic.worker.python and academic.worker.module properties, here the stubs/worker-python
 * sources. The image is drawn with AWT as large black text on white, saved into the temp root and
 * imported. Its OCR_TEXT parts must then contain the drawn text. Both properties are cleared in
 * finally so later tests in the JVM do not inherit them.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.Clock;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudentRuntimeWorkerTest {
    @Test
    void importedImageIsReadByTheWorkerThatTheRuntimeDiscovers(@TempDir Path root) throws Exception {
        System.setProperty("academic.worker.python", "/usr/bin/python3");
        // Resolved against the test's working directory, so the value stays valid wherever the
        // worker runs.
        System.setProperty("academic.worker.module", Path.of("stubs/worker-python/src").toAbsolutePath().toString());
        BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 200);
        graphics.setColor(Color.BLACK);
        // 72-point bold black text on a white 900×200 canvas gives the recognizer large,
        // high-contrast glyphs.
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        graphics.drawString("LEDGER 4821", 40, 130);
        graphics.dispose();
        Path slide = root.resolve("slide.png");
        ImageIO.write(image, "png", slide.toFile());
        // The product root is a subfolder kept apart from where the slide was written, and a UTC
        // clock is passed explicitly.
        try (StudentRuntime runtime = new StudentRuntime(root.resolve("product"), Clock.systemUTC())) {
            var asset = runtime.importLearningAsset(slide);
            // Only parts of kind OCR_TEXT are kept, so text from any other part kind cannot
            // satisfy the assertion.
            var text = runtime.learningAssetParts(asset.id()).stream()
                    .filter(part -> part.kind().equals("OCR_TEXT")).map(part -> part.text()).toList();
            assertTrue(text.toString().contains("LEDGER 4821"), text.toString());
        } finally {
            System.clearProperty("academic.worker.python");
            System.clearProperty("academic.worker.module");
        }
    }
}

/*
 * Fills one new Apache POI document in a single pass, writes it to the target and returns that
 * path. The title becomes a bold 18-point run, each non-blank content line becomes its own
 * paragraph, and a bold 14-point sources heading with numbered labels follows only when labels are
 * given. Both headings go through the shared heading helper.
 */
package cn.norlator.processing;

import cn.norlator.core.student.LearningArtifactView;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/** Word copy of a learning artifact: its title, its content line by line, and the numbered sources. */
public final class LearningArtifactDocxExporter {
    /** Returns the absolute path written, which the caller then offers to open. */
    public Path export(LearningArtifactView artifact, List<String> sourceLabels, Path target) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            heading(document, artifact.title(), 18);
            // A null content gives no body paragraphs; \R matches any line break, so CRLF and LF
            // files split alike, and trailing spaces are cut while leading indentation stays.
            for (String line : Objects.toString(artifact.content(), "").split("\\R")) {
                if (!line.isBlank()) document.createParagraph().createRun().setText(line.stripTrailing());
            }
            if (!sourceLabels.isEmpty()) {
                heading(document, "来源", 14);
                for (int i = 0; i < sourceLabels.size(); i++) {
                    // Numbering starts at 1, so the first label is written as "1. label".
                    document.createParagraph().createRun().setText((i + 1) + ". " + sourceLabels.get(i));
                }
            }
            Path output = target.toAbsolutePath().normalize();
            // The default options create the file or truncate an existing one; a missing parent
            // folder makes this throw.
            try (OutputStream out = Files.newOutputStream(output)) {
                document.write(out);
            }
            return output;
        }
    }

    private static void heading(XWPFDocument document, String text, int size) {
        XWPFRun run = document.createParagraph().createRun();
        run.setBold(true);
        run.setFontSize(size);
        run.setText(text);
    }
}

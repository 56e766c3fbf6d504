/*
 * Checks what the processor extracts from PDF, DOCX and MIME mail files, and that it rejects an
 * unsupported name. It also checks that a DOCX written by the artifact exporter reads back as a
 * title, body paragraphs and a numbered source list. The test builds each input itself with
 * PDFBox, POI or a literal message, then passes it to process with a display name that selects the
 * handling. It compares the result as the list of part texts.
 */
package cn.norlator.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDocumentProcessorTest {
    private final SafeDocumentProcessor processor = new SafeDocumentProcessor();
    @TempDir Path dir;

    @Test
    void extractsPdfPagesDocxParagraphsAndMailBodies() throws Exception {
        // The stored file ends in .bin, so the PDF handling can only come from the name passed as
        // the second argument to process.
        Path pdf = dir.resolve("upload.bin");
        try (PDDocument document = new PDDocument()) {
            // The empty string makes a middle page with no text on it.
            for (String text : List.of("Week 1 Bond pricing", "", "Week 3 Duration")) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    // Text starts 72 points from the left edge and 700 points up from the bottom
                    // of the default page.
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(pdf.toFile());
        }
        // The type comes from the original name, not the stored file's; the blank page gives no part.
        List<ExtractedContent.Part> pages = processor.process(pdf, "Lecture.PDF").parts();
        // Each part is rendered as kind:text, so this also checks that PDF pages carry the
        // PDF_PAGE kind.
        assertEquals(List.of("PDF_PAGE:Week 1 Bond pricing", "PDF_PAGE:Week 3 Duration"),
                pages.stream().map(p -> p.kind() + ":" + p.text()).toList());

        Path docx = dir.resolve("syllabus.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            document.createParagraph().createRun().setText("期末考试占 40%");
            // The empty paragraph must give no part, while the table cell's text must appear after
            // the first paragraph.
            document.createParagraph();
            document.createTable(1, 1).getRow(0).getCell(0).setText("作业截止 5 月 3 日");
            document.write(out);
        }
        assertEquals(List.of("期末考试占 40%", "作业截止 5 月 3 日"),
                processor.process(docx, "syllabus.docx").parts().stream().map(ExtractedContent.Part::text).toList());

        Path eml = dir.resolve("original.eml");
        // Line endings are turned into CRLF, the line ending that MIME headers and boundaries use.
        Files.writeString(eml, """
                Subject: HW2
                MIME-Version: 1.0
                Content-Type: multipart/alternative; boundary="b"

                --b
                Content-Type: text/plain; charset=UTF-8

                Homework 2 is due Friday.
                --b
                Content-Type: text/html; charset=UTF-8

                <p>Homework 2 is due <b>Friday</b>.</p>
                --b--
                """.replace("\n", "\r\n"));
        // Only the text/plain alternative yields a part; the HTML copy of the same body adds
        // nothing.
        assertEquals(List.of("Homework 2 is due Friday."),
                processor.process(eml, "HW2.eml").parts().stream().map(ExtractedContent.Part::text).toList());

        // The file is the mail from above, so the .exe display name alone causes the rejection,
        // and the message starts with the expected Chinese prefix.
        IllegalArgumentException unsupported = assertThrows(IllegalArgumentException.class,
                () -> processor.process(eml, "setup.exe"));
        assertTrue(unsupported.getMessage().startsWith("暂不支持"));
    }

    @Test
    void docxExportHoldsTitleContentAndSources() throws Exception {
        // The content holds two paragraphs separated by a blank line, and they must come back as
        // two separate parts.
        LearningArtifactView artifact = new LearningArtifactView("a1", "c1", LearningArtifactType.STUDY_GUIDE,
                "久期复习指南", "久期衡量价格对利率的敏感度。\n\n凸性修正二阶误差。", "READY", List.of("asset-1"),
                Instant.EPOCH, Instant.EPOCH);
        // The source list follows its heading, and the exporter numbers its entries from 1.
        Path exported = new LearningArtifactDocxExporter().export(artifact, List.of("讲义 第 3 页"), dir.resolve("guide.docx"));
        assertEquals(List.of("久期复习指南", "久期衡量价格对利率的敏感度。", "凸性修正二阶误差。", "来源", "1. 讲义 第 3 页"),
                processor.process(exported, "guide.docx").parts().stream().map(ExtractedContent.Part::text).toList());
    }
}

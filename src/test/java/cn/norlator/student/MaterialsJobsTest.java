/*
 * Exercises the study-material jobs of StudentRuntime. A Python learning service from
 * stubs/learning-service is started once for the class with a single account, and academic.*
 * system properties point the runtime at it. Helpers write a two-page PDF with PDFBox and a
 * three-paragraph Word file with POI into the shared temp folder. One test imports both into a
 * course and checks that search hits carry page or paragraph locators. The other signs in,
 * generates a study guide and flashcards from ticked assets, exports the cards to Word and reads
 * them back.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.LearningArtifactDocxExporter;
import cn.norlator.processing.SafeDocumentProcessor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 学习/复习 page's jobs through the runtime calls its handlers make, against stubs/learning-service. */
class MaterialsJobsTest {
    /**
     * These are the four properties startLearningService sets and stopLearningService clears.
     * Their order matters, because startLearningService pairs each with its value by index 0 to 3.
     */
    private static final List<String> SETTINGS = List.of("academic.commercial.url", "academic.commercial.enabled",
            "academic.commercial.allowLoopback", "academic.asset.root");
    /**
     * Shared by every test in the class, so each test opens its runtime on its own subfolder to
     * keep their data apart.
     */
    @TempDir static Path dir;
    private static Process service;

    @BeforeAll
    static void start() throws Exception { service = startLearningService(dir); }

    @AfterAll
    static void stop() { stopLearningService(service); }

    /** Starts the learning-service stand-in with one account and points the program at it, as a run does. */
    static Process startLearningService(Path dir) throws Exception {
        // The script must exit 0. The library it builds into dir is found only because
        // jna.library.path is then set to that same folder.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows-credentials/build.sh", dir.toString()).inheritIO().start().waitFor());
        System.setProperty("jna.library.path", dir.toString());
        // The email and password here must match what signedIn passes to commercialLogin.
        Files.writeString(dir.resolve("data.json"), "{\"accounts\": [{\"email\": \"mei@example.edu\", \"password\": \"secret1\"}]}");
        Process started = new ProcessBuilder("/usr/bin/python3", "stubs/learning-service/learning_service_stub.py", "--data",
                dir.resolve("data.json").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the service prints its first line, which must be "LISTENING " followed by
        // the port. For example, "LISTENING 51234" yields "51234". If the process ends before
        // printing, readLine returns null and this call throws.
        String port = new BufferedReader(new InputStreamReader(started.getInputStream())).readLine().substring("LISTENING ".length());
        // These properties are JVM-wide, so every runtime created afterwards uses the loopback
        // service URL, the commercial switch and dir/assets as asset root.
        Map.of(SETTINGS.get(0), "http://127.0.0.1:" + port + "/academic-api/v1", SETTINGS.get(1), "true", SETTINGS.get(2), "true",
                SETTINGS.get(3), dir.resolve("assets").toString()).forEach(System::setProperty);
        return started;
    }

    static void stopLearningService(Process started) {
        // Clearing the properties keeps later runtimes in this JVM from being pointed at a stopped
        // service.
        started.destroy();
        SETTINGS.forEach(System::clearProperty);
    }

    /**
     * Logs in with the single account written to data.json at start.
     */
    static StudentRuntime signedIn(Path root) throws Exception {
        StudentRuntime runtime = new StudentRuntime(root);
        runtime.commercialLogin("mei@example.edu", "secret1".toCharArray(), "");
        return runtime;
    }

    /** A two-page lecture, one line of text a page. */
    static Path lecture(Path dir) throws Exception {
        // Each call rewrites the same dir/lecture3.pdf, so every import gets identical content.
        Path pdf = dir.resolve("lecture3.pdf");
        try (PDDocument document = new PDDocument()) {
            // Each string gets its own page, which puts the IRR line on page 2, as the search test
            // expects.
            for (String text : List.of("NPV discounts cash flows at the cost of capital.", "IRR makes NPV equal to zero.")) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // A Standard 14 font needs no embedded font file, but Helvetica only covers
                    // Latin text, so these lines stay in English.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(pdf.toFile());
        }
        return pdf;
    }

    /**
     * Three paragraphs in order. The risk-premium line is the second, and the search test expects
     * paragraph=1 for it, so paragraphs are counted from zero.
     */
    static Path notes(Path dir) throws Exception {
        Path docx = dir.resolve("capm.docx");
        // Resources close in reverse order, so the document is written before the stream is closed
        // and the path returned.
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            for (String text : List.of("CAPM 笔记", "期望收益率 = 无风险利率 + β × 市场风险溢价。", "β 衡量系统性风险。")) {
                document.createParagraph().createRun().setText(text);
            }
            document.write(out);
        }
        return docx;
    }

    @Test
    void importedPdfAndWordFileAreFoundByPageAndParagraph() throws Exception {
        try (StudentRuntime runtime = new StudentRuntime(dir.resolve("search"))) {
            Course course = runtime.createCourse("公司金融", "公司金融");
            // An unknown course id is refused with IllegalArgumentException carrying this exact
            // message.
            assertEquals("请先选择一门现有课程", assertThrows(IllegalArgumentException.class,
                    () -> runtime.importManualLearningAsset(lecture(dir), "course-gone")).getMessage());
            var pdf = runtime.importManualLearningAsset(lecture(dir), course.id()).asset();
            runtime.importManualLearningAsset(notes(dir), course.id());
            // A PDF hit gives a 1-based page and an empty paragraph, and both hits carry the
            // full-page box 0,0,1,1. Each query matches only one of the two files.
            assertEquals(List.of("lecture3.pdf document:page=2;paragraph=;box=0,0,1,1"), hits(runtime, "IRR"));
            assertEquals(List.of("capm.docx document:page=1;paragraph=1;box=0,0,1,1"), hits(runtime, "风险溢价"));
            // The confirmation before a cloud request names the pages it sends.
            assertEquals(List.of("课程资料 · 第1页", "课程资料 · 第2页"),
                    runtime.studySelectionPreview(course.id(), List.of(pdf.id())).getFirst().locations());
        }
    }

    /**
     * Joins each hit's title and locator with one space, the form the expected strings use.
     */
    private static List<String> hits(StudentRuntime runtime, String query) {
        return runtime.searchLearningAssets(query).stream().map(hit -> hit.title() + " " + hit.locatorValue()).toList();
    }

    @Test
    void learningArtifactsFromTickedMaterialAreSavedAndExportedToWord() throws Exception {
        // Unlike the search test, this one signs in first with the account from data.json.
        try (StudentRuntime runtime = signedIn(dir.resolve("artifacts"))) {
            Course course = runtime.createCourse("公司金融", "公司金融");
            String pdf = runtime.importManualLearningAsset(lecture(dir), course.id()).asset().id();
            String docx = runtime.importManualLearningAsset(notes(dir), course.id()).asset().id();
            CourseStudyService study = runtime.courseStudy();
            // Previewing an empty selection fails with IllegalArgumentException and this message.
            assertEquals("请至少选择一份资料", assertThrows(IllegalArgumentException.class,
                    () -> study.preview("公司金融", runtime.studySelectionPreview(course.id(), List.of()))).getMessage());
            List<String> both = List.of(pdf, docx);
            // The guide built from both assets is expected to cite lecture3.pdf with a page-1
            // locator.
            LearningArtifactView guide = study.generate(course.id(), LearningArtifactType.STUDY_GUIDE, "第三讲学习指南", both,
                    runtime.selectedLearningText(course.id(), both), true);
            assertTrue(guide.content().contains("lecture3.pdf · document:page=1;"), guide.content());
            LearningArtifactView cards = study.generate(course.id(), LearningArtifactType.FLASHCARD, "CAPM 闪卡", List.of(docx),
                    runtime.selectedLearningText(course.id(), List.of(docx)), true);
            // Titles are sorted before comparing because the order history returns is not
            // asserted.
            assertEquals(List.of("CAPM 闪卡", "第三讲学习指南"),
                    study.history(course.id()).stream().map(LearningArtifactView::title).sorted().toList());
            // The source file names are passed separately from the artifact, and they reappear as
            // a numbered sources list in the exported file.
            Path word = new LearningArtifactDocxExporter().export(cards, List.of("capm.docx"), dir.resolve("cards.docx"));
            List<String> read = new SafeDocumentProcessor().process(word, "cards.docx").parts().stream()
                    .map(ExtractedContent.Part::text).toList();
            // Checks that the first extracted part is the title and the last two are the sources
            // heading and "1. capm.docx". The parts in between are not checked.
            assertEquals(List.of("CAPM 闪卡", "来源", "1. capm.docx"), List.of(read.getFirst(), read.get(read.size() - 2), read.getLast()));
        }
    }
}

/*
 * Picks a reader by the extension of the original name and collects parts into one list, which is
 * wrapped in ExtractedContent. Every reader goes through add, which drops null or blank text and
 * strips the rest, so all formats are filtered the same way. Plain text and mail bodies are cut
 * into blocks at blank lines. Mail is walked recursively through its MIME structure, and HTML
 * bodies are reduced to text before that split.
 */
package cn.norlator.processing;

import cn.norlator.core.student.AssetLocator;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Reads text out of course files and mail originals in-process, without running macros or opening
 * them in other programs: one part per PDF page (PDF_PAGE), slide (SLIDE) or paragraph/table/text
 * block (TEXT). Each part is located by its page, slide or paragraph (counted from 0 in reading
 * order, on page 1) over the whole page box; exact extraction gets confidence 1.0. Blank pages
 * (e.g. scans) give no part.
 */
public final class SafeDocumentProcessor {
    private static final AssetLocator.Box WHOLE = new AssetLocator.Box(0, 0, 1, 1);

    public ExtractedContent process(Path file, String originalName) throws Exception {
        // A null name becomes "", whose extension is "" and falls to default. With no dot,
        // lastIndexOf gives -1 and the whole name is taken, so "readme" throws. Only the last dot
        // counts: "Notes.Final.TXT" gives "txt".
        String name = originalName == null ? "" : originalName.toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        List<ExtractedContent.Part> parts = new ArrayList<>();
        switch (extension) {
            case "pdf" -> {
                try (PDDocument document = Loader.loadPDF(file.toFile())) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    // The start and end page are set to the same page, so each getText call
                    // returns that page alone while one stripper serves every page.
                    for (int page = 1; page <= document.getNumberOfPages(); page++) {
                        stripper.setStartPage(page);
                        stripper.setEndPage(page);
                        add(parts, "PDF_PAGE", stripper.getText(document), new AssetLocator.DocumentRegion(page, null, WHOLE));
                    }
                }
            }
            case "docx" -> {
                try (InputStream in = Files.newInputStream(file); XWPFDocument document = new XWPFDocument(in)) {
                    List<IBodyElement> elements = document.getBodyElements();
                    // i counts every body element, tables included, so a paragraph after a table
                    // gets the next index. Other element kinds are skipped but still use up an
                    // index.
                    for (int i = 0; i < elements.size(); i++) {
                        if (elements.get(i) instanceof XWPFParagraph paragraph) add(parts, "TEXT", paragraph.getText(), paragraph(i));
                        if (elements.get(i) instanceof XWPFTable table) add(parts, "TEXT", table.getText(), paragraph(i));
                    }
                }
            }
            case "pptx" -> {
                try (InputStream in = Files.newInputStream(file); XMLSlideShow show = new XMLSlideShow(in)) {
                    SlideShowExtractor<XSLFShape, XSLFTextParagraph> extractor = new SlideShowExtractor<>(show);
                    for (XSLFSlide slide : show.getSlides())
                        add(parts, "SLIDE", extractor.getText(slide), new AssetLocator.SlideRegion(slide.getSlideNumber(), WHOLE));
                }
            }
            // Files.readString throws on bytes that are not valid UTF-8 instead of replacing them.
            case "txt", "md", "markdown", "csv" -> blocks(parts, Files.readString(file, StandardCharsets.UTF_8));
            // Mail originals reach here through PlainMailStore; attachments are left out of the body.
            case "eml" -> {
                try (InputStream in = Files.newInputStream(file)) {
                    blocks(parts, mailText(new MimeMessage(Session.getInstance(new Properties()), in)));
                }
            }
            default -> throw new IllegalArgumentException("暂不支持读取这种文件类型："
                    + (originalName == null ? "未命名文件" : originalName));
        }
        return new ExtractedContent(parts);
    }

    private static void blocks(List<ExtractedContent.Part> parts, String text) {
        // Every BOM is removed, not only a leading one. A line break, optional whitespace and
        // another line break end a block, so "a\nb\n \nc" gives "a\nb" at index 0 and "c" at index
        // 1. A leading blank line makes an empty block 0 that add drops, so text starts at index
        // 1.
        String[] blocks = text.replace("\uFEFF", "").split("\\R\\s*\\R");
        for (int i = 0; i < blocks.length; i++) add(parts, "TEXT", blocks[i], paragraph(i));
    }

    private static AssetLocator paragraph(int index) {
        return new AssetLocator.DocumentRegion(1, index, WHOLE);
    }

    private static void add(List<ExtractedContent.Part> parts, String kind, String text, AssetLocator locator) {
        // Each part gets language "und" and confidence 1.0.
        if (text != null && !text.isBlank()) parts.add(new ExtractedContent.Part(kind, "und", text.strip(), locator, 1.0));
    }

    private static String mailText(jakarta.mail.Part part) throws Exception {
        // A part marked as an attachment gives no text, even a text one.
        if (jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) return "";
        if (part.isMimeType("text/plain")) return part.getContent().toString();
        if (part.isMimeType("text/html")) return htmlText(part.getContent().toString());
        Object content = part.getContent();
        // A message carried inside another one is read as its own part.
        if (content instanceof jakarta.mail.Part nested) return mailText(nested);
        // Content that is neither a Part nor a Multipart, such as raw bytes, gives "".
        if (!(content instanceof Multipart multipart)) return "";
        // Alternatives carry the same text twice; the plain one is preferred.
        if (part.isMimeType("multipart/alternative")) {
            for (int i = 0; i < multipart.getCount(); i++) {
                if (multipart.getBodyPart(i).isMimeType("text/plain")) return mailText(multipart.getBodyPart(i));
            }
            // Without a text/plain alternative, the last alternative is read; an empty multipart
            // gives "".
            return multipart.getCount() == 0 ? "" : mailText(multipart.getBodyPart(multipart.getCount() - 1));
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < multipart.getCount(); i++) {
            // Each part is followed by a blank line, so blocks later splits the parts apart; the
            // breaks of empty parts merge in that split.
            text.append(mailText(multipart.getBodyPart(i))).append("\n\n");
        }
        return text.toString();
    }

    private static String htmlText(String html) {
        // The back-reference makes a script or style block end only at its own closing tag, across
        // lines. Line-ending tags become newlines and other tags become spaces. &amp; is decoded
        // last, so "&amp;lt;" stays "&lt;"; other entities are left as written.
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n")
                .replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}

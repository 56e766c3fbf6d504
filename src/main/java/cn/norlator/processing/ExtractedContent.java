package cn.norlator.processing;

import cn.norlator.core.student.AssetLocator;
import java.util.List;

/** The text read out of one file, in reading order. */
public record ExtractedContent(List<Part> parts) {
    public ExtractedContent {
        // The copy is unmodifiable; a null list or a null part throws here.
        parts = List.copyOf(parts);
    }

    /** kind: PDF_PAGE, SLIDE, TEXT here; OCR_TEXT, KEYFRAME, TRANSCRIPT, CHAPTER... from the worker and speech. */
    public record Part(String kind, String language, String text, AssetLocator locator, double confidence) {}
}

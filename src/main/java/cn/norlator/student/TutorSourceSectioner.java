/*
 * Groups an asset's stored parts into ordered text sections of at most 9,000 characters, each
 * tagged with first and last ordinals and a readable locator label. sections sorts the non-blank
 * parts by ordinal and appends their stripped text to a shared buffer and span list. flush turns
 * that pair into a Section and clears both. Page, slide, sheet, image, media and container parts
 * always get sections of their own, while other parts merge as long as their locator kind matches.
 * naturalLocator builds labels from key=value fields.
 */
package cn.norlator.student;

import cn.norlator.store.AssetCatalogRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds bounded context from retained extractor spans without exposing raw locator syntax. */
final class TutorSourceSectioner {
	/**
	 * Includes the two-character paragraph separators, so no section text is longer than this.
	 */
	static final int MAX_SECTION_CHARS = 9_000;

	record Section(String assetId, int firstOrdinal, int lastOrdinal, String locatorLabel, String text) {}

	/**
	 * A null or blank asset id or a null list yields an empty result, and null or blank-text parts
	 * are dropped before sorting.
	 */
	static List<Section> sections(String assetId, List<AssetCatalogRepository.StoredPart> parts) {
		if (assetId == null || assetId.isBlank() || parts == null) {
			return List.of();
		}
		List<AssetCatalogRepository.StoredPart> ordered = parts.stream()
				.filter(Objects::nonNull)
				.filter(part -> part.text() != null && !part.text().isBlank())
				.sorted(Comparator.comparingInt(AssetCatalogRepository.StoredPart::ordinal))
				.toList();
		List<Section> result = new ArrayList<>();
		List<AssetCatalogRepository.StoredPart> span = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (AssetCatalogRepository.StoredPart part : ordered) {
			boolean standalone = standalone(part);
			// A standalone part closes the open span first, and a mergeable part closes it when
			// its locator kind differs, case-insensitively, from the span's first part.
			if (standalone || !span.isEmpty() && !sameLocatorFamily(span.getFirst(), part)) {
				flush(assetId, span, text, result);
			}
			String remaining = part.text().strip();
			// Splits long text across sections: with 8,990 chars buffered and a 50-char part, room
			// is 8 after the separator. Those 8 chars fill the buffer to 9,000 and flush it, and
			// the other 42 open the next section at the same ordinal.
			while (!remaining.isEmpty()) {
				int separator = text.isEmpty() ? 0 : 2;
				int room = MAX_SECTION_CHARS - text.length() - separator;
				// After the flush the buffer is empty, so the retry gets full room and the loop
				// moves on.
				if (room <= 0) {
					flush(assetId, span, text, result);
					continue;
				}
				int take = Math.min(room, remaining.length());
				if (!text.isEmpty()) {
					text.append("\n\n");
				}
				text.append(remaining, 0, take);
				// Lists a part once per section even when its text spans several passes.
				if (span.isEmpty() || span.getLast().ordinal() != part.ordinal()) {
					span.add(part);
				}
				remaining = remaining.substring(take);
				if (text.length() >= MAX_SECTION_CHARS) {
					flush(assetId, span, text, result);
				}
			}
			// Closing right after the part keeps later parts out of a standalone section.
			if (standalone) {
				flush(assetId, span, text, result);
			}
		}
		flush(assetId, span, text, result);
		return List.copyOf(result);
	}

	private static void flush(String assetId,
			List<AssetCatalogRepository.StoredPart> span,
			StringBuilder text, List<Section> result) {
		if (text.isEmpty() || span.isEmpty()) {
			return;
		}
		AssetCatalogRepository.StoredPart first = span.getFirst();
		AssetCatalogRepository.StoredPart last = span.getLast();
		result.add(new Section(assetId, first.ordinal(), last.ordinal(), locator(first, last),
				text.toString()));
		span.clear();
		text.setLength(0);
	}

	private static String locator(
			AssetCatalogRepository.StoredPart first,
			AssetCatalogRepository.StoredPart last) {
		String start = naturalLocator(first);
		String end = naturalLocator(last);
		// A single ordinal or identical labels collapse to one label; otherwise it shows a
		// start-to-end range.
		return first.ordinal() == last.ordinal() || start.equals(end)
				? start
				: start + " 至 " + end;
	}

	private static String naturalLocator(AssetCatalogRepository.StoredPart part) {
		String canonical = part.locatorValue() == null ? "" : part.locatorValue();
		String assetKind = part.locatorKind() == null ? "" : part.locatorKind().toLowerCase();
		String partKind = part.kind() == null ? "" : part.kind().toUpperCase();
		String page = field(canonical, "page");
		String paragraph = field(canonical, "paragraph");
		// The branches are checked in this order, so a PDF page part is labelled by page even if
		// its locator kind matches a later branch.
		if (partKind.contains("PDF_PAGE")) {
			return page.isBlank() ? fallback(part) : "第 " + page + " 页";
		}
		if (assetKind.contains("slide") || partKind.contains("SLIDE")) {
			String number = field(canonical, "number");
			return number.isBlank() ? fallback(part) : "第 " + number + " 页幻灯片";
		}
		if (assetKind.contains("document")) {
			// Paragraph indexes start at zero, so page=3;paragraph=4 gives 第 3 页 · 第 5 段. The page
			// prefix is dropped for page 1 or for no page.
			String natural = plusOne(paragraph);
			if (!natural.isBlank()) {
				String pagePrefix = page.isBlank() || "1".equals(page) ? "" : "第 " + page + " 页 · ";
				return pagePrefix + "第 " + natural + " 段";
			}
			return page.isBlank() ? fallback(part) : "第 " + page + " 页";
		}
		if (assetKind.contains("sheet")) {
			String sheet = decodedField(canonical, "name");
			String range = decodedField(canonical, "range");
			String base = sheet.isBlank() ? "工作表" : "工作表 " + sheet;
			return base + (range.isBlank() ? "" : " · " + range);
		}
		if (assetKind.contains("image")) {
			return "图片";
		}
		if (assetKind.contains("media")) {
			// start is in milliseconds, so start=125000 gives 2:05. Minutes are not folded into
			// hours.
			String start = field(canonical, "start");
			return start.isBlank() ? "音视频片段" : "音视频 " + naturalTime(start);
		}
		if (assetKind.contains("container")) {
			String section = decodedField(canonical, "section");
			return section.isBlank() ? "资料章节" : "资料章节 · " + section;
		}
		return "第 " + (part.ordinal() + 1) + " 段";
	}

	private static boolean standalone(AssetCatalogRepository.StoredPart part) {
		String kind = part.locatorKind() == null ? "" : part.locatorKind().toLowerCase();
		String partKind = part.kind() == null ? "" : part.kind().toUpperCase();
		return partKind.contains("PDF_PAGE") || partKind.contains("SLIDE")
				|| partKind.contains("SHEET") || kind.contains("slide")
				|| kind.contains("sheet") || kind.contains("image")
				|| kind.contains("media") || kind.contains("container");
	}

	private static boolean sameLocatorFamily(
			AssetCatalogRepository.StoredPart a, AssetCatalogRepository.StoredPart b) {
		String left = a.locatorKind() == null ? "" : a.locatorKind();
		String right = b.locatorKind() == null ? "" : b.locatorKind();
		return left.equalsIgnoreCase(right);
	}

	private static String field(String source, String name) {
		// Matches the key at the start or after ';' or ':', case-insensitively, up to the next
		// ';'. Only the first match counts, and name enters the pattern unescaped.
		Matcher m = Pattern.compile("(?:^|[;:])" + name + "=([^;]+)", Pattern.CASE_INSENSITIVE)
				.matcher(source);
		return m.find() ? m.group(1).strip() : "";
	}

	private static String plusOne(String value) {
		try {
			return Integer.toString(Integer.parseInt(value) + 1);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private static String naturalTime(String millis) {
		try {
			long seconds = Math.max(0, Long.parseLong(millis) / 1_000L);
			return "%d:%02d".formatted(seconds / 60, seconds % 60);
		} catch (NumberFormatException e) {
			return "片段";
		}
	}

	private static String decodedField(String source, String name) {
		String raw = field(source, name);
		if (raw.isBlank()) {
			return "";
		}
		// %25 is decoded last, so %253B becomes the literal %3B rather than a semicolon.
		return raw.replace("%3B", ";").replace("%3b", ";")
				.replace("%3D", "=").replace("%3d", "=")
				.replace("%25", "%");
	}

	private static String fallback(AssetCatalogRepository.StoredPart part) {
		return "第 " + (part.ordinal() + 1) + " 段";
	}

}

/*
 * Turns catalog search hits into grounding references. Hits outside an optional asset selection
 * are dropped, and the first hit per exact evidence key is kept in input order. A media hit is
 * folded into an earlier reference when the snippets are similar and an anchor with the same
 * content hash overlaps its time range by at least 70% of the shorter range. Each other hit starts
 * a new reference whose locator is a readable label built from its locator value. A merged
 * reference's locator spans the union of its media ranges.
 */
package cn.norlator.student;

import cn.norlator.store.AssetCatalogRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure domain rule: one readable evidence group per exact source location. */
final class ClassroomEvidenceAggregator {

    private static final Pattern MEDIA =
            Pattern.compile("media:start=(\\d+);end=(\\d+);frame=(\\d*)");
    private static final Pattern DOCUMENT =
            Pattern.compile("document:page=(\\d+);paragraph=(\\d*);box=.*");
    private static final Pattern SLIDE = Pattern.compile("slide:number=(\\d+);box=.*");

    private ClassroomEvidenceAggregator() {}

    static List<ClassroomWorkspaceService.GroundingReference> aggregate(
            List<AssetCatalogRepository.SearchHit> hits,
            int limit) {
        // A null selection disables asset filtering.
        return aggregate(hits, null, limit);
    }

    static List<ClassroomWorkspaceService.GroundingReference> aggregate(
            List<AssetCatalogRepository.SearchHit> hits,
            Set<String> selectedAssetIds,
            int limit) {
        LinkedHashMap<String, AssetCatalogRepository.SearchHit> exact = new LinkedHashMap<>();
        for (AssetCatalogRepository.SearchHit hit : hits) {
            if (selectedAssetIds != null && !selectedAssetIds.contains(hit.assetId())) {
                continue;
            }
            // putIfAbsent keeps the earliest hit for each key, and the LinkedHashMap preserves the
            // order in which hits arrived.
            exact.putIfAbsent(hit.exactEvidenceKey(), hit);
        }
        List<ClassroomWorkspaceService.GroundingReference> result = new ArrayList<>();
        for (AssetCatalogRepository.SearchHit hit : exact.values()) {
            ClassroomWorkspaceService.EvidenceAnchor anchor = anchor(hit);
            int mergeAt = findOverlappingMedia(result, anchor, hit.snippet());
            if (mergeAt >= 0) {
                result.set(mergeAt, merge(result.get(mergeAt), hit, anchor));
            } else {
                result.add(new ClassroomWorkspaceService.GroundingReference(
                        hit.title(),
                        naturalLocator(hit.locatorKind(), hit.locatorValue()),
                        hit.snippet(),
                        List.of(anchor)));
            }
            // A zero or negative limit still yields one reference. Merges do not grow the list, so
            // only new references count toward the limit.
            if (result.size() >= Math.max(1, limit)) {
                break;
            }
        }
        return List.copyOf(result);
    }

    private static ClassroomWorkspaceService.EvidenceAnchor anchor(
            AssetCatalogRepository.SearchHit hit) {
        return new ClassroomWorkspaceService.EvidenceAnchor(
                hit.stableSourceId(),
                hit.contentHash(),
                hit.partId(),
                hit.partOrdinal(),
                hit.partKind(),
                hit.locatorKind(),
                hit.locatorValue());
    }

    private static int findOverlappingMedia(
            List<ClassroomWorkspaceService.GroundingReference> references,
            ClassroomWorkspaceService.EvidenceAnchor candidate,
            String snippet) {
        long[] candidateRange = mediaRange(candidate.locatorKind(), candidate.locatorValue());
        // Hits that are not media ranges never merge, so they always become separate references.
        if (candidateRange == null) return -1;
        for (int index = 0; index < references.size(); index++) {
            ClassroomWorkspaceService.GroundingReference existing = references.get(index);
            if (!similar(existing.snippet(), snippet)) continue;
            for (ClassroomWorkspaceService.EvidenceAnchor anchor : existing.anchors()) {
                // Ranges are compared only between anchors of the same content hash.
                if (!anchor.contentHash().equals(candidate.contentHash())) continue;
                long[] range = mediaRange(anchor.locatorKind(), anchor.locatorValue());
                // Example: an existing range of 10000–20000 and a candidate of 12000–30000 overlap
                // by 8000, and the shorter range is 10000, so the ratio is 0.8 and the hit merges.
                if (range != null && overlapRatio(range, candidateRange) >= 0.70) return index;
            }
        }
        return -1;
    }

    private static ClassroomWorkspaceService.GroundingReference merge(
            ClassroomWorkspaceService.GroundingReference existing,
            AssetCatalogRepository.SearchHit hit,
            ClassroomWorkspaceService.EvidenceAnchor anchor) {
        List<ClassroomWorkspaceService.EvidenceAnchor> anchors = new ArrayList<>(existing.anchors());
        anchors.add(anchor);
        // Long.MAX_VALUE marks that no anchor parsed as a media range. In that case the existing
        // locator is kept.
        long start = Long.MAX_VALUE;
        long end = 0;
        for (ClassroomWorkspaceService.EvidenceAnchor item : anchors) {
            long[] range = mediaRange(item.locatorKind(), item.locatorValue());
            if (range != null) {
                start = Math.min(start, range[0]);
                end = Math.max(end, range[1]);
            }
        }
        // Example: ranges 65000–70000 and 68000–125000 give the span "1:05–2:05". The end time is
        // shown only when it is after the start.
        String locator = start == Long.MAX_VALUE
                ? existing.locator()
                : "课堂录音 · " + mediaTime(start)
                        + (end > start ? "–" + mediaTime(end) : "");
        // The longer snippet wins, and a tie keeps the existing one.
        String snippet = existing.snippet().length() >= hit.snippet().length()
                ? existing.snippet() : hit.snippet();
        return new ClassroomWorkspaceService.GroundingReference(
                existing.title(), locator, snippet, anchors);
    }

    /**
     * A media locator shows only its start time. A document page is shown as stored, while the
     * paragraph is shown one-based, so paragraph=2 appears as the third. Values that match no
     * pattern get the generic fallback label.
     */
    static String naturalLocator(String kind, String value) {
        long[] media = mediaRange(kind, value);
        if (media != null) return "课堂录音 · " + mediaTime(media[0]);
        Matcher document = DOCUMENT.matcher(value == null ? "" : value);
        if (document.matches()) {
            String paragraph = document.group(2);
            return "课程资料 · 第" + document.group(1) + "页"
                    + (paragraph.isBlank() ? "" : " · 第" + (Integer.parseInt(paragraph) + 1) + "段");
        }
        Matcher slide = SLIDE.matcher(value == null ? "" : value);
        if (slide.matches()) return "课程资料 · 第" + slide.group(1) + "页";
        return "课程资料 · 已定位原文";
    }

    private static long[] mediaRange(String kind, String value) {
        // Only the kind "MediaRange" counts, and the whole value must match. The frame may be
        // empty, and only start and end are returned.
        if (!"MediaRange".equals(kind)) return null;
        Matcher matcher = MEDIA.matcher(value == null ? "" : value);
        return matcher.matches()
                ? new long[] {Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2))}
                : null;
    }

    private static double overlapRatio(long[] left, long[] right) {
        long overlap = Math.max(0, Math.min(left[1], right[1])
                - Math.max(left[0], right[0]));
        // The shorter length is floored at 1, so zero-length ranges do not divide by zero.
        long shorter = Math.max(1, Math.min(left[1] - left[0], right[1] - right[0]));
        return (double) overlap / shorter;
    }

    private static boolean similar(String left, String right) {
        String a = normalize(left);
        String b = normalize(right);
        // Containment is checked on normalized text. An empty normalized snippet is contained in
        // every string, so it matches anything.
        if (a.contains(b) || b.contains(a)) return true;
        LinkedHashSet<String> first = tokens(a);
        LinkedHashSet<String> second = tokens(b);
        if (first.isEmpty() || second.isEmpty()) return false;
        long common = first.stream().filter(second::contains).count();
        // Example: {alpha, beta, gamma} against {alpha, beta, delta, epsilon} share 2 of the
        // smaller set's 3 tokens, which is about 0.67, so the snippets are not similar.
        return (double) common / Math.min(first.size(), second.size()) >= 0.70;
    }

    private static LinkedHashSet<String> tokens(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String token : value.split("[^\\p{L}\\p{N}]+")) {
            // Tokens split on runs of characters that are neither letters nor digits, and
            // single-character tokens are dropped. Unspaced text therefore becomes one long token.
            if (token.length() > 1) result.add(token);
        }
        return result;
    }

    private static String normalize(String value) {
        // Lowercases with the root locale and strips the 【 】 brackets before comparison.
        return value == null ? "" : value.toLowerCase(java.util.Locale.ROOT)
                .replace("【", "").replace("】", "").strip();
    }

    private static String mediaTime(long millis) {
        // Milliseconds are truncated and negative values clamp to zero. Minutes are not wrapped
        // into hours, so 3725000 ms gives "62:05".
        long seconds = Math.max(0, millis / 1000);
        return String.format(java.util.Locale.ROOT,
                "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Reads a mail message's title and JSON metadata, derives a thread key, finds at most one absolute
 * deadline, detects the script of the text and compares the message with an earlier one from the
 * same thread. analyze builds an Insight; enrich writes it under METADATA_KEY into a copy of the
 * metadata; stored reads it back with defaults for missing or malformed fields. correlationKey
 * hashes the account plus the strongest thread identity the metadata offers, so messages of one
 * thread get the same key. The deadline scan splits text into segments and keeps only those with
 * deadline wording that are not quoted or header lines. It then tries four date formats and
 * returns a value only when exactly one distinct instant is found.
 */
package cn.norlator.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evidence-first academic email interpretation and stable thread correlation. */
final class AcademicMessageInsightService {

    /**
     * enrich and stored must use this same key, or stored finds no object and returns empty.
     */
    static final String METADATA_KEY = "norlaTor";

    /**
     * Groups are 1 year, 2 month, 3 day, 4 hour, 5 minute and 6 am/pm. The time part is optional,
     * and without it buildDue uses 23:59.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "\\b(20\\d{2})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?:\\s*((?i:am|pm))\\b)?)?");
    /**
     * Month comes first, so group 3 is the year. For example "3/14/2025 5:00 pm" yields 2025-03-14
     * 17:00.
     */
    private static final Pattern US_DATE = Pattern.compile(
            "\\b(\\d{1,2})/(\\d{1,2})/(20\\d{2})(?:[ T](\\d{1,2}):(\\d{2})(?:\\s*((?i:am|pm))\\b)?)?");
    /**
     * The year (group 1) is optional; collectDueCandidates then uses the year of observedAt in the
     * academic zone. Hour and minute are passed on without any am/pm conversion.
     */
    private static final Pattern JAPANESE_DATE = Pattern.compile(
            "(?:(20\\d{2})\\s*年\\s*)?(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日(?:\\s*(\\d{1,2})(?:\\s*[:時]\\s*(\\d{1,2}))?分?)?");
    /**
     * Matches a month name, a day with an optional ordinal suffix, a year and an optional time.
     * Matching ignores case, so the name is lowercased before the MONTHS lookup.
     */
    private static final Pattern ENGLISH_DATE = Pattern.compile(
            "\\b(January|February|March|April|May|June|July|August|September|October|November|December)\\s+"
                    + "(\\d{1,2})(?:st|nd|rd|th)?,?\\s+(20\\d{2})"
                    + "(?:\\s+(?:at\\s+)?(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Any http or https link in the title or preview sets externalWebsiteUnchecked; the link
     * itself is never fetched.
     */
    private static final Pattern LINK = Pattern.compile(
            "https?://[^\\s\\\"<>]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern REVISION = Pattern.compile(
            "\\b(updated?|revised?|correction|rescheduled?|postponed|extended?|new deadline|change[ds]?)\\b"
                    + "|更新|修正|变更|延期|顺延|改期|訂正|変更|更新|延期",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * A segment is scanned for dates only if it matches here. That means a due/deadline word, a
     * submit/complete/turn-in verb followed by "by" or "before" within 80 characters of the same
     * clause, or one of the CJK deadline terms.
     */
    private static final Pattern DUE_CONTEXT = Pattern.compile(
            "\\b(?:due|deadline|submission\\s+deadline)\\b|"
                    + "\\b(?:submit(?:ted)?|complete(?:d)?|turn(?:ed)?\\s+in)\\b"
                    + "[^.!?。！？;；\\r\\n]{0,80}\\b(?:by|before)\\b|"
                    + "截止|最晚|到期|提交.{0,24}(?:前|于|到|まで)|提出期限|締切|期限",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Anchored at the start of the stripped segment. It drops quote-marked lines, "On ... wrote:"
     * lines and mail header labels, so dates from quoted mail or header Date lines never count as
     * deadlines.
     */
    private static final Pattern QUOTED_OR_HEADER = Pattern.compile(
            "^(?:[>|]|on\\s+.{0,200}wrote\\s*:|"
                    + "(?:from|sent|date|to|subject|发件人|发送时间|日期|收件人|主题|差出人|送信日時)"
                    + "\\s*[:：])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Keys are lowercase to match the Locale.ROOT lowercasing at lookup. ENGLISH_DATE only matches
     * these twelve names, so the lookup always finds one.
     */
    private static final Map<String, Month> MONTHS = Map.ofEntries(
            Map.entry("january", Month.JANUARY), Map.entry("february", Month.FEBRUARY),
            Map.entry("march", Month.MARCH), Map.entry("april", Month.APRIL),
            Map.entry("may", Month.MAY), Map.entry("june", Month.JUNE),
            Map.entry("july", Month.JULY), Map.entry("august", Month.AUGUST),
            Map.entry("september", Month.SEPTEMBER), Map.entry("october", Month.OCTOBER),
            Map.entry("november", Month.NOVEMBER), Map.entry("december", Month.DECEMBER));

    /**
     * previous must be a non-null Optional. With it empty the kind stays NEW and changes stays
     * empty.
     */
    Insight analyze(
            String title,
            String metadataJson,
            boolean attachmentAvailable,
            ZoneId academicZone,
            Instant observedAt,
            Optional<PreviousThread> previous) {
        // The zone resolves dates that state no zone, and observedAt supplies the year for
        // Japanese dates that omit one.
        if (academicZone == null || observedAt == null) {
            throw new IllegalArgumentException("message timing is required");
        }
        JsonNode metadata = readObject(metadataJson);
        // A blank or null title becomes a fixed placeholder, so the subject comparison and the key
        // still get a value.
        String safeTitle = title == null || title.isBlank() ? "(无主题)" : title.strip();
        String preview = firstText(metadata, "bodyPreview", "preview", "body").orElse("");
        String sender = firstText(metadata, "senderAddress", "sender", "from").orElse("");
        // The newline makes due() treat the title and the preview as separate segments.
        String searchable = safeTitle + '\n' + preview;
        String correlationKey = correlationKey(safeTitle, metadata);
        DueScan dueScan = due(searchable, academicZone, observedAt);
        Optional<Due> due = dueScan.value();
        String category = ReviewCandidateChineseSummary.category(searchable);
        String priority = ReviewCandidateChineseSummary.priority(searchable);
        String language = language(searchable);
        boolean externalWebsiteUnchecked = LINK.matcher(searchable).find();

        // Precedence: a deadline change is checked first, revision wording only counts if the
        // deadline did not change, and a subject change only counts while the kind is still
        // FOLLOW_UP. Example: previous due 2025-03-10 and current "Deadline: 2025-03-12 (updated)"
        // gives DEADLINE_CHANGED with one note.
        ChangeKind kind = ChangeKind.NEW;
        ArrayList<String> changes = new ArrayList<>();
        if (previous.isPresent()) {
            PreviousThread earlier = previous.get();
            kind = ChangeKind.FOLLOW_UP;
            // Both sides need a single resolved due, so an ambiguous or missing current deadline
            // never yields DEADLINE_CHANGED.
            if (earlier.dueAt().isPresent()
                    && due.isPresent()
                    && !earlier.dueAt().get().equals(due.get().at())) {
                kind = ChangeKind.DEADLINE_CHANGED;
                changes.add("截止时间由 "
                        + earlier.dueAt().get().atZone(academicZone)
                        + " 变为 "
                        + due.get().at().atZone(academicZone));
            }
            if (REVISION.matcher(searchable).find() && kind != ChangeKind.DEADLINE_CHANGED) {
                kind = ChangeKind.REQUIREMENT_CHANGED;
                changes.add("消息中出现了“修改/延期/更新”表述，需对照前一版原文。");
            }
            // Subjects are compared after normalizing, so "Re: Updated: Lab 3" equals "Lab 3" and
            // does not count as a change.
            if (!normalizeSubject(earlier.title()).equals(normalizeSubject(safeTitle))
                    && kind == ChangeKind.FOLLOW_UP) {
                kind = ChangeKind.REQUIREMENT_CHANGED;
                changes.add("同一消息链的主题已变化，需要人工确认新要求。");
            }
        }
        // A follow-up with nothing detected still gets one note, so a FOLLOW_UP insight always has
        // a non-empty changes list.
        if (changes.isEmpty() && kind == ChangeKind.FOLLOW_UP) {
            changes.add("这是同一事项的后续消息；未发现可靠的截止时间变化。");
        }
        // Without a single due, the evidence text tells apart "several candidates found"
        // (dueScan.ambiguous) and "none found".
        return new Insight(
                correlationKey,
                language,
                category,
                priority,
                due.map(Due::at),
                due.map(Due::evidence).orElse(dueScan.ambiguous()
                        ? "发现多个可能截止时间，需打开原文人工确认"
                        : "未发现明确绝对截止时间"),
                kind,
                List.copyOf(changes),
                externalWebsiteUnchecked,
                attachmentAvailable);
    }

    /**
     * readObject always returns an object node, so the cast holds even for invalid input, which
     * enriches an empty object. putObject replaces any earlier insight under the key and leaves
     * other fields as they are. dueAt is written only when present, in the ISO-8601 form that
     * Instant.parse in stored reads back.
     */
    String enrich(String originalJson, Insight insight) {
        ObjectNode root = (ObjectNode) readObject(originalJson).deepCopy();
        ObjectNode node = root.putObject(METADATA_KEY);
        node.put("correlationKey", insight.correlationKey());
        node.put("sourceLanguage", insight.sourceLanguage());
        node.put("category", insight.category());
        node.put("priority", insight.priority());
        insight.dueAt().ifPresent(value -> node.put("dueAt", value.toString()));
        node.put("dueEvidence", insight.dueEvidence());
        node.put("changeKind", insight.changeKind().name());
        ArrayNode changes = node.putArray("changes");
        insight.changes().forEach(changes::add);
        ObjectNode coverage = node.putObject("coverage");
        coverage.put("email", true);
        coverage.put("attachmentAvailable", insight.attachmentAvailable());
        coverage.put("externalWebsiteUnchecked", insight.externalWebsiteUnchecked());
        try {
            return new ObjectMapper().writeValueAsString(root);
        } catch (Exception failure) {
            throw new IllegalStateException("message insight serialization failed", failure);
        }
    }

    /**
     * Returns empty when the nested object is missing or has a blank correlationKey, so messages
     * never enriched can be told apart from enriched ones.
     */
    static Optional<StoredInsight> stored(String metadataJson) {
        JsonNode node = readObject(metadataJson).path(METADATA_KEY);
        if (!node.isObject() || node.path("correlationKey").asText("").isBlank()) {
            return Optional.empty();
        }
        Optional<Instant> due = Optional.empty();
        // An unparseable dueAt leaves due empty; the failure goes to StartupDiagnostics.record and
        // reading continues.
        try {
            String value = node.path("dueAt").asText("");
            if (!value.isBlank()) {
                due = Optional.of(Instant.parse(value));
            }
        } catch (RuntimeException failure) {
            StartupDiagnostics.record(failure);
        }
        ArrayList<String> changes = new ArrayList<>();
        // Entries that are not text are dropped instead of being converted.
        node.path("changes").forEach(change -> {
            if (change.isTextual()) {
                changes.add(change.asText());
            }
        });
        // Missing text fields fall back to fixed defaults, and missing coverage flags read as
        // false. An absent or unknown changeKind becomes NEW through parseChangeKind.
        return Optional.of(new StoredInsight(
                node.path("correlationKey").asText(),
                node.path("sourceLanguage").asText("未知"),
                node.path("category").asText("一般邮件"),
                node.path("priority").asText("普通"),
                due,
                node.path("dueEvidence").asText(""),
                parseChangeKind(node.path("changeKind").asText()),
                List.copyOf(changes),
                node.path("coverage").path("externalWebsiteUnchecked").asBoolean(false),
                node.path("coverage").path("attachmentAvailable").asBoolean(false)));
    }

    /**
     * Parses the metadata first. A null title is treated as empty, which only affects the legacy
     * identity branch.
     */
    static String correlationKey(String title, String metadataJson) {
        JsonNode metadata = readObject(metadataJson);
        return correlationKey(title == null ? "" : title, metadata);
    }

    /**
     * Picks the identity in this order: provider thread id, first References id, In-Reply-To, own
     * message id, and otherwise a legacy composite. Prefixing the account gives equal thread ids
     * in different accounts different keys. The result is 64 lowercase hex characters of SHA-256.
     */
    private static String correlationKey(String title, JsonNode metadata) {
        String account = firstText(metadata, "accountKey", "accountId", "mailbox")
                .orElse("unknown-account").strip().toLowerCase(Locale.ROOT);
        String providerThread = firstText(metadata, "threadId", "conversationId").orElse("");
        String references = firstText(metadata, "references").orElse("");
        String replyParent = firstText(metadata, "inReplyTo").orElse("");
        String messageId = firstText(metadata, "internetMessageId", "rfcMessageId", "messageId").orElse("");
        String sender = firstText(metadata, "senderAddress", "sender", "from").orElse("")
                .strip().toLowerCase(Locale.ROOT);
        String identity;
        // Root message "<A@x>" maps to rfc-root:a@x through its own id. A reply with References
        // "<A@x> <B@x>" maps to the same root, and so does a reply that has only In-Reply-To
        // "<A@x>".
        if (!providerThread.isBlank()) {
            identity = "provider-thread:" + providerThread.strip();
        } else if (!references.isBlank()) {
            identity = "rfc-root:" + firstReference(references);
        } else if (!replyParent.isBlank()) {
            identity = "rfc-root:" + normalizeMessageId(replyParent);
        } else if (!messageId.isBlank()) {
            identity = "rfc-root:" + normalizeMessageId(messageId);
        } else {
            // The received time and preview are included, so this identity usually matches only
            // the same message, not other messages of a thread.
            identity = "legacy-message:" + sender
                    + '\n' + normalizeSubject(title)
                    + '\n' + firstText(metadata, "receivedAt", "receivedDateTime", "date").orElse("")
                    + '\n' + firstText(metadata, "bodyPreview", "preview", "body").orElse("");
        }
        String basis = account + '\n' + identity;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(basis.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception failure) {
            throw new IllegalStateException("message correlation unavailable", failure);
        }
    }

    /**
     * Takes the first angle-bracketed id, or the whole string if there is none. For example
     * "<Root@Host> <b@h>" gives "root@host".
     */
    private static String firstReference(String value) {
        Matcher matcher = Pattern.compile("<[^>]+>").matcher(value == null ? "" : value);
        return normalizeMessageId(matcher.find() ? matcher.group() : value);
    }

    /**
     * Lowercases the id and removes at most one leading "<" and one trailing ">".
     */
    private static String normalizeMessageId(String value) {
        String clean = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        return clean.replaceFirst("^<", "").replaceFirst(">$", "");
    }

    /**
     * The loop repeats until nothing changes, so stacked prefixes like "Re: Fwd: Re:" all go;
     * full-width colons are accepted. After that, one leading update marker is removed and runs of
     * whitespace are collapsed.
     */
    private static String normalizeSubject(String title) {
        String value = title == null ? "" : title.strip().toLowerCase(Locale.ROOT);
        String previous;
        do {
            previous = value;
            value = value.replaceFirst("^(?:re|fw|fwd|aw|sv|回复|答复|转发|返信|転送)\\s*[:：]\\s*", "");
        } while (!value.equals(previous));
        return value.replaceFirst("^(?:updated?|revised?|correction|更新|修正|変更|訂正)\\s*[:：-]?\\s*", "")
                .replaceAll("\\s+", " ").strip();
    }

    /**
     * The split happens after ASCII or full-width sentence punctuation, which stays with the
     * earlier segment, or at line breaks. Candidates are deduplicated by instant, keeping the
     * first evidence. Example: "Due 2025-03-14. Submit by 3/14/2025" gives two candidates, both at
     * 23:59 in the default zone, so one distinct value and not ambiguous.
     */
    private static DueScan due(String text, ZoneId defaultZone, Instant observedAt) {
        ArrayList<Due> candidates = new ArrayList<>();
        for (String rawSegment : text.split(
                "(?<=[.!?。！？；;])(?:\\s+|(?=\\S))|\\R+")) {
            String segment = rawSegment.strip();
            if (segment.isBlank()
                    || QUOTED_OR_HEADER.matcher(segment).find()
                    || !DUE_CONTEXT.matcher(segment).find()) {
                continue;
            }
            collectDueCandidates(candidates, segment, defaultZone, observedAt);
        }
        LinkedHashMap<Instant, Due> distinctByTime = new LinkedHashMap<>();
        candidates.forEach(candidate -> distinctByTime.putIfAbsent(candidate.at(), candidate));
        List<Due> distinct = List.copyOf(distinctByTime.values());
        if (distinct.size() == 1) {
            return new DueScan(Optional.of(distinct.getFirst()), false);
        }
        return new DueScan(Optional.empty(), distinct.size() > 1);
    }

    /**
     * Each pattern runs over the whole segment on its own, so one date matched twice gives
     * duplicates that due() merges. The zone is chosen from zone words anywhere in the segment,
     * the same for every date in it.
     */
    private static void collectDueCandidates(
            List<Due> candidates, String evidence, ZoneId defaultZone, Instant observedAt) {
        Matcher iso = ISO_DATE.matcher(evidence);
        while (iso.find()) {
            buildDue(iso.group(1), iso.group(2), iso.group(3), hour24(iso.group(4), iso.group(6)), iso.group(5),
                    evidence, zoneFor(evidence, defaultZone), false)
                    .ifPresent(candidates::add);
        }
        Matcher us = US_DATE.matcher(evidence);
        while (us.find()) {
            buildDue(us.group(3), us.group(1), us.group(2), hour24(us.group(4), us.group(6)), us.group(5),
                    evidence, zoneFor(evidence, defaultZone), false).ifPresent(candidates::add);
        }
        Matcher japanese = JAPANESE_DATE.matcher(evidence);
        while (japanese.find()) {
            buildDue(japanese.group(1) == null
                            ? Integer.toString(observedAt.atZone(defaultZone).getYear())
                            : japanese.group(1),
                    japanese.group(2), japanese.group(3), japanese.group(4),
                    japanese.group(5), evidence, zoneFor(evidence, defaultZone), false)
                    .ifPresent(candidates::add);
        }
        Matcher english = ENGLISH_DATE.matcher(evidence);
        while (english.find()) {
            Month month = MONTHS.get(english.group(1).toLowerCase(Locale.ROOT));
            buildDue(english.group(3), Integer.toString(month.getValue()), english.group(2),
                    hour24(english.group(4), english.group(6)), english.group(5), evidence,
                    zoneFor(evidence, defaultZone), true).ifPresent(candidates::add);
        }
    }

    /**
     * Examples: "12" am gives "0", "5" pm gives "17" and "12" pm stays "12". With no meridiem the
     * hour is returned unchanged, and a null hour stays null so buildDue uses 23:59.
     */
    static String hour24(String hour, String meridiem) {
        if (hour == null || meridiem == null) {
            return hour;
        }
        int value = Integer.parseInt(hour);
        String marker = meridiem.toLowerCase(Locale.ROOT);
        if ("pm".equals(marker) && value < 12) {
            value += 12;
        } else if ("am".equals(marker) && value == 12) {
            value = 0;
        }
        return Integer.toString(value);
    }

    /**
     * Impossible dates or times, such as month 13, 30 February or hour 25, throw in java.time and
     * are dropped as empty instead of failing the scan. With an hour but no minute, the minute is
     * 0. Example: 2025-03-14 with no time in Asia/Tokyo gives 2025-03-14T14:59:00Z.
     */
    private static Optional<Due> buildDue(
            String year, String month, String day, String hour, String minute,
            String evidence, ZoneId zone, boolean englishDefaultEndOfDay) {
        try {
            LocalDate date = LocalDate.of(
                    Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalTime time = hour == null
                    ? LocalTime.of(23, 59)
                    : LocalTime.of(Integer.parseInt(hour),
                    minute == null ? 0 : Integer.parseInt(minute));
            return Optional.of(new Due(LocalDateTime.of(date, time).atZone(zone).toInstant(), evidence));
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    /**
     * The checks run in order (Japan, Eastern, Pacific, UTC/GMT) and the first match wins. Region
     * zones apply daylight saving for the date, so "EST" on a summer date still resolves with the
     * summer offset.
     */
    private static ZoneId zoneFor(String text, ZoneId fallback) {
        String upper = text.toUpperCase(Locale.ROOT);
        if (upper.matches("(?s).*\\b(?:JST|JAPAN STANDARD TIME)\\b.*")) {
            return ZoneId.of("Asia/Tokyo");
        }
        if (upper.matches("(?s).*\\b(?:EST|EDT|ET|EASTERN TIME)\\b.*")) {
            return ZoneId.of("America/New_York");
        }
        if (upper.matches("(?s).*\\b(?:PST|PDT|PT|PACIFIC TIME)\\b.*")) {
            return ZoneId.of("America/Los_Angeles");
        }
        if (upper.matches("(?s).*\\b(?:UTC|GMT)\\b.*")) {
            return ZoneOffset.UTC;
        }
        return fallback;
    }

    /**
     * Walks code points so surrogate pairs count once. Any kana makes the text Japanese even
     * alongside Han characters. Digits, punctuation and other scripts count toward nothing, so
     * text made only of them gives "Unknown".
     */
    private static String language(String text) {
        int japanese = 0;
        int han = 0;
        int latin = 0;
        int offset = 0;
        while (offset < text.length()) {
            int cp = text.codePointAt(offset);
            offset += Character.charCount(cp);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA) {
                japanese++;
            } else if (script == Character.UnicodeScript.HAN) {
                han++;
            } else if (script == Character.UnicodeScript.LATIN && Character.isLetter(cp)) {
                latin++;
            }
        }
        if (japanese > 0) {
            return "Japanese";
        }
        if (han > 0 && latin > 0) {
            return "Mixed Chinese/Latin";
        }
        if (han > 0) {
            return "Chinese";
        }
        if (latin > 0) {
            return "English/Latin";
        }
        return "Unknown";
    }

    /**
     * Null, blank, unparseable or non-object JSON such as an array all become an empty object, so
     * callers never get null and path() lookups find missing nodes.
     */
    private static JsonNode readObject(String value) {
        try {
            JsonNode parsed = new ObjectMapper().readTree(value == null || value.isBlank() ? "{}" : value);
            return parsed == null || !parsed.isObject() ? new ObjectMapper().createObjectNode() : parsed;
        } catch (Exception ignored) {
            return new ObjectMapper().createObjectNode();
        }
    }

    /**
     * Returns the first field whose stripped text is non-blank. Missing and JSON-null fields count
     * as blank, and a numeric value is used as its text.
     */
    private static Optional<String> firstText(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = node.path(field).asText("").strip();
            if (!value.isBlank()) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * valueOf throws for null, empty or unknown names, and each of these falls back to NEW.
     */
    private static ChangeKind parseChangeKind(String value) {
        try {
            return ChangeKind.valueOf(value);
        } catch (RuntimeException ignored) {
            return ChangeKind.NEW;
        }
    }

    /**
     * Stored by name() in enrich and parsed back by name, so renaming a constant changes how
     * earlier metadata reads.
     */
    enum ChangeKind { NEW, FOLLOW_UP, REQUIREMENT_CHANGED, DEADLINE_CHANGED }
    /**
     * A null dueAt becomes empty, so analyze can call isPresent without a null check.
     */
    record PreviousThread(String title, Optional<Instant> dueAt) {
        PreviousThread { dueAt = dueAt == null ? Optional.empty() : dueAt; }
    }
    record Due(Instant at, String evidence) {}
    /**
     * ambiguous is true only when value is empty and more than one distinct instant was found.
     */
    record DueScan(Optional<Due> value, boolean ambiguous) {}

    record Insight(String correlationKey, String sourceLanguage, String category, String priority,
                   Optional<Instant> dueAt, String dueEvidence, ChangeKind changeKind,
                   List<String> changes, boolean externalWebsiteUnchecked,
                   boolean attachmentAvailable) {
        /**
         * Nulls become empty values, and changes is copied into an unmodifiable list.
         */
        Insight {
            dueAt = dueAt == null ? Optional.empty() : dueAt;
            changes = changes == null ? List.of() : List.copyOf(changes);
        }
    }

    /**
     * Unlike Insight, nothing is normalized here; stored passes non-null values for every field.
     */
    record StoredInsight(String correlationKey, String sourceLanguage, String category, String priority,
                         Optional<Instant> dueAt, String dueEvidence, ChangeKind changeKind,
                         List<String> changes, boolean externalWebsiteUnchecked,
                         boolean attachmentAvailable) {}
}

package cn.norlator.student;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Course;
import cn.norlator.store.StudentWorkspaceRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

public final class StudentRuntime implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    public record MailTrustAssessment(String status, String entityKind, String displayName,
                                      String address, String senderDomain, String replyToAddress,
                                      List<String> linkDomains, List<String> reasons) {
        public MailTrustAssessment {
            linkDomains = List.copyOf(linkDomains);
            reasons = List.copyOf(reasons);
        }

        public boolean allowsStudentBrain() {
            return "VERIFIED".equals(status);
        }
    }

    public record RelationshipEvidence(String source, String label, Instant occurredAt, String detail) {}

    public record MailContactContext(String displayName, String entityKind, String relationship,
                                     String howMet, String sharedHistory, String mutualCommitments,
                                     String recentInteraction, String currentNextStep,
                                     String nextContactNote,
                                     MailTrustAssessment trust,
                                     List<RelationshipEvidence> evidence,
                                     boolean historyIncomplete, String completenessNotice) {
        public MailContactContext {
            evidence = List.copyOf(evidence);
        }
    }

    private volatile AcademicProfile academicProfile;

    private final Clock clock;
    private final PlainMailStore plainMailStore;

    /**
     * Picks the next-step text for a contact card. The mail lane of the latest item is checked
     * first, so an OTHER-lane mail always gets the "nothing to handle" text, even when it mentions
     * visas. Callers must pass a non-null latest item and a trust with a non-null address.
     */
    private static String suggestedContactNextStep(MailTrustAssessment trust, String evidenceText,
                                                   StudentWorkspaceRepository.ReviewItem latest) {
        String lower = evidenceText == null ? "" : evidenceText.toLowerCase(Locale.ROOT);
        ReviewInboxPolicy.MailLane lane = ReviewInboxPolicy.lane(latest.title(), latest.detailsJson());
        if (lane == ReviewInboxPolicy.MailLane.OTHER) {
            return "当前没有明确需要处理的事项";
        }
        // Either the sender address or the lowercased evidence keywords can route the text to the
        // visa / I-20 checklist. Keywords must stay lowercase, because the text is compared after
        // Locale.ROOT lowercasing.
        if (trust.address().endsWith("@iso.rochester.edu")
                || containsAny(lower, "visa", "i-20", "sevis", "immigration")) {
            return "核对最新来信中的签证、I-20、到校报到要求和截止时间";
        }
        return "查看最新来信并确认是否需要回复或完成事项";
    }

    private static String suggestedContactBrief(MailTrustAssessment trust, String evidenceText) {
        String lower = evidenceText == null ? "" : evidenceText.toLowerCase(Locale.ROOT);
        if (trust.address().endsWith("@iso.rochester.edu")
                || containsAny(lower, "visa", "i-20", "sevis", "immigration")) {
            return "联系前准备 URID、I-20 / SEVIS 状态和计划到校日期";
        }
        return "联系前先看最近进展和当前待办";
    }

    private static String conciseContactSubject(String title) {
        // Strips a single leading "Re:", "Fw:" or "Fwd:", case-insensitively and with optional
        // spaces. A chain such as "Re: Fwd: x" keeps its inner prefix. Titles longer than 80 chars
        // are cut to 80, stripped, and given an ellipsis.
        String value = title == null ? "" : title.replaceFirst("(?i)^(?:re|fw|fwd)\\s*:\\s*", "").strip();
        return value.length() <= 80 ? value : value.substring(0, 80).strip() + "…";
    }

    private static boolean containsCourse(String evidence, Course course) {
        String normalized = evidence == null ? "" : evidence.toLowerCase(Locale.ROOT);
        String code = course.courseCode() == null ? "" : course.courseCode().strip().toLowerCase(Locale.ROOT);
        String title = course.title() == null ? "" : course.title().strip().toLowerCase(Locale.ROOT);
        // An empty code or title never matches. Without this check, contains("") would be true for
        // every evidence string.
        return !code.isBlank() && normalized.contains(code)
                || !title.isBlank() && normalized.contains(title);
    }

    private static boolean reliableNameMatch(String eventTitle, String displayName) {
        if (eventTitle == null || displayName == null || displayName.isBlank()
                || displayName.contains("@")) return false;
        String name = displayName.strip().toLowerCase(Locale.ROOT);
        // Names shorter than 5 chars are refused, so short names like "Li" do not match unrelated
        // event titles. Display names that are raw addresses are refused as well.
        return name.length() >= 5 && eventTitle.toLowerCase(Locale.ROOT).contains(name);
    }

    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.contains(candidate)) return true;
        }
        return false;
    }

    /**
     * Returns the mail metadata with the trust assessment written under "norlaTorTrust",
     * replacing any earlier block. Any failure falls back to the input JSON, or "{}" when it is
     * blank, so callers always get a JSON string.
     */
    private static String withMailTrust(String detailsJson, MailTrustPolicy.Assessment trust) {
        try {
            // The object is deep-copied so the node returned by mailMetadata is never changed in
            // place.
            ObjectNode root = (ObjectNode) mailMetadata(detailsJson).deepCopy();
            ObjectNode node = root.putObject("norlaTorTrust");
            node.put("status", trust.status().name());
            node.put("entityKind", trust.entityKind().name());
            node.put("senderAddress", trust.senderAddress());
            node.put("senderDomain", trust.senderDomain());
            node.put("replyToAddress", trust.replyToAddress());
            ArrayNode linkDomains = node.putArray("linkDomains");
            trust.linkDomains().forEach(linkDomains::add);
            ArrayNode reasons = node.putArray("reasons");
            trust.reasons().forEach(reasons::add);
            node.put("studentBrainAllowed", trust.allowsStudentBrain());
            return JSON.writeValueAsString(root);
        } catch (Exception failure) {
            return detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson;
        }
    }

    private static JsonNode mailMetadata(String detailsJson) {
        try {
            // Blank input, a JSON array or scalar, and unparsable text all give an empty object.
            // Callers can therefore read fields without null or type checks.
            JsonNode value = JSON.readTree(detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson);
            return value != null && value.isObject() ? value : JSON.createObjectNode();
        } catch (Exception ignored) {
            return JSON.createObjectNode();
        }
    }

    private static boolean isOutbound(JsonNode metadata) {
        // The first text found among direction, folder and mailDirection decides the result. Any
        // value containing "sent", such as "Sent Items", counts as outbound.
        String direction = firstText(metadata, "direction", "folder", "mailDirection").orElse("");
        return direction.equalsIgnoreCase("OUTBOUND")
                || direction.equalsIgnoreCase("SENT")
                || direction.toLowerCase(Locale.ROOT).contains("sent");
    }

    private static String mailText(StudentWorkspaceRepository.ReviewItem item) {
        JsonNode metadata = mailMetadata(item.detailsJson());
        return firstText(metadata, "bodyPreview", "preview", "body").orElse(item.title());
    }

    private static String evidenceSnippet(String text, Pattern marker) {
        if (text == null || text.isBlank()) return "";
        // Sentences end at Latin or full-width CJK end punctuation, or at line breaks.
        for (String sentence : text.split("(?<=[.!?。！？])\\s*|\\R+")) {
            if (marker.matcher(sentence).find()) return conciseMailEvidence(sentence, "");
        }
        return "";
    }

    private static String conciseMailEvidence(String text, String fallback) {
        String value = text == null || text.isBlank() ? fallback == null ? "" : fallback : text;
        value = value.replaceAll("\\s+", " ").strip();
        // Whitespace runs collapse to single spaces before the 220-char cap. The cap therefore
        // counts visible characters; for example, 300 chars become 220 plus "…".
        return value.length() <= 220 ? value : value.substring(0, 220).strip() + "…";
    }

    private static String contactMemoryKey(String account, String address) {
        // The key is the account and the address, each trimmed and lowercased and joined by a
        // newline. The same sender in two accounts therefore gets separate memories.
        return (account == null ? "" : account.strip().toLowerCase(Locale.ROOT))
                + "\n" +
                (address == null ? "" : address.strip().toLowerCase(Locale.ROOT));
    }

    private void saveContactMemory(String memoryKey, MailContactContext context) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode value = mapper.createObjectNode();
            // The version must match the check in decodeContactMemory. If the two differ, every
            // saved card reads back as absent.
            value.put("version", 2);
            value.put("displayName", context.displayName());
            value.put("entityKind", context.entityKind());
            value.put("relationship", context.relationship());
            value.put("howMet", context.howMet());
            value.put("sharedHistory", context.sharedHistory());
            value.put("mutualCommitments", context.mutualCommitments());
            value.put("recentInteraction", context.recentInteraction());
            value.put("currentNextStep", context.currentNextStep());
            value.put("nextContactNote", context.nextContactNote());
            value.put("historyIncomplete", context.historyIncomplete());
            value.put("completenessNotice", context.completenessNotice());
            value.put("updatedAt", Instant.now(clock).toString());
            ArrayNode evidence = value.putArray("evidence");
            // Evidence is capped at 40 rows, the same bound the incremental update applies.
            context.evidence().stream().limit(40).forEach(item -> {
                ObjectNode row = evidence.addObject();
                row.put("source", item.source());
                row.put("label", item.label());
                if (item.occurredAt() != null) row.put("occurredAt", item.occurredAt().toString());
                row.put("detail", item.detail());
            });
            plainMailStore.saveContactMemory(memoryKey, value);
        } catch (Exception failure) {
            // A failed save is only recorded. The card stays stale but mail handling goes on.
            StartupDiagnostics.record(failure);
        }
    }

    private Optional<MailContactContext> decodeContactMemory(JsonNode value, MailTrustAssessment trust) {
        try {
            // Only the current memory format is accepted; anything else is treated as absent.
            if (value.path("version").asInt(0) != 2) return Optional.empty();
            ArrayList<RelationshipEvidence> evidence = new ArrayList<>();
            // A malformed occurredAt makes Instant.parse throw, and the whole card is then treated
            // as absent rather than partly loaded.
            value.path("evidence").forEach(row -> evidence.add(new RelationshipEvidence(
                    row.path("source").asText("依据"), row.path("label").asText(""),
                    row.hasNonNull("occurredAt") ? Instant.parse(row.path("occurredAt").asText()) : null,
                    row.path("detail").asText(""))));
            return Optional.of(new MailContactContext(
                    value.path("displayName").asText(trust.displayName()),
                    value.path("entityKind").asText(trust.entityKind()),
                    value.path("relationship").asText("具体关系不确定"),
                    value.path("howMet").asText("不确定"),
                    value.path("sharedHistory").asText("不确定"),
                    value.path("mutualCommitments").asText("未发现明确承诺"),
                    value.path("recentInteraction").asText("尚无记录"),
                    value.path("currentNextStep").asText("未发现待办"),
                    value.path("nextContactNote").asText("联系前查看依据"),
                    trust, evidence, value.path("historyIncomplete").asBoolean(true),
                    value.path("completenessNotice").asText("人物卡来自本机增量缓存")));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private void updateContactMemoryIncrementally(
            StudentWorkspaceRepository.ReviewItem review, MailTrustPolicy.Assessment assessment) {
        // Only mail whose assessment allows student brain updates a card. A blank sender address
        // is skipped, because it cannot form a stable key.
        if (review == null || assessment == null || !assessment.allowsStudentBrain()) return;
        JsonNode metadata = mailMetadata(review.detailsJson());
        String account = firstText(metadata, "accountKey", "accountId", "mailbox").orElse("");
        String address = assessment.senderAddress();
        if (address.isBlank()) return;
        MailTrustAssessment trust = publicTrust(assessment);
        String memoryKey = contactMemoryKey(account, address);
        Optional<MailContactContext> existing = plainMailStore.contactMemory(memoryKey)
                .flatMap(value -> decodeContactMemory(value, trust));
        // Incremental updates never create a card. They only extend a card that an earlier full
        // build has stored.
        if (existing.isEmpty()) return;
        MailContactContext before = existing.get();
        ArrayList<RelationshipEvidence> evidence = new ArrayList<>();
        // The newest mail goes first, so limit(40) drops the oldest evidence. distinct() relies on
        // record equality, so the same mail is not added twice.
        evidence.add(new RelationshipEvidence("邮件", review.title(), review.createdAt(), "最新已验证来信"));
        evidence.addAll(before.evidence());
        List<RelationshipEvidence> bounded = evidence.stream()
                .distinct().limit(40).toList();
        String recent = "对方联系了我 · "
                + review.createdAt().atZone(academicProfile.academicZone()).toLocalDate();
        boolean actionable = ReviewInboxPolicy.lane(review.title(), review.detailsJson())
                != ReviewInboxPolicy.MailLane.OTHER;
        MailContactContext updated = new MailContactContext(
                before.displayName(), before.entityKind(), before.relationship(), before.howMet(),
                before.sharedHistory(), before.mutualCommitments(), recent,
                actionable ? "查看最新来信并确认下一步" : before.currentNextStep(),
                actionable ? "对方刚发来已验证的新消息，先确认当前待办" : before.nextContactNote(),
                trust, bounded, before.historyIncomplete(),
                before.completenessNotice() + "；已根据最新已验证邮件在本机增量更新");
        saveContactMemory(memoryKey, updated);
    }

    private void updateContactMemoryFromAnalysis(StudentWorkspaceRepository.ReviewItem review,
                                                 MailTrustAssessment trust, String summary,
                                                 List<String> actions, String commitment,
                                                 String latestResponse) {
        if (review == null || trust == null || !trust.allowsStudentBrain() || trust.address().isBlank()) return;
        JsonNode metadata = mailMetadata(review.detailsJson());
        String account = firstText(metadata, "accountKey", "accountId", "mailbox").orElse("");
        String memoryKey = contactMemoryKey(account, trust.address());
        Optional<MailContactContext> existing = plainMailStore.contactMemory(memoryKey)
                .flatMap(value -> decodeContactMemory(value, trust));
        if (existing.isEmpty()) return;
        MailContactContext before = existing.get();
        String commitments = commitment != null && !commitment.isBlank()
                ? commitment.strip() : before.mutualCommitments();
        // Only the first suggested action becomes the next step. An empty or null list keeps the
        // previous step.
        String nextStep = actions != null && !actions.isEmpty()
                ? actions.getFirst() : before.currentNextStep();
        String remember = latestResponse != null && !latestResponse.isBlank()
                ? latestResponse.strip() : before.nextContactNote();
        saveContactMemory(memoryKey, new MailContactContext(
                before.displayName(), before.entityKind(), before.relationship(), before.howMet(),
                summary == null || summary.isBlank() ? before.sharedHistory() : summary.strip(),
                commitments, before.recentInteraction(), nextStep, remember,
                trust, before.evidence(), before.historyIncomplete(),
                before.completenessNotice() + "；已根据最新邮件分析在本机增量更新"));
    }

    private String mailAnalysisFingerprint(StudentWorkspaceRepository.ReviewItem review) {
        String body = plainMailStore.message(review.id())
                .map(PlainMailStore.StoredMessage::body).orElse("");
        // The hash covers title, metadata and stored body. A change to any of them yields a new
        // fingerprint, so a cached analysis is never reused for changed mail.
        String source = review.title() + "\n" + review.detailsJson() + "\n" + body;
        try {
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            // SHA-256 is required on every Java platform. Any failure here is raised rather than
            // falling back to a weaker key.
            throw new IllegalStateException("邮件分析缓存标识生成失败", failure);
        }
    }

    private static String normalizeMailDisposition(String value) {
        String normalized = value == null ? "" : value.strip().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "NEEDS_ACTION", "WAITING_FOR_OTHER", "INFORMATION_ONLY", "UNCERTAIN" -> normalized;
            // Unknown, blank or null values collapse to UNCERTAIN, so only the four listed values
            // are ever stored.
            default -> "UNCERTAIN";
        };
    }

    public record MailReplyDraft(
            String targetLanguage, String instruction, String body,
            String verificationChinese, Instant updatedAt) {}

    public Optional<MailReplyDraft> savedMailReplyDraft(StudentWorkspaceRepository.ReviewItem review) {
        if (review == null) return Optional.empty();
        return plainMailStore.draft(review.id()).map(value -> new MailReplyDraft(
                value.targetLanguage(), value.instruction(), value.body(),
                value.verificationChinese(), value.updatedAt()));
    }

    public void saveMailReplyDraft(StudentWorkspaceRepository.ReviewItem review,
                                   String targetLanguage, String instruction, String body)
            throws Exception {
        // Saves with an empty verification text.
        saveMailReplyDraft(review, targetLanguage, instruction, body, "");
    }

    public void saveMailReplyDraft(StudentWorkspaceRepository.ReviewItem review,
                                   String targetLanguage, String instruction,
                                   String body, String verificationChinese) throws Exception {
        // Drafts are only kept for MAIL_CANDIDATE items. Other kinds fail before any storage call.
        if (review == null || !"MAIL_CANDIDATE".equals(review.kind())) {
            throw new IllegalArgumentException("只能为邮件保存回复草稿");
        }
        // The language is normalized before saving, so the stored draft holds the translated form
        // and not the raw caller input.
        String target = DashscopeCloudClient.translationLanguage(targetLanguage);
        plainMailStore.saveDraft(review.id(), target, instruction, body, verificationChinese);
    }
}

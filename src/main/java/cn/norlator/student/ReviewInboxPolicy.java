/*
 * Decides whether mail candidates are stored, queued or shown, and sorts mail into three lanes.
 * Text checks run on the title joined with a body preview taken from the item's metadata JSON.
 * lane also reads a trust status and a semantic disposition from that JSON and lets them override
 * the keyword patterns in a fixed precedence. Each helper parses the JSON again on its own, and
 * malformed JSON counts as empty metadata. shouldShow reuses the mail age rule and hides
 * Blackboard announcements.
 */
package cn.norlator.student;

import cn.norlator.store.StudentWorkspaceRepository;

import java.time.Instant;
import java.util.regex.Pattern;

/** Filtering and lane policy for review candidates. */
final class ReviewInboxPolicy {
    static final int VISIBLE_LIMIT = 3;
    /**
     * A mail observed exactly 180 days before now is still kept, because the check uses !isBefore.
     */
    private static final java.time.Duration MAIL_MAX_AGE = java.time.Duration.ofDays(180);
    /**
     * Besides fixed phrases, an assignment, homework, quiz or exam word followed within 30
     * characters on the same sentence by "due" counts, for example "Homework 3 is due Friday".
     */
    private static final Pattern ACTIONABLE_SUBJECT = Pattern.compile(
            "(?:\\b(?:action required|response required|deadline|past due|submit by|payment due|"
                    + "assignment due|homework due|exam rescheduled|visa action required)\\b|"
                    + "\\b(?:assignment|homework|quiz|exam)[^.!?。！？\\r\\n]{0,30}\\b(?:is\\s+)?due\\b|"
                    + "需要处理|必须回复|请在.{0,24}(?:前|之前)(?:提交|回复|完成)|截止(?:时间|日期)|逾期)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern REPLY_REQUEST = Pattern.compile(
            "(?:\\b(?:please reply|please respond|please confirm|let me know|could you|can you|would you|"
                    + "your response|your availability|reply requested)\\b|请回复|请答复|请确认|请告知|能否|是否方便)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern NO_REPLY = Pattern.compile(
            "(?:\\b(?:no[- ]?reply|do not reply|unsubscribe|newsletter|digest|promotion)\\b|无需回复|请勿回复|退订)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern CONFIRMATION_OR_INFORMATION = Pattern.compile(
            "(?:\\b(?:registration confirmed|registration confirmation|booking confirmed|receipt|newsletter|weekly digest|"
                    + "event reminder|workshop reminder|for your information|fyi)\\b|报名成功|报名确认|预约成功|仅供参考|活动提醒|讲座提醒|每周简报)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * A match here sends mail to MUST_ACT even when the semantic disposition says otherwise; only
     * a suspicious or pending trust status ranks above it.
     */
    private static final Pattern CRITICAL_IMPACT = Pattern.compile(
            "(?:\\b(?:graduation|degree requirement|visa|i-20|sevis|immigration|academic dismissal|academic probation|"
                    + "registration hold|enrollment hold|account hold|tuition past due|enrollment cancellation|withdrawal deadline)\\b|"
                    + "毕业(?:要求|审核|资格)|学位要求|签证|移民身份|学籍(?:取消|冻结)|注册冻结|退学|劝退|留校察看|欠费停课)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern OPTIONAL_ACADEMIC = Pattern.compile(
            "(?:\\b(?:course|class|syllabus|assignment|homework|quiz|exam|professor|advisor|advising|career center|"
                    + "career management|internship|workshop|seminar|campus event|welcome event)\\b|"
                    + "课程|教学大纲|作业|测验|考试|教授|导师|学业指导|职业发展|实习|讲座|校园活动)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private ReviewInboxPolicy() {
    }

    enum MailLane {
        MUST_ACT,
        REVIEW,
        OTHER
    }

    /**
     * Passing empty metadata means only the title is searched.
     */
    static boolean shouldQueueMail(String title, Instant observedAt, Instant now) {
        return shouldQueueMail(title, "", observedAt, now);
    }

    static boolean shouldQueueMail(String title, String safeMetadataJson, Instant observedAt, Instant now) {
        if (!shouldStoreMail(title, observedAt, now)) return false;
        String searchable = searchableMailText(title, safeMetadataJson);
        return ACTIONABLE_SUBJECT.matcher(searchable.toLowerCase(java.util.Locale.ROOT)).find();
    }

    /**
     * Null or blank titles and missing timestamps are rejected outright rather than raising an
     * error.
     */
    static boolean shouldStoreMail(String title, Instant observedAt, Instant now) {
        return title != null && !title.isBlank() && observedAt != null && now != null
                && !observedAt.isBefore(now.minus(MAIL_MAX_AGE));
    }

    /**
     * A no-reply marker vetoes any reply request, so "Newsletter: please reply" is not flagged.
     */
    static boolean likelyNeedsReply(String title, String safeMetadataJson) {
        String searchable = searchableMailText(title, safeMetadataJson);
        return !NO_REPLY.matcher(searchable).find() && REPLY_REQUEST.matcher(searchable).find();
    }

    /**
     * Precedence: trust flags force REVIEW; then critical impact gives MUST_ACT; then the semantic
     * disposition; then no-reply or confirmation text gives OTHER before reply and deadline
     * checks. For example "Registration confirmed, please confirm" lands in OTHER because the
     * confirmation pattern is checked first.
     */
    static MailLane lane(String title, String safeMetadataJson) {
        String searchable = searchableMailText(title, safeMetadataJson);
        String lower = searchable.toLowerCase(java.util.Locale.ROOT);
        String trust = trustStatus(safeMetadataJson);
        if ("SUSPICIOUS".equals(trust) || "PENDING_CONFIRMATION".equals(trust)) return MailLane.REVIEW;
        String semantic = semanticDisposition(safeMetadataJson);
        if (CRITICAL_IMPACT.matcher(lower).find()) return MailLane.MUST_ACT;
        if ("NEEDS_ACTION".equals(semantic)) return MailLane.REVIEW;
        if ("WAITING_FOR_OTHER".equals(semantic) || "INFORMATION_ONLY".equals(semantic)) return MailLane.OTHER;
        if (NO_REPLY.matcher(lower).find() || CONFIRMATION_OR_INFORMATION.matcher(lower).find()) {
            return MailLane.OTHER;
        }
        if (likelyNeedsReply(title, safeMetadataJson) || ACTIONABLE_SUBJECT.matcher(lower).find()) {
            return MailLane.REVIEW;
        }
        // Mail with an uncertain disposition or any academic keyword still gets REVIEW; only what
        // matches none of the rules falls to OTHER.
        if ("UNCERTAIN".equals(semantic)
                || OPTIONAL_ACADEMIC.matcher(lower).find()) return MailLane.REVIEW;
        return MailLane.OTHER;
    }

    /**
     * Reads norlaTor.semanticDisposition, upper-cased so "needs_action" compares equal; a missing
     * field or unparsable JSON gives an empty string that matches no disposition.
     */
    private static String semanticDisposition(String metadataJson) {
        try {
            var root = new com.fasterxml.jackson.databind.ObjectMapper().readTree(
                    metadataJson == null || metadataJson.isBlank() ? "{}" : metadataJson);
            return root.path("norlaTor").path("semanticDisposition").asText("").strip()
                    .toUpperCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String trustStatus(String metadataJson) {
        try {
            var root = new com.fasterxml.jackson.databind.ObjectMapper().readTree(
                    metadataJson == null || metadataJson.isBlank() ? "{}" : metadataJson);
            return root.path("norlaTorTrust").path("status").asText("").strip()
                    .toUpperCase(java.util.Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The preview prefers bodyPreview and falls back to preview when bodyPreview is absent. On a
     * parse failure the error is recorded and the title alone, followed by a newline, is still
     * returned.
     */
    private static String searchableMailText(String title, String metadataJson) {
        String preview = "";
        try {
            var root = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readTree(metadataJson == null || metadataJson.isBlank() ? "{}" : metadataJson);
            preview = root.path("bodyPreview").asText(root.path("preview").asText(""));
        } catch (Exception failure) {
            StartupDiagnostics.record(failure);
        }
        return (title == null ? "" : title) + "\n" + preview;
    }

    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.contains(candidate)) return true;
        }
        return false;
    }

    /**
     * Items of every other kind, including a null kind, are always shown; mail is shown only while
     * its creation time is within the storage window.
     */
    static boolean shouldShow(StudentWorkspaceRepository.ReviewItem item, Instant now) {
        if ("BLACKBOARD_ANNOUNCEMENT".equals(item.kind())) return false;
        return !"MAIL_CANDIDATE".equals(item.kind()) || shouldStoreMail(item.title(), item.createdAt(), now);
    }
}

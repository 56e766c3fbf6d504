/*
 * Builds the Chinese text shown for a review item: a headline, the original English title when the
 * headline was generated, and a label for the item's source kind. present cleans the title and
 * keeps it as the headline if it already contains a Han character. Otherwise it hands the title to
 * summarizeEnglishTitle, which tests fixed keyword rules in order and may append a Chinese
 * rendering of an English date found in the title. category, priority and actions apply similar
 * lower-cased substring checks to free text to pick a Chinese category, an attention level and
 * suggested next steps; no state is shared between calls.
 */
package cn.norlator.student;

import cn.norlator.store.StudentWorkspaceRepository;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Chinese display summaries for raw review candidates. Headlines are derived
 * deterministically from titles and source kinds.
 */
final class ReviewCandidateChineseSummary {

    /**
     * A single Han character anywhere in the cleaned title is enough to treat the title as already
     * Chinese.
     */
    private static final Pattern CJK = Pattern.compile("[\\p{IsHan}]");
    /**
     * Only years 2000 to 2099 match; matching ignores case, but a lower-case month name then fails
     * the case-sensitive parse in chineseDate, which yields no date.
     */
    private static final Pattern ENGLISH_DATE = Pattern.compile(
            "\\b(January|February|March|April|May|June|July|August|September|October|November|December)"
                    + "\\s+(\\d{1,2}),\\s+(20\\d{2})\\b",
            Pattern.CASE_INSENSITIVE);
    private static final java.time.format.DateTimeFormatter ENGLISH_DATE_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("MMMM d, uuuu", java.util.Locale.ENGLISH);
    /**
     * For example "March 3, 2025" is parsed with the English format and rendered as "2025 年 3 月 3
     * 日".
     */
    private static final java.time.format.DateTimeFormatter CHINESE_DATE_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("uuuu 年 M 月 d 日");

    private ReviewCandidateChineseSummary() {
    }

    /**
     * A null or blank title becomes the placeholder, which contains Han characters, so it comes
     * back as the headline with no original title.
     */
    static Presentation present(StudentWorkspaceRepository.ReviewItem item) {
        if (item == null) throw new IllegalArgumentException("review item is required");
        String original = item.title() == null || item.title().isBlank() ? "未命名事项" : item.title().strip();
        String cleaned = cleanTitle(original);
        if (CJK.matcher(cleaned).find()) {
            return new Presentation(cleaned, Optional.empty(), sourceLabel(item.kind()));
        }
        // The original title keeps the stripped text before cleaning, so prefixes and suffixes
        // removed by cleanTitle are still visible to the reader.
        return new Presentation(summarizeEnglishTitle(cleaned), Optional.of(original), sourceLabel(item.kind()));
    }

    /**
     * Rules are tested top to bottom and the first match wins, so order decides overlaps: "Visa
     * form for project" hits the visa rule, never the project rule. The first rule omits the date
     * suffix; every other keyword rule appends it.
     */
    static String summarizeEnglishTitle(String title) {
        String cleaned = cleanTitle(title);
        // Drops a trailing counter such as "Reminder (2)" → "Reminder" before keyword and date
        // checks.
        String normalized = cleaned.replaceFirst("\\s*\\(\\d+\\)$", "").strip();
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        // Wrapped in full-width parentheses, or empty when the title holds no parsable date.
        String date = chineseDate(normalized).map(value -> "（" + value + "）").orElse("");
        if (lower.contains("arrival") && lower.contains("immigration") && lower.contains("check-in")) {
            String institution = lower.contains("university of rochester") ? "罗切斯特大学" : "学校";
            return "到校提醒：完成" + institution + "到校报到与移民签到";
        }
        if (lower.contains("leadership conversation") && lower.contains("president mangelsdorf")) {
            String course = lower.contains("community engagement") ? "及社区参与课程" : "";
            return "校园活动：与 Mangelsdorf 校长的领导力对话" + course + date;
        }
        // Titles mentioning immigration that lack "arrival" or "check-in" end up here instead of
        // in the first rule.
        if (containsAny(lower, "visa", "immigration", "i-20", "sevis")) {
            return "国际学生手续提醒：涉及签证、移民或 I-20 / SEVIS 信息" + date;
        }
        if (lower.contains("dhs") && containsAny(lower, "international student", "period of stay",
                "duration of status")) {
            return "国际学生政策：DHS 停留期限相关通知" + date;
        }
        if (lower.contains("generative ai in practice") && containsAny(lower, "registration", "confirmation")) {
            return "Generative AI in Practice 活动报名确认" + date;
        }
        if (lower.contains("learn.rochester.edu") || lower.contains("blackboard")) {
            return "Rochester 课程平台通知" + date;
        }
        if (containsAny(lower, "registration", "register", "enrollment", "enrolment")) {
            return "报名或注册确认" + date;
        }
        if (containsAny(lower, "security alert", "suspicious", "phishing", "password", "sign-in")) {
            return "账号与安全提醒" + date;
        }
        if (containsAny(lower, "invited you", "invitation", "collaborate", "shared with you")) {
            return "邀请或协作通知" + date;
        }
        if (containsAny(lower, "arrival", "check-in", "orientation", "welcome week")) {
            return "到校或新生安排提醒" + date;
        }
        if (containsAny(lower, "assignment", "homework", "project", "case study")) {
            return "课程任务通知：可能包含作业、项目或提交要求" + date;
        }
        if (containsAny(lower, "exam", "quiz", "midterm", "final exam")) {
            return "考试或测验通知" + date;
        }
        if (containsAny(lower, "due", "deadline", "submission")) {
            return "截止日期或提交提醒" + date;
        }
        if (containsAny(lower, "grade", "grading", "feedback", "score")) {
            return "成绩或反馈通知" + date;
        }
        if (containsAny(lower, "tuition", "bill", "billing", "payment", "financial aid")) {
            return "学费、账单或助学金通知" + date;
        }
        if (containsAny(lower, "housing", "residence", "dorm", "move-in")) {
            return "住宿或入住安排通知" + date;
        }
        if (containsAny(lower, "event", "conversation", "workshop", "seminar", "conference")) {
            return "校园活动或讲座通知" + date;
        }
        if (containsAny(lower, "course", "class", "lecture", "syllabus")) {
            return "课程相关通知" + date;
        }
        // The fallback shows the cleaned title, counter included, cut to 72 UTF-16 units plus an
        // ellipsis; a 100-character title keeps its first 72.
        return "一般邮件：" + (cleaned.length() <= 72 ? cleaned : cleaned.substring(0, 72) + "…");
    }

    /**
     * First matching group wins, so "exam visa" is filed under visa and admin; null text becomes
     * empty and falls through to the general label.
     */
    static String category(String text) {
        String lower = text == null ? "" : text.toLowerCase(java.util.Locale.ROOT);
        if (containsAny(lower, "visa", "immigration", "i-20", "sevis", "check-in", "dhs", "international student")) return "签证 / 学校行政";
        if (containsAny(lower, "assignment", "homework", "project", "exam", "quiz")) return "课程任务";
        if (containsAny(lower, "tuition", "bill", "payment", "financial aid")) return "财务事项";
        if (containsAny(lower, "event", "workshop", "seminar", "conversation")) return "校园活动";
        if (containsAny(lower, "registration", "enrollment", "orientation", "welcome", "learn.rochester.edu")) return "学校通知 / 注册";
        if (containsAny(lower, "security", "phishing", "password", "sign-in")) return "账号 / 安全";
        if (containsAny(lower, "career", "internship", "job", "recruit")) return "求职 / 职业";
        return "一般邮件";
    }

    /**
     * Matching is by substring, so "due" also fires inside longer words such as "overdue".
     */
    static String priority(String text) {
        String lower = text == null ? "" : text.toLowerCase(java.util.Locale.ROOT);
        return containsAny(lower, "urgent", "required", "deadline", "due", "action required", "reminder", "please reply", "please respond", "please confirm", "follow up")
                ? "需要关注" : "普通";
    }

    /**
     * Exactly one branch adds its specific steps, then the link-checking reminder is always
     * appended, so the returned unmodifiable list holds two or three entries.
     */
    static List<String> actions(String text) {
        String lower = text == null ? "" : text.toLowerCase(java.util.Locale.ROOT);
        java.util.ArrayList<String> result = new java.util.ArrayList<>();
        if (containsAny(lower, "immigration check-in", "report your arrival")) {
            result.add("确认已抵达美国且入境身份符合邮件要求后，再开始移民签到。");
            result.add("通过邮件中的学校官方入口核对并提交所需资料。");
        } else if (containsAny(lower, "assignment", "homework", "project", "submission")) {
            result.add("打开完整原文，核对任务要求、附件和提交入口。");
            result.add("确认明确截止时间后再建立事项，避免依据标题猜测。");
        } else if (containsAny(lower, "event", "workshop", "seminar", "conversation")) {
            result.add("核对活动时间、地点以及是否需要报名。");
        } else {
            result.add("查看完整英文原文，确认邮件是否要求你采取行动。");
        }
        result.add("如需访问链接，请核对域名确属学校或可信服务。");
        return List.copyOf(result);
    }

    /**
     * Only the first date-like match in the title is converted.
     */
    private static Optional<String> chineseDate(String title) {
        var matcher = ENGLISH_DATE.matcher(title);
        if (!matcher.find()) return Optional.empty();
        try {
            var parsed = LocalDate.parse(matcher.group(), ENGLISH_DATE_FORMAT);
            return Optional.of(CHINESE_DATE_FORMAT.format(parsed));
        } catch (java.time.format.DateTimeParseException ignored) {
            return Optional.empty();
        }
    }

    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) if (value.contains(candidate)) return true;
        return false;
    }

    /**
     * Steps run in order: ".msg"/".eml" extension, then a leading "[EXT]" tag, then a trailing
     * "_digits" suffix. For example "[EXT] Notice_3.eml" → "[EXT] Notice_3" → "Notice_3" →
     * "Notice"; removing the extension first is what exposes the "_3".
     */
    private static String cleanTitle(String title) {
        String value = title == null || title.isBlank() ? "未命名事项" : title.strip();
        value = value.replaceFirst("(?i)\\.(?:msg|eml)$", "").strip();
        value = value.replaceFirst("(?i)^\\[EXT]\\s*", "").strip();
        return value.replaceFirst("_\\d+$", "").strip();
    }

    /**
     * Null or unknown kinds get the generic pending-review label.
     */
    private static String sourceLabel(String kind) {
        return switch (kind == null ? "" : kind) {
            case "MAIL_CANDIDATE" -> "邮件候选";
            case "SLACK_CANDIDATE" -> "Slack 消息候选";
            case "COURSE_MATERIAL" -> "课程资料";
            case "BLACKBOARD_GRADE_PAGE" -> "Blackboard 成绩页";
            case "BLACKBOARD_ANNOUNCEMENT" -> "Blackboard 公告";
            default -> "待审核内容";
        };
    }

    record Presentation(String headline, Optional<String> originalTitle, String sourceLabel) {
        /**
         * A null original title is normalized to empty, so callers can always query the Optional.
         */
        Presentation {
            originalTitle = originalTitle == null ? Optional.empty() : originalTitle;
        }
    }
}

/*
 * Turns a stored change card and an optional daily plan into a display-only View for a changed
 * academic deadline or requirement. of picks the first matching case in the order degraded,
 * pending, plan-adjusted, settled. Each case sets the headline, fact lines and impact text. Action
 * labels are added only when the card is pending and not degraded. Dates are formatted in the
 * caller's zone with a Chinese pattern, and fact and evidence lines whose value is empty are
 * dropped.
 */
package cn.norlator.student;

import cn.norlator.core.student.DailyPlan;
import cn.norlator.core.student.StudentTask;
import cn.norlator.store.AcademicChangeRepository;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Builds presentation data from stored facts; it never changes repository state. */
final class AcademicChangeCardView {
    private static final DateTimeFormatter MOMENT =
            DateTimeFormatter.ofPattern("M月d日 E HH:mm", Locale.CHINA);

    enum Tone {
        CERTAIN,
        DEGRADED
    }

    /**
     * canAccept and canDismiss both come from the same actionable flag, and both labels are null
     * when that flag is false.
     */
    record View(String revisionId,
                Tone tone,
                String headline,
                List<String> facts,
                String impact,
                String nextStep,
                boolean planAdjusted,
                boolean canAccept,
                boolean canDismiss,
                String acceptLabel,
                String dismissLabel,
                List<String> evidence) {
        /**
         * Null lists become empty and others are copied, so later changes to the caller's list do
         * not reach the view; List.copyOf rejects null elements.
         */
        View {
            facts = facts == null ? List.of() : List.copyOf(facts);
            evidence = evidence == null ? List.of() : List.copyOf(evidence);
        }
    }

    private AcademicChangeCardView() {
    }

    /**
     * A null card or zone throws IllegalArgumentException; a null plan only leaves nextStep null.
     */
    static View of(AcademicChangeRepository.ChangeCard card, DailyPlan plan, ZoneId zone) {
        if (card == null || zone == null) {
            throw new IllegalArgumentException("change card input is required");
        }
        String source = sourceLabel(card.connectorId());
        String oldDue = moment(card.oldDueAt(), zone);
        String newDue = moment(card.newDueAt(), zone);
        String assignmentDue = moment(card.assignmentDueAt(), zone);
        boolean degraded = card.degraded();
        // A degraded card is never actionable, even if pending, and the degraded branch is tested
        // first.
        boolean actionable = card.pending() && !degraded;
        String headline;
        String impact;
        List<String> facts = new ArrayList<>();

        if (degraded) {
            headline = "“" + card.title() + "”的来源信息不完整";
            facts.add("来源：" + source);
            add(facts, "这次读到的截止时间：", newDue);
            add(facts, "你目前确认的：", assignmentDue);
            impact = "这条信息还不能当作确定事实。在来源完整之前，不会改动你的任何安排。";
        } else if (card.pending()) {
            // Mapping a null change kind to an empty string avoids a NullPointerException from the
            // switch and gives the default deadline headline.
            headline = switch (card.changeKind() == null ? "" : card.changeKind()) {
                case "REQUIREMENT_CHANGED" -> "“" + card.title() + "”的要求有更新，需要你确认";
                case "CONFLICT" -> "“" + card.title() + "”出现截止时间冲突，需要你确认";
                default -> "“" + card.title() + "”的截止时间有变化，需要你确认";
            };
            add(facts, "原来的截止时间：", oldDue);
            // Unlike the optional fact lines, the source deadline is always listed here, with a
            // not-stated text when absent.
            facts.add("来源给出的截止时间：" + (newDue == null ? "未写明" : newDue));
            add(facts, "你目前确认的：", assignmentDue);
            impact = card.assignmentId().isPresent()
                    ? "还没有改动任何已确认安排；确认之后才会按来源时间调整这一项。"
                    : "这份来源还没有关联到你的任何事项，确认只会记录来源信息。";
        } else if (card.planAdjusted()) {
            headline = "“" + card.title() + "”已按来源调整截止时间";
            add(facts, "原来的截止时间：", oldDue);
            add(facts, "新的截止时间：", newDue);
            impact = "已调整计划：这项作业的时间已经更新。";
        } else {
            headline = "“" + card.title() + "”的截止时间有更新";
            add(facts, "原来的截止时间：", oldDue);
            facts.add("来源给出的截止时间：" + (newDue == null ? "未写明" : newDue));
            add(facts, "你目前确认的：", assignmentDue);
            impact = "课程要求发生变化，请查看更新后的安排。";
        }

        String acceptLabel = null;
        if (actionable) {
            // Example: a source-managed assignment with a new due date gets the adjust-to-source
            // label; a linked assignment otherwise gets record-but-keep-my-time; an unlinked card
            // gets record-only.
            acceptLabel = card.assignmentSourceManaged() && card.newDueAt().isPresent()
                    ? "按来源时间调整"
                    : card.assignmentId().isPresent()
                    ? "记录来源确认，保持我的时间"
                    : "记录来源确认";
        }
        return new View(card.revisionId(),
                degraded ? Tone.DEGRADED : Tone.CERTAIN,
                headline,
                facts,
                impact,
                nextStep(plan),
                card.planAdjusted(),
                actionable,
                actionable,
                acceptLabel,
                actionable ? "忽略此变化" : null,
                evidence(card, zone, source));
    }

    /**
     * Prefers the must-do task with its minutes, then the first optional task, then a
     * nothing-confirmed message.
     */
    private static String nextStep(DailyPlan plan) {
        if (plan == null) {
            return null;
        }
        StudentTask must = plan.mustDo();
        if (must != null) {
            return "今晚先做：" + must.title() + "（" + must.estimatedMinutes() + " 分钟）";
        }
        List<StudentTask> optional = plan.optional();
        if (optional != null && !optional.isEmpty()) {
            return "接下来：" + optional.get(0).title();
        }
        return "今天还没有已确认的安排。";
    }

    private static List<String> evidence(AcademicChangeRepository.ChangeCard card,
                                         ZoneId zone,
                                         String source) {
        List<String> lines = new ArrayList<>();
        lines.add("来源：" + source);
        lines.add("原文标题：" + card.title());
        // observedAt is formatted directly, so it must be non-null, unlike the optional due dates.
        lines.add("来源时间：" + MOMENT.format(card.observedAt().atZone(zone)));
        add(lines, "来源里原来的截止时间：", moment(card.oldDueAt(), zone));
        add(lines, "来源里这次的截止时间：", moment(card.newDueAt(), zone));
        if (card.assignmentTitle().isPresent()) {
            String due = moment(card.assignmentDueAt(), zone);
            lines.add("对应你的事项：" + card.assignmentTitle().get()
                    + (due == null ? "" : "（当前 " + due + "）"));
        } else {
            lines.add("这份来源还没有关联到你的任何事项。");
        }
        // A missing resolution reads as PENDING, and any value other than ACCEPTED or DISMISSED
        // also shows as not yet handled.
        lines.add("你目前的选择：" + switch (card.resolution().orElse("PENDING")) {
            case "ACCEPTED" -> "已采纳来源信息";
            case "DISMISSED" -> "已忽略这次变化";
            default -> "还没有处理";
        });
        if (card.degraded()) {
            lines.add("这次只读到了部分内容，请以原始页面为准。");
        }
        return lines;
    }

    private static void add(List<String> lines, String label, String value) {
        if (value != null && !value.isBlank()) {
            lines.add(label + value);
        }
    }

    private static String sourceLabel(String connectorId) {
        // Substring tests on the lower-cased id run in order; a null or unmatched id falls back to
        // a generic school-source label.
        String value = connectorId == null ? "" : connectorId.toLowerCase(Locale.ROOT);
        if (value.contains("blackboard")) {
            return "Blackboard 课程页";
        }
        if (value.contains("slack")) {
            return "Slack";
        }
        if (value.contains("mail") || value.contains("gmail")
                || value.contains("graph") || value.contains("imap")) {
            return "课程邮件";
        }
        return "学校来源";
    }

    private static String moment(Optional<Instant> value, ZoneId zone) {
        // Null for a null or empty Optional, which add then skips.
        return value == null || value.isEmpty() ? null : MOMENT.format(value.get().atZone(zone));
    }
}

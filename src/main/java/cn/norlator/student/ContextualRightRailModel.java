/*
 * Builds the student workspace's right-rail panel from status read from StudentRuntime and
 * ClassroomWorkspaceService. Each call to snapshot() rebuilds three sections of items: things the
 * student must handle, current processing, and course announcements. Each section keeps only the
 * first few items, up to a per-section limit, and records how many it hid. Every item carries a
 * severity string ("danger", "warning" or "normal") and an action id for the UI to act on. Nothing
 * is cached, so every snapshot reflects the sources at call time.
 */
package cn.norlator.student;

import cn.norlator.core.student.ClassroomSessionState;
import cn.norlator.core.student.ClassroomSessionView;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.store.StudentWorkspaceRepository;

import java.util.ArrayList;
import java.util.List;

public final class ContextualRightRailModel {
    /**
     * The actionId may embed data after a colon, as in "archive-announcement:" followed by a
     * review id.
     */
    public record Item(String title, String detail, String level, String actionId) {
    }

    /**
     * visible holds at most the limit passed to section(); hiddenCount is how many items were
     * dropped after it.
     */
    public record Section(
            String id,
            String title,
            boolean expandedByDefault,
            List<Item> visible,
            int hiddenCount) {
    }

    /**
     * alertCount counts every must-handle item, including any the section hides.
     */
    public record Snapshot(int alertCount, List<Section> sections) {
    }

    private final StudentRuntime runtime;
    private final ClassroomWorkspaceService workspace;

    public ContextualRightRailModel(StudentRuntime runtime, ClassroomWorkspaceService workspace) {
        this.runtime = runtime;
        this.workspace = workspace;
    }

    /**
     * Example: with six must-handle items, the "must" section shows four, hiddenCount is 2 and
     * alertCount is 6.
     */
    public Snapshot snapshot() {
        ArrayList<Section> sections = new ArrayList<>();
        // Kept in a local so its full size, not the truncated one, becomes the alert count.
        List<Item> must = mustHandle();
        sections.add(section("must", "需要你处理", true, must, 4));
        sections.add(section("processing", "正在处理", true, processing(), 3));
        sections.add(section("announcements", "课程公告", false, announcements(), 3));
        return new Snapshot(must.size(), List.copyOf(sections));
    }

    /**
     * Items are appended in a fixed order (storage, speech models, backup, connectors, attention
     * cue, session failure), so only the earliest four show in the section.
     */
    private List<Item> mustHandle() {
        ArrayList<Item> items = new ArrayList<>();
        if (!runtime.assetVolumeOnline()) {
            items.add(new Item(
                    "本地资料库离线", "处理已暂停，不会静默改存其他磁盘", "danger", "materials"));
        }

        // Speech states without a case add nothing.
        switch (runtime.nativeSpeechState()) {
            case MODEL_MISSING -> items.add(new Item(
                    "课堂转写模型未就绪", "实时课堂不会用占位结果冒充转写", "danger", "history"));
            case FAILED -> items.add(new Item(
                    "课堂模型启动失败", "查看处理诊断后重试", "danger", "history"));
            case READY_ASR_ONLY -> items.add(new Item(
                    "课堂翻译模型未就绪", "英文原文仍可用；不会生成假翻译", "warning", "history"));
            case READY_TRANSLATION_ONLY -> items.add(new Item(
                    "课堂转写模型未就绪", "本地邮件翻译仍可使用；课堂录音暂不能转写", "warning", "history"));
            default -> {
            }
        }

        // The backup warning appears only when the modern learning UI is off and no backup is
        // configured.
        if (!runtime.modernLearningUi() && !runtime.backupConfigured()) {
            items.add(new Item(
                    "资料尚无第二份备份", "UI 确认前不会自动创建备份", "warning", "none"));
        }

        for (StudentWorkspaceRepository.ConnectorProfile profile : runtime.connectorProfiles()) {
            // An unconfigured Blackboard profile with a prefilled base URI is shown even while disabled.
            boolean rochesterBlackboardSetup = profile.kind() == ConnectorPort.Kind.BLACKBOARD
                    && "NOT_CONFIGURED".equals(profile.permissionState())
                    && runtime.preferredBlackboardBaseUri().isPresent();
            // Disabled profiles are skipped unless they match the Blackboard setup case above.
            if (!profile.enabled() && !rochesterBlackboardSetup) {
                continue;
            }
            // A non-blank error code wins over the permission state, so each profile adds at most
            // one item.
            if (profile.safeErrorCode() != null && !profile.safeErrorCode().isBlank()) {
                items.add(new Item(profile.displayName() + " 需要处理", profile.safeErrorCode(), "danger", "settings"));
            } else if ("EXPIRED".equals(profile.permissionState())) {
                items.add(new Item(profile.displayName() + " 需要重新登录",
                        profile.kind() == ConnectorPort.Kind.BLACKBOARD ? "打开官方可见窗口并亲自完成登录；本次运行随后自动同步"
                                : "回到设置重新授权", "warning", "settings"));
            } else if ("NOT_CONFIGURED".equals(profile.permissionState())) {
                items.add(new Item(profile.displayName() + " 尚未连接",
                        rochesterBlackboardSetup ? "打开设置后使用已预填的 Rochester 官方地址；登录和 MFA 由你亲自完成"
                                : "启用状态下不会静默联网", "warning", "settings"));
            }
        }

        ClassroomWorkspaceService.Snapshot state = workspace.snapshot();
        if (state.attentionCue() != null) {
            items.add(new Item(state.attentionCue().title(),
                    state.attentionCue().evidence() + " · 点击查看回答准备", "danger", "prepare-answer"));
        }
        // A failed or recoverable session is surfaced here as well as in the processing section.
        if (state.current() != null
                && (state.current().state() == ClassroomSessionState.FAILED
                || state.current().state() == ClassroomSessionState.RECOVERABLE)) {
            items.add(new Item(state.current().title(), state.current().status(), "danger", "history"));
        }
        return List.copyOf(items);
    }

    private List<Item> processing() {
        ClassroomSessionView current = workspace.snapshot().current();
        // Recoverable sessions show even when inactive. Progress is treated as a fraction, so
        // 0.456 renders as "46%".
        if (current != null && (current.active() || current.state() == ClassroomSessionState.RECOVERABLE)) {
            return List.of(new Item(current.title(),
                    current.status() + " · " + Math.round(current.progress() * 100.0) + "%",
                    current.state() == ClassroomSessionState.FAILED ? "danger" : "normal",
                    "cancel"));
        }
        // A placeholder item keeps the section from being empty.
        return List.of(new Item("当前没有处理任务", "导入视频或录音后会显示真实进度", "normal", "none"));
    }

    /**
     * Yields no items without a current session, one while it is active, two when it is READY, and
     * otherwise a failure check.
     */
    private List<Item> nextSteps() {
        ClassroomSessionView current = workspace.snapshot().current();
        if (current == null) {
            return List.of();
        }
        if (current.active()) {
            return List.of(new Item("等待当前处理完成", "原件和已完成结果会保留", "normal", "none"));
        }
        if (current.state() == ClassroomSessionState.READY) {
            return List.of(
                    new Item("查看逐字稿与章节", current.title(), "normal", "transcript"),
                    new Item("补充自己的课堂笔记", "AI 内容与个人笔记分开保存", "normal", "notes")
            );
        }
        return List.of(new Item("检查失败详情", current.status(), "warning", "history"));
    }

    /**
     * Each announcement's detail is course, observed time, a line break, then the preview cut to
     * 220 characters.
     */
    private List<Item> announcements() {
        List<Item> items = runtime.blackboardAnnouncements().stream()
                .map(value -> new Item(value.title(),
                        value.courseTitle() + " · " + value.observedAt() + "\n"
                                + concise(value.preview(), 220),
                        "normal",
                        "archive-announcement:" + value.reviewId()))
                .toList();
        if (!items.isEmpty()) {
            return items;
        }
        // Reached only when there are no announcements; the fallback text depends on whether any
        // Blackboard profile is enabled.
        boolean enabled = runtime.connectorProfiles().stream()
                .anyMatch(profile -> profile.kind() == ConnectorPort.Kind.BLACKBOARD && profile.enabled());
        return enabled
                ? List.of(new Item("暂无新课程公告", "只显示 Blackboard 可见公告页的真实内容",
                "normal", "none"))
                : List.of(new Item("Blackboard 尚未连接", "配置后才会读取可见公告",
                "normal", "settings"));
    }

    /**
     * A null value yields an empty string and whitespace runs collapse to one space. A
     * 300-character preview becomes its first 220 characters, re-stripped, plus an ellipsis.
     */
    private static String concise(String value, int limit) {
        String safe = value == null ? "" : value.replaceAll("\\s+", " ").strip();
        return safe.length() <= limit ? safe : safe.substring(0, limit).strip() + "…";
    }

    private List<Item> blackboard() {
        // Counts assets whose source kind contains "BLACKBOARD" and whose media type is video or
        // audio.
        long count = runtime.learningAssets().stream()
                .filter(a -> a.sourceKind().contains("BLACKBOARD")
                        && (a.mediaType().startsWith("video/") || a.mediaType().startsWith("audio/")))
                .count();
        return count == 0
                ? List.of(new Item("暂无已保存录播", "只显示真实发现或导入的课程媒体", "normal", "none"))
                : List.of(new Item("已保存 " + count + " 个录播", "可在复习与历史中查看", "normal", "history"));
    }

    private List<Item> review() {
        // Counts history sessions in READY state.
        long ready = workspace.snapshot().history().stream()
                .filter(s -> s.state() == ClassroomSessionState.READY).count();
        return ready == 0
                ? List.of(new Item("今天没有可复习课堂", "完成精读后自动出现", "normal", "none"))
                : List.of(new Item(ready + " 个课堂成果可复习", "按最近更新时间排列", "normal", "history"));
    }

    private static Section section(String id, String title, boolean expanded,
                                   List<Item> items, int limit) {
        // A null list is treated as empty, giving a section with no items and a hidden count of
        // zero.
        List<Item> source = items == null ? List.of() : items;
        int visible = Math.min(limit, source.size());
        return new Section(id, title, expanded, List.copyOf(source.subList(0, visible)),
                source.size() - visible);
    }
}

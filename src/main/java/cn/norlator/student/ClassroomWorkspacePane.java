/*
 * Builds the classroom page as a JavaFX column of cards and keeps every control in step with the
 * snapshots the classroom service publishes. User actions read their inputs on the FX thread and
 * hand a service call to act, which runs it on one background executor in submission order.
 * Published snapshots are parked in an atomic slot and drawn on the FX thread by render, which
 * sets the rendering flag so control listeners do not send the redrawn values back to the service.
 * A failed call returns to the FX thread through failed, which may ask for cloud consent and retry
 * the call. close stops the executor and drops the subscription, after which nothing more is
 * queued or drawn.
 */
package cn.norlator.student;

import cn.norlator.core.student.ClassroomExecutionPolicy.Engine;
import cn.norlator.core.student.ClassroomInputMode;
import cn.norlator.core.student.ClassroomSessionState;
import cn.norlator.core.student.ClassroomSessionView;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.student.ClassroomWorkspaceService.AudioSourceMode;
import cn.norlator.student.ClassroomWorkspaceService.Snapshot;
import cn.norlator.student.ClassroomWorkspaceService.SpeechLanguageMode;
import cn.norlator.store.AssetCatalogRepository.StoredPart;
import cn.norlator.worker.v1.TranscriptEvent;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * The classroom page: live class and file import, engines, sessions, transcript, translation,
 * summary, notes and classroom materials, all drawn from the service's published snapshots.
 * Service calls run on one background thread, since several of them lock the service or do I/O.
 */
final class ClassroomWorkspacePane extends VBox implements AutoCloseable {
    /**
     * Lets service calls that throw checked exceptions be passed to act. failed also receives the
     * same instance, so it can run the call again after consent is given.
     */
    interface Action { void run() throws Exception; }

    private final StudentRuntime runtime;
    private final ClassroomWorkspaceService service;
    private final Consumer<String> navigate;
    private final BiConsumer<String, String> notifier;
    /**
     * One thread means calls run strictly one after another, in the order the user made them. The
     * thread is a daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService actions = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name("classroom-pane-actions").factory());
    /**
     * Holds the newest snapshot that has not been drawn yet. Null means no redraw is scheduled,
     * and the subscriber uses this to decide whether to schedule one.
     */
    private final AtomicReference<Snapshot> pending = new AtomicReference<>();
    /**
     * Last state seen for each session id, used to spot a session finishing between two redraws.
     * It is only touched on the FX thread inside render.
     */
    private final Map<String, ClassroomSessionState> seenStates = new HashMap<>();
    /**
     * Ids of the ticked material check boxes, in the order they were ticked. Each redraw prunes it
     * to the materials that still exist, and each import copies it.
     */
    private final Set<String> checkedMaterials = new LinkedHashSet<>();
    private final ComboBox<Course> course = new ComboBox<>();
    private final ComboBox<Engine> transcription = engineBox("classroom-transcription-engine");
    private final ComboBox<Engine> translation = engineBox("classroom-translation-engine");
    private final ComboBox<Engine> summary = engineBox("classroom-summary-engine");
    private final CheckBox cloudAllowed = new CheckBox("允许本课程使用云端学习服务");
    private final Label authorization = new Label();
    private final TextField basis = new TextField();
    private final Button authorize = new Button("确认录音许可");
    private final Button revoke = new Button("撤销录音许可");
    private final ComboBox<AudioSourceMode> audioSource = new ComboBox<>();
    private final ComboBox<SpeechLanguageMode> speechLanguage = new ComboBox<>();
    private final Button startLive = new Button("开始实时课堂");
    private final Button pause = new Button("暂停");
    private final Button stop = new Button("下课并整理");
    private final Button cancel = new Button("取消当前任务");
    private final Button importAudio = new Button("导入录音");
    private final Button importVideo = new Button("导入课程视频");
    private final Label status = new Label("还没有课堂记录");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label device = new Label();
    private final Label message = new Label();
    private final VBox attention = new VBox(6);
    private final VBox materials = new VBox(6);
    private final ListView<ClassroomSessionView> sessions = new ListView<>();
    private final TabPane contentTabs = new TabPane();
    private final Tab transcriptTab;
    private final Tab notesTab;
    private final TextArea transcript = readOnly("classroom-transcript", "开始课堂或导入录音后，原文会出现在这里。");
    private final TextArea translationText = readOnly("classroom-translation", "翻译会出现在这里。");
    private final TextArea summaryText = readOnly("classroom-summary", "概括和章节会出现在这里。");
    private final TextArea notes = readOnly("classroom-notes", "你的笔记和疑问会出现在这里。");
    private final TextArea noteInput = new TextArea();
    private final Label translationNotice = muted("");
    private final Label summaryNotice = muted("");
    private final Button localTranslation = new Button("本地补译最近 5 段");
    private final Button regenerate = new Button("重新正式整理");
    /**
     * Handle returned by service.subscribe, closed in close to stop further snapshots.
     */
    private AutoCloseable subscription;
    /**
     * Last snapshot drawn. The pause and cancel handlers read it, and failed redraws from it after
     * a rejected call.
     */
    private Snapshot shown;
    /**
     * True while render or the course reload sets controls, so value listeners ignore changes the
     * code made itself.
     */
    private boolean rendering;
    /**
     * Stays false until the first notifyFinished pass, so sessions already present when the page
     * opens raise no notice.
     */
    private boolean initialized;
    /**
     * Set by close and checked before any work is queued, before a scheduled redraw draws, and
     * when a failure comes back.
     */
    private volatile boolean closed;

    ClassroomWorkspacePane(StudentRuntime runtime, ClassroomWorkspaceService service,
            Consumer<String> navigate, BiConsumer<String, String> notifier) {
        super(14);
        this.runtime = runtime;
        this.service = service;
        this.navigate = navigate;
        this.notifier = notifier;
        setId("classroom-workspace");
        message.setId("classroom-message");
        message.setWrapText(true);
        // The two tabs are kept in fields because runReminderAction selects them by reference.
        transcriptTab = new Tab("原文", transcript);
        notesTab = new Tab("笔记", notesBox());
        getChildren().addAll(routeCard(), controlCard(), attention, message, materialsCard(),
                sessionsCard(), contentCard());
        attention.setId("classroom-attention");
        attention.getStyleClass().add("card");
        // Snapshots arrive on service threads; only the newest waiting one is drawn on the FX
        // thread, so bursts of partial transcripts collapse into one redraw.
        subscription = service.subscribe(state -> {
            // Example: snapshot A finds the slot empty and schedules a redraw. B arrives first,
            // replaces A and schedules nothing. The redraw then takes B and empties the slot, so
            // the next snapshot schedules again.
            if (pending.getAndSet(state) == null) {
                Platform.runLater(() -> {
                    Snapshot next = pending.getAndSet(null);
                    // A redraw that was already scheduled can still run after close, so it checks
                    // the flag and draws nothing.
                    if (next != null && !closed) render(next);
                });
            }
        });
    }

    /** Runs the classroom action ids that the reminders rail hands over. */
    void runReminderAction(String action) {
        // An unknown action id falls through to the empty default and does nothing.
        switch (action) {
            case "history" -> sessions.requestFocus();
            case "transcript" -> {
                contentTabs.getSelectionModel().select(transcriptTab);
                transcript.requestFocus();
            }
            case "notes" -> {
                contentTabs.getSelectionModel().select(notesTab);
                noteInput.requestFocus();
            }
            // The only button renderAttention adds to the card is the dismiss button. When no cue
            // is shown the card is empty and nothing gets focus.
            case "prepare-answer" -> attention.getChildren().stream().filter(Button.class::isInstance)
                    .findFirst().ifPresent(Node::requestFocus);
            case "cancel" -> {
                // Cancelling needs a drawn snapshot whose current session is still active, plus
                // the user's OK. confirm blocks until the dialog closes.
                if (shown != null && shown.current() != null && shown.current().active()
                        && confirm("取消当前任务", "取消后录音和后台处理会停止，已保存的内容会保留。")) {
                    act(service::cancelCurrent);
                }
            }
            default -> {
            }
        }
    }

    private Node routeCard() {
        course.setId("classroom-course");
        course.setPromptText("选择课程");
        course.setConverter(converter(value -> value.courseCode() + " " + value.title()));
        course.getItems().setAll(runtime.courses());
        // Courses can be added on other pages, so the list is reloaded each time it opens.
        course.setOnShowing(event -> {
            // Reloading the items can clear the selection, and putting the old choice back would
            // fire the value listener. The flag keeps that from calling selectCourse again for a
            // course that did not change.
            rendering = true;
            Course chosen = course.getValue();
            course.getItems().setAll(runtime.courses());
            course.setValue(chosen);
            rendering = false;
        });
        course.valueProperty().addListener((value, before, after) -> {
            // Only real user choices reach the service. A null value, such as one left after the
            // list is cleared, is ignored.
            if (!rendering && after != null) act(() -> service.selectCourse(after.id()));
        });
        for (ComboBox<Engine> box : List.of(transcription, translation, summary)) {
            box.valueProperty().addListener((value, before, after) -> {
                // A change in any of the three boxes saves all three engines together through
                // saveEngines.
                if (!rendering && after != null) saveEngines();
            });
        }
        Button settings = new Button("模型与账号设置");
        settings.setId("classroom-open-settings");
        settings.setOnAction(event -> navigate.accept("settings"));
        FlowPane engines = row(new Label("转写"), transcription, new Label("翻译"), translation,
                new Label("概括"), summary, settings);
        // A cloud route is refused until the course allows it; recording permission is separate.
        cloudAllowed.setId("classroom-cloud-allowed");
        cloudAllowed.selectedProperty().addListener((value, before, after) -> {
            // render also sets this box from the service. The guard keeps that redraw from being
            // sent back as a new setting.
            if (!rendering) act(() -> service.setCloudProcessingAllowed(after));
        });
        return card("课程与模型", row(new Label("课程"), course), engines, cloudAllowed,
                muted("翻译和概括需要先开启转写；课堂开始后不能更换。"));
    }

    private Node controlCard() {
        basis.setId("classroom-authorization-basis");
        basis.setPromptText("教师许可或 accommodation 依据");
        authorize.setId("classroom-authorize");
        authorize.setOnAction(event -> act(() -> service.authorizeLiveRecording(basis.getText())));
        revoke.setId("classroom-revoke");
        revoke.setOnAction(event -> act(service::revokeLiveRecording));
        authorization.setWrapText(true);
        audioSource.setId("classroom-audio-source");
        audioSource.getItems().setAll(AudioSourceMode.values());
        audioSource.setValue(ClassroomWorkspaceService.DEFAULT_AUDIO_SOURCE);
        speechLanguage.setId("classroom-speech-language");
        speechLanguage.getItems().setAll(SpeechLanguageMode.values());
        String language = runtime.commercialClassroomSpeechLanguage();
        // The box starts on AUTO only when the stored wire value equals AUTO's; any other stored
        // value gives the service default.
        speechLanguage.setValue(SpeechLanguageMode.AUTO.wireValue().equals(language)
                ? SpeechLanguageMode.AUTO : ClassroomWorkspaceService.DEFAULT_SPEECH_LANGUAGE);
        startLive.setId("classroom-start-live");
        startLive.getStyleClass().add("primary-button");
        startLive.setOnAction(event -> {
            // Both choices are read here on the FX thread, so the background call gets the values
            // as they were at the click.
            AudioSourceMode source = audioSource.getValue();
            SpeechLanguageMode speech = speechLanguage.getValue();
            act(() -> service.startLive(source, speech));
        });
        pause.setId("classroom-pause");
        // The choice is made at click time from the last drawn snapshot: a PAUSED current session
        // resumes, and any other state pauses.
        pause.setOnAction(event -> act(shown != null && shown.current() != null
                && shown.current().state() == ClassroomSessionState.PAUSED
                ? service::resumeLive : service::pauseLive));
        stop.setId("classroom-stop");
        stop.setOnAction(event -> act(service::stopLive));
        cancel.setId("classroom-cancel");
        // Shares the reminder path, so the button asks for the same confirmation and applies the
        // same active check.
        cancel.setOnAction(event -> runReminderAction("cancel"));
        importAudio.setId("classroom-import-audio");
        importAudio.setOnAction(event -> importFile(ClassroomInputMode.AUDIO_FILE, "录音",
                "*.wav", "*.m4a", "*.mp3", "*.aac", "*.ogg", "*.opus", "*.flac"));
        importVideo.setId("classroom-import-video");
        importVideo.setOnAction(event -> importFile(ClassroomInputMode.VIDEO_FILE, "课程视频",
                "*.mp4", "*.mkv", "*.mov", "*.avi", "*.wmv", "*.webm", "*.m4v"));
        // The commercial edition does not import videos, so the button is not offered there.
        importVideo.setVisible(ClassroomMediaPolicy.offlineVideoImportAvailable());
        // Managed follows visibility, so a hidden video button leaves no gap in its row.
        importVideo.setManaged(importVideo.isVisible());
        status.setId("classroom-status");
        status.setWrapText(true);
        progress.setId("classroom-progress");
        progress.setMaxWidth(Double.MAX_VALUE);
        device.getStyleClass().add("muted");
        return card("课堂", authorization, row(basis, authorize, revoke),
                row(new Label("音源"), audioSource, new Label("语言"), speechLanguage),
                row(startLive, pause, stop, cancel), row(importAudio, importVideo),
                muted("导入时会一并使用下方勾选的本课资料。"), status, progress, device);
    }

    private Node materialsCard() {
        materials.setId("classroom-materials");
        Button add = new Button("添加课件");
        add.setId("classroom-add-material");
        add.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("选择本课课件");
            // The dialog blocks until the user picks a file or cancels. Cancelling returns null
            // and queues nothing.
            File file = chooser.showOpenDialog(getScene().getWindow());
            if (file != null) act(() -> service.importClassroomMaterial(file.toPath()));
        });
        Button study = new Button("去资料页学习本节");
        study.setId("classroom-open-materials");
        study.setOnAction(event -> navigate.accept("course-materials"));
        return card("课堂资料", materials, row(add, study));
    }

    private Node sessionsCard() {
        sessions.setId("classroom-sessions");
        sessions.setPrefHeight(180);
        sessions.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ClassroomSessionView item, boolean empty) {
                super.updateItem(item, empty);
                // The progress fraction is rounded to a whole percent. For example, 0.456 becomes
                // Math.round(45.6) = 46, shown as "46%".
                setText(empty || item == null ? null : item.title() + " · " + modeLabel(item.mode())
                        + " · " + stateLabel(item.state()) + " · " + Math.round(item.progress() * 100) + "%");
            }
        });
        sessions.getSelectionModel().selectedItemProperty().addListener((value, before, after) -> {
            // render re-selects the current session in this list. The guard keeps that from
            // calling selectSession again.
            if (!rendering && after != null) act(() -> service.selectSession(after.id()));
        });
        return card("课堂记录", sessions);
    }

    private Node contentCard() {
        contentTabs.setId("classroom-content-tabs");
        localTranslation.setId("classroom-local-translation");
        // The count of 5 matches the segment count given on the button's label.
        localTranslation.setOnAction(event -> act(() -> service.tryLocalTranslation(5)));
        regenerate.setId("classroom-regenerate-summary");
        regenerate.setOnAction(event -> act(service::regenerateFormalOrganization));
        Tab translationTab = new Tab("翻译", new VBox(8, translationNotice, translationText, localTranslation));
        Tab summaryTab = new Tab("概括", new VBox(8, summaryNotice, summaryText, regenerate));
        contentTabs.getTabs().setAll(transcriptTab, translationTab, summaryTab, notesTab);
        // Tabs cannot be closed, because notes and transcript are reached through the fixed tab
        // references.
        contentTabs.getTabs().forEach(tab -> tab.setClosable(false));
        return card("课堂内容", contentTabs);
    }

    private Node notesBox() {
        noteInput.setId("classroom-note-input");
        noteInput.setPromptText("写下笔记或没听懂的地方；AI 内容与个人笔记分开保存。");
        noteInput.setPrefRowCount(3);
        noteInput.setWrapText(true);
        Button save = new Button("保存笔记");
        save.setId("classroom-save-note");
        // The kinds USER_NOTE and CONFUSION are the same ones render filters into the notes area.
        save.setOnAction(event -> saveNote("USER_NOTE"));
        Button confusion = new Button("记为疑问");
        confusion.setId("classroom-save-confusion");
        confusion.setOnAction(event -> saveNote("CONFUSION"));
        return new VBox(8, notes, noteInput, row(save, confusion));
    }

    private void saveNote(String kind) {
        // The draft is read on the FX thread. It is cleared only after the save returns without
        // error, so a failed save keeps the text.
        String text = noteInput.getText();
        act(() -> {
            service.saveUserPart(kind, text);
            Platform.runLater(noteInput::clear);
        });
    }

    private void importFile(ClassroomInputMode mode, String label, String... extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("选择" + label + "文件");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(label, extensions));
        File file = chooser.showOpenDialog(getScene().getWindow());
        if (file == null) return;
        // A snapshot copy is taken so later ticks do not change the queued import, and the
        // background thread never reads the live set.
        List<String> selected = List.copyOf(checkedMaterials);
        act(() -> service.queueFile(mode, file.toPath(), selected));
    }

    /**
     * Engines go to the service and are also stored, since the service reads them only at start.
     * A step switched off keeps its stored engine for when it is switched on again.
     */
    private void saveEngines() {
        // All three values are read on the FX thread before the background call.
        Engine transcriptionEngine = transcription.getValue();
        Engine translationEngine = translation.getValue();
        Engine summaryEngine = summary.getValue();
        act(() -> {
            service.setModelEngines(transcriptionEngine, translationEngine, summaryEngine);
            var stored = runtime.classroomPreferences();
            // Example: transcription LOCAL, translation OFF and summary CLOUD, with CLOUD stored
            // for translation. The stored result is on/LOCAL, off/CLOUD kept from before, and
            // on/CLOUD.
            runtime.updateClassroomPreferences(stored.withEngines(
                    transcriptionEngine != Engine.OFF,
                    transcriptionEngine == Engine.OFF ? stored.transcriptionEngine() : transcriptionEngine,
                    translationEngine != Engine.OFF,
                    translationEngine == Engine.OFF ? stored.translationEngine() : translationEngine,
                    summaryEngine != Engine.OFF, summaryEngine == Engine.OFF ? stored.summaryEngine() : summaryEngine));
        });
    }

    /**
     * Runs a service call off the FX thread. A failure is shown and the controls are redrawn from
     * the last snapshot, since a rejected call publishes nothing. Missing cloud consent is asked
     * for once and the call is then repeated.
     */
    private void act(Action action) {
        // After close, nothing is queued. The executor has been shut down by then and would refuse
        // new work anyway.
        if (closed) return;
        // Clears the previous error when a new action starts.
        message.setText("");
        actions.execute(() -> {
            try {
                action.run();
            } catch (Exception failure) {
                // Only Exceptions are caught. The failure and the same action go back to the FX
                // thread, so dialogs and control changes happen there.
                Platform.runLater(() -> failed(action, failure));
            }
        });
    }

    private void failed(Action action, Exception failure) {
        if (closed) return;
        // The failure message becomes the dialog text. On OK, consent is recorded and the original
        // call runs again as one new queued action. On cancel, nothing is shown.
        if (consentMissing(failure)) {
            if (confirm("云端处理说明", failure.getMessage())) {
                act(() -> {
                    runtime.recordClassroomConsent();
                    action.run();
                });
            }
            return;
        }
        // A failure with no message falls back to a generic retry text, and the label takes the
        // inline error style.
        message.setText(failure.getMessage() == null ? "操作没有完成，请稍后重试。" : failure.getMessage());
        message.getStyleClass().setAll("label", "inline-error");
        // Redrawing puts back control values the user changed but the service rejected, such as an
        // engine choice.
        if (shown != null) render(shown);
    }

    private static boolean consentMissing(Throwable failure) {
        // Follows the whole cause chain, so the consent exception is found even when another
        // exception wraps it.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClassroomCloudConsentRequiredException) return true;
        }
        return false;
    }

    private void render(Snapshot state) {
        // Stored first, so handlers fired during or after this redraw see the newest snapshot.
        shown = state;
        // The finally block resets the flag even if drawing throws, so later user changes are
        // still sent.
        rendering = true;
        try {
            // Notices are worked out before the controls change. This step does not depend on the
            // rest of the redraw.
            notifyFinished(state);
            ClassroomSessionView current = state.current();
            boolean active = current != null && current.active();
            boolean live = current != null && current.mode() == ClassroomInputMode.LIVE_CLASS;
            // The course comes from the service, not the snapshot. If that id is missing from the
            // loaded list, the box is cleared.
            String courseId = service.selectedCourseId();
            course.setValue(course.getItems().stream().filter(value -> value.id().equals(courseId))
                    .findFirst().orElse(null));
            course.setDisable(active);
            transcription.setValue(state.route().transcription());
            translation.setValue(state.route().translation());
            summary.setValue(state.route().summary());
            cloudAllowed.setSelected(service.cloudProcessingAllowed());
            cloudAllowed.setDisable(active);
            for (ComboBox<?> box : List.of(transcription, translation, summary, audioSource, speechLanguage)) {
                box.setDisable(active);
            }
            authorization.setText(state.recordingAuthorized()
                    ? "本课程已确认录音许可。" : "实时课堂需要先确认本课程的录音许可。");
            basis.setDisable(state.recordingAuthorized());
            authorize.setDisable(state.recordingAuthorized());
            revoke.setDisable(!state.recordingAuthorized() || active);
            // Starting needs a recording authorization and no task running.
            startLive.setDisable(active || !state.recordingAuthorized());
            boolean capturing = live && current.state() == ClassroomSessionState.CAPTURING;
            boolean paused = live && current.state() == ClassroomSessionState.PAUSED;
            pause.setText(paused ? "继续" : "暂停");
            // Pause and stop only apply to a live class that is capturing or paused; imports leave
            // both disabled.
            pause.setDisable(!capturing && !paused);
            stop.setDisable(!capturing && !paused);
            cancel.setDisable(!active);
            importAudio.setDisable(active);
            importVideo.setDisable(active);
            // Switching sessions mid-task would hide the running one and free the workspace for a
            // second start, so the list is locked while a task runs.
            sessions.setDisable(active);
            status.setText(current == null ? "还没有课堂记录"
                    : current.title() + " · " + stateLabel(current.state()) + " · " + current.status());
            status.getStyleClass().setAll("label", current != null
                    && current.state() == ClassroomSessionState.FAILED ? "inline-error" : "status-banner");
            progress.setProgress(current == null ? 0 : current.progress());
            device.setText("音频设备：" + state.deviceStatus());
            renderAttention(state.attentionCue());
            renderMaterials(state.classroomMaterials());
            // History is shown newest first, by start time.
            sessions.getItems().setAll(state.history().stream()
                    .sorted(Comparator.comparing(ClassroomSessionView::startedAt).reversed()).toList());
            // Selecting the current session happens while the flag is still true, so it does not
            // trigger selectSession.
            if (current != null) {
                sessions.getItems().stream().filter(item -> item.id().equals(current.id())).findFirst()
                        .ifPresent(item -> sessions.getSelectionModel().select(item));
            }
            // The transcript and notes follow the end as they grow. The summary keeps the reader's
            // scroll position.
            setText(transcript, transcript(state.transcript(), current), true);
            // Kinds are matched by substring, so any part kind that contains TRANSLATION, or
            // SUMMARY or CHAPTER, lands in that tab.
            setText(translationText, parts(state.contentParts(), kind -> kind.contains("TRANSLATION")), true);
            setText(summaryText, parts(state.contentParts(),
                    kind -> kind.contains("SUMMARY") || kind.contains("CHAPTER")), false);
            setText(notes, state.contentParts().stream()
                    .filter(part -> "USER_NOTE".equals(part.kind()) || "CONFUSION".equals(part.kind()))
                    .map(part -> ("CONFUSION".equals(part.kind()) ? "疑问：" : "笔记：") + part.text())
                    .collect(Collectors.joining("\n")), true);
            translationNotice.setText(state.translationNotice());
            summaryNotice.setText(state.summaryNotice());
            // Mirrors the states in which the service accepts a local retry or a new organization.
            localTranslation.setDisable(current == null || state.route().translation() == Engine.OFF
                    || !List.of(ClassroomSessionState.PAUSED, ClassroomSessionState.READY,
                    ClassroomSessionState.RECOVERABLE, ClassroomSessionState.FAILED,
                    ClassroomSessionState.CANCELLED).contains(current.state()));
            // Organizing again needs a finished current session, some transcript text and a
            // summary engine that is switched on.
            regenerate.setDisable(current == null || active || state.transcript().isEmpty()
                    || state.route().summary() == Engine.OFF);
        } finally {
            rendering = false;
        }
    }

    /**
     * Sessions already present at the first redraw are history and stay quiet; afterwards a
     * session that settles as READY, FAILED or RECOVERABLE raises one notice.
     */
    private void notifyFinished(Snapshot state) {
        for (ClassroomSessionView session : state.history()) {
            // put returns the previous state, or null for a session not seen before. Example:
            // PROCESSING then READY passes, because the earlier state was active, and raises the
            // completion notice. READY then READY is skipped. CANCELLED then anything is skipped,
            // because CANCELLED is not active.
            ClassroomSessionState before = seenStates.put(session.id(), session.state());
            // A session that first appears after the opening redraw, with no earlier state, is
            // still announced if it is READY, FAILED or RECOVERABLE.
            if (!initialized || before == session.state() || (before != null && !activeState(before))) continue;
            switch (session.state()) {
                case READY -> notifier.accept("课堂处理完成", session.title() + "：" + session.status());
                case FAILED, RECOVERABLE -> notifier.accept("课堂处理失败", session.title() + "：" + session.status());
                default -> {
                }
            }
        }
        // Set after the loop, so every session in the first snapshot is recorded but stays silent.
        initialized = true;
    }

    private static boolean activeState(ClassroomSessionState state) {
        // Only the earlier state is checked against this list. A session moving out of one of
        // these states can raise a notice.
        return List.of(ClassroomSessionState.QUEUED, ClassroomSessionState.CAPTURING,
                ClassroomSessionState.PAUSED, ClassroomSessionState.PROCESSING).contains(state);
    }

    private void renderAttention(ClassroomWorkspaceService.AttentionCue cue) {
        // With no cue the card is hidden and unmanaged, so it takes no space. Its children are
        // rebuilt on every redraw.
        attention.setVisible(cue != null);
        attention.setManaged(cue != null);
        attention.getChildren().clear();
        if (cue == null) return;
        Label title = new Label(cue.title());
        title.getStyleClass().addAll("section-title", "danger");
        Label evidence = new Label(cue.evidence());
        evidence.setWrapText(true);
        attention.getChildren().addAll(title, evidence);
        if (!cue.recentContext().isBlank()) attention.getChildren().add(muted("前文：" + cue.recentContext()));
        if (!cue.groundingReady()) attention.getChildren().add(muted("正在检索本课资料…"));
        for (var reference : cue.references()) {
            attention.getChildren().add(muted(reference.title() + " · " + reference.locator() + "：" + reference.snippet()));
        }
        if (!cue.groundingNotice().isBlank()) attention.getChildren().add(muted(cue.groundingNotice()));
        Button dismiss = new Button("知道了");
        dismiss.setId("classroom-attention-dismiss");
        dismiss.setOnAction(event -> act(service::clearAttention));
        attention.getChildren().add(dismiss);
    }

    private void renderMaterials(List<LearningAsset> assets) {
        // Drops ticks for materials that no longer exist, so a removed material is not sent with
        // an import.
        checkedMaterials.retainAll(assets.stream().map(LearningAsset::id).toList());
        materials.getChildren().clear();
        if (assets.isEmpty()) {
            materials.getChildren().add(muted("本课程还没有课件；添加后整理时会引用它们。"));
            return;
        }
        for (LearningAsset asset : assets) {
            // A material can be ticked only when processing is READY and the asset is available.
            boolean usable = "READY".equals(asset.processingState()) && asset.available();
            CheckBox box = new CheckBox(asset.title() + (usable ? "" : " · 尚不可用"));
            box.setDisable(!usable);
            box.setSelected(checkedMaterials.contains(asset.id()));
            // The listener is added after the saved tick is restored, so restoring it does not
            // fire the listener.
            box.selectedProperty().addListener((value, before, after) -> {
                if (after) checkedMaterials.add(asset.id()); else checkedMaterials.remove(asset.id());
            });
            materials.getChildren().add(box);
        }
    }

    private static String transcript(List<TranscriptEvent> events, ClassroomSessionView session) {
        // Times are measured from the session start. Example: a start at 1,000,000 ms and an event
        // at 1,125,500 ms give 125 s, shown as "02:05". Times before the start are clamped to 0,
        // and non-final events end with an ellipsis.
        long origin = session == null ? 0 : session.startedAt().toEpochMilli();
        return events.stream().map(event -> {
            long seconds = Math.max(0, event.getStartedUnixMs() - origin) / 1000;
            return String.format("%02d:%02d  %s%s", seconds / 60, seconds % 60, event.getText(),
                    event.getIsFinal() ? "" : " …");
        }).collect(Collectors.joining("\n"));
    }

    private static String parts(List<StoredPart> parts, Predicate<String> kind) {
        return parts.stream().filter(part -> kind.test(part.kind())).map(StoredPart::text)
                .collect(Collectors.joining("\n\n"));
    }

    /** Only changed text is replaced, so reading is not disturbed; growing logs follow the end. */
    private static void setText(TextArea area, String text, boolean followEnd) {
        // Unchanged text is skipped, which keeps the caret and scroll position where the reader
        // left them.
        if (area.getText().equals(text)) return;
        area.setText(text);
        // A scroll top past the end makes the area show its last lines.
        if (followEnd) area.setScrollTop(Double.MAX_VALUE);
    }

    private static String modeLabel(ClassroomInputMode mode) {
        // The switch lists every constant with no default, so a new mode must get a label here
        // before this compiles.
        return switch (mode) {
            case LIVE_CLASS -> "实时课堂";
            case AUDIO_FILE -> "录音";
            case VIDEO_FILE -> "课程视频";
        };
    }

    private static String stateLabel(ClassroomSessionState state) {
        // Exhaustive over the states with no default, so a new state needs a label here.
        return switch (state) {
            case IDLE -> "空闲";
            case QUEUED -> "排队中";
            case CAPTURING -> "录音中";
            case PAUSED -> "已暂停";
            case PROCESSING -> "处理中";
            case READY -> "已完成";
            case RECOVERABLE -> "可恢复";
            case FAILED -> "失败";
            case CANCELLED -> "已取消";
        };
    }

    private static ComboBox<Engine> engineBox(String id) {
        ComboBox<Engine> box = new ComboBox<>();
        box.setId(id);
        box.getItems().setAll(Engine.values());
        // Also exhaustive, so adding an engine constant requires a label here.
        box.setConverter(converter(engine -> switch (engine) {
            case OFF -> "关闭";
            case LOCAL -> "本机";
            case CLOUD -> "云端";
        }));
        return box;
    }

    private static <T> StringConverter<T> converter(Function<T, String> text) {
        return new StringConverter<>() {
            @Override
            public String toString(T value) {
                // Null is shown as empty. fromString returns null because none of these boxes is
                // made editable.
                return value == null ? "" : text.apply(value);
            }

            @Override
            public T fromString(String value) {
                return null;
            }
        };
    }

    private boolean confirm(String title, String text) {
        // showAndWait blocks on the FX thread. Only OK returns true; Cancel or closing the dialog
        // returns false.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // The owner is set only when the pane is attached to a scene, since getWindow needs one.
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    private static VBox card(String title, Node... children) {
        Label heading = new Label(title);
        heading.getStyleClass().add("section-title");
        VBox card = new VBox(10, heading);
        card.getChildren().addAll(children);
        card.getStyleClass().add("card");
        return card;
    }

    private static FlowPane row(Node... children) {
        // Gaps of 8 px both across and down, with items aligned to the left.
        FlowPane row = new FlowPane(8, 8, children);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Label muted(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("muted");
        return label;
    }

    private static TextArea readOnly(String id, String prompt) {
        TextArea area = new TextArea();
        area.setId(id);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefRowCount(8);
        area.setPromptText(prompt);
        return area;
    }

    @Override
    public void close() {
        // Repeated calls do nothing after the first.
        if (closed) return;
        closed = true;
        // Interrupts a call that is running and discards calls that have not started.
        actions.shutdownNow();
        try {
            // Assigned in the constructor, so it is set whenever close runs.
            subscription.close();
        } catch (Exception ignored) {
            // Unsubscribing only removes a listener; nothing is left to undo.
        }
    }
}

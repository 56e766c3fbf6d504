/*
 * A JavaFX panel that gathers homework files from a file chooser, drag-and-drop or a clipboard
 * paste, reads them one at a time in the background through an Importer, and reports the combined
 * result through a callback. addFiles resolves each path, skips unsupported ones and queues new
 * ones; readNext drains that queue one file after another, returning to the FX thread after each
 * read to store the attachment, add a row and start the next read. refresh rebuilds a Selection
 * from the bound course materials and the files read so far, and passes it to the callback on each
 * change. While the busy flag is set, remove buttons are disabled, and clearSelection and
 * bindExistingAssets throw.
 */
package cn.norlator.student;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

final class HomeworkAttachmentPane extends VBox {
    /**
     * The chooser filter and supported() both use EXTENSIONS; VISION_EXTENSIONS is the smaller set
     * of files that may be passed on as vision images.
     */
    private static final List<String> EXTENSIONS = List.of("pdf", "png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff", "webp", "doc", "docx", "xls", "xlsx");
    private static final List<String> VISION_EXTENSIONS = List.of("png", "jpg", "jpeg", "webp");
    /**
     * Called off the FX thread by readNext; any exception it throws turns that file's row into a
     * failure row.
     */
    interface Importer { StudentRuntime.TutorAttachment read(Path file, String course) throws Exception; }
    /**
     * @param text extracted text for the next tutor request
     * @param assetIds new assets plus already-bound assets
     * @param visionImages separate hosted vision payloads for newly selected images
     * @param boundAssetIds already-bound existing-material assets
     */
    record Selection(String text, List<String> assetIds, List<Path> visionImages, List<String> boundAssetIds) {
        /**
         * Used when no existing materials are bound, so boundAssetIds is an empty list.
         */
        Selection(String text, List<String> assetIds, List<Path> visionImages) {
            this(text, assetIds, visionImages, List.of());
        }
    }

    /**
     * course is read once per file, on the FX thread, just before that file's read starts.
     */
    private final Importer importer; private final Supplier<String> course; private final Consumer<Selection> changed;
    private final boolean hostedVision;
    /**
     * Keyed by absolute normalized path; insertion order fixes the order of the extracted text and
     * of the vision images.
     */
    private final Map<Path, StudentRuntime.TutorAttachment> selected = new LinkedHashMap<>();
    /**
     * Keyed by asset id, so an id that repeats in bindExistingAssets keeps only its last asset.
     */
    private final Map<String, StudentRuntime.TutorAttachment> bound = new LinkedHashMap<>();
    /**
     * queued mirrors queue for fast duplicate checks, and also holds the file being read, because
     * readNext removes a path from queued only after its read completes.
     */
    private final ArrayDeque<Path> queue = new ArrayDeque<>(); private final Set<Path> queued = new HashSet<>();
    /**
     * True from the first queued file until the queue is empty again.
     */
    private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();
    private final Label status = new Label("支持 PDF、照片、Word、Excel；可一次添加多个文件。");
    private final VBox boundRows = new VBox(6), rows = new VBox(6);
    private final TextArea preview = new TextArea();

    HomeworkAttachmentPane(Importer importer, Supplier<String> course, Consumer<Selection> changed, boolean hostedVision) {
        this(importer, course, changed, hostedVision, "homework",
                "把题目图片、PDF 或资料拖到这里", "添加题目或资料（可多选）");
    }

    HomeworkAttachmentPane(Importer importer, Supplier<String> course, Consumer<Selection> changed,
                           boolean hostedVision, String idPrefix, String labelText, String chooserTitle) {
        super(6); this.importer = importer; this.course = course; this.changed = changed;
        this.hostedVision = hostedVision;
        setId(idPrefix + "-file-drop"); getStyleClass().add("homework-drop-zone");
        // requireNonNull makes a missing stylesheet fail at construction with an exception, rather
        // than leaving the panel unstyled.
        getStylesheets().add(Objects.requireNonNull(getClass().getResource("homework.css")).toExternalForm());
        Label title = new Label(labelText); title.getStyleClass().add("section-title"); title.setWrapText(true);
        Button pick = new Button("选择文件"); pick.setId(idPrefix + "-pick-files");
        pick.setAccessibleText("选择多个 PDF、照片、Word 或 Excel 文件");
        pick.setOnAction(e -> {
            FileChooser chooser = new FileChooser(); chooser.setTitle(chooserTitle);
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("题目和资料",
                    EXTENSIONS.stream().map(extension -> "*." + extension).toArray(String[]::new)));
            // The dialog returns null when it is cancelled, so nothing is added.
            List<File> files = chooser.showOpenMultipleDialog(getScene().getWindow());
            if (files != null) addFiles(files.stream().map(File::toPath).toList());
        });
        HBox header = new HBox(10, title, pick); header.setAlignment(Pos.CENTER_LEFT); HBox.setHgrow(title, Priority.ALWAYS);
        title.setMaxWidth(Double.MAX_VALUE); header.setId(idPrefix + "-attachment-header");
        status.setWrapText(true); status.setId(idPrefix + "-file-status"); status.getStyleClass().add("secondary");
        preview.setEditable(false); preview.setWrapText(true); preview.setPrefRowCount(5);
        preview.setId(idPrefix + "-extracted-preview");
        TitledPane details = new TitledPane("查看读到的文字", preview); details.setExpanded(false);
        details.setId(idPrefix + "-extracted-details"); details.setVisible(false); details.setManaged(false);
        // The details pane is hidden and unmanaged, taking no layout space, while the preview is
        // blank.
        preview.textProperty().addListener((o, old, value) -> {
            boolean present = value != null && !value.isBlank();
            details.setVisible(present); details.setManaged(present);
        });
        Label privacy = new Label(hostedVision
                ? "先在本机保存。开始讲解时会让你核对；所选图片只有确认后才上传。"
                : "先在本机读取。开始辅导时，会让你核对本次发送的文字。");
        privacy.setWrapText(true); privacy.getStyleClass().add("secondary");
        boundRows.setId(idPrefix + "-bound-assets");
        getChildren().addAll(header, status, boundRows, rows, details, privacy);
    }

    void installDropTarget(Node target) {
        // Filters run before the target's own handlers; a drag is accepted if at least one dragged
        // file is supported.
        target.addEventFilter(DragEvent.DRAG_OVER, event -> {
            if (event.getDragboard().hasFiles() && event.getDragboard().getFiles().stream().anyMatch(file -> supported(file.toPath()))) {
                event.acceptTransferModes(TransferMode.COPY);
                if (!getStyleClass().contains("drag-active")) getStyleClass().add("drag-active");
                event.consume();
            }
        });
        target.addEventHandler(DragEvent.DRAG_EXITED, event -> getStyleClass().remove("drag-active"));
        // The drop counts as completed only if at least one new file was queued, so a drop of
        // files that are all duplicates or unsupported reports failure.
        target.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
            if (!event.getDragboard().hasFiles()) return;
            int accepted = addFiles(event.getDragboard().getFiles().stream().map(File::toPath).toList());
            getStyleClass().remove("drag-active"); event.setDropCompleted(accepted > 0); event.consume();
        });
        // Shortcut+V adds files from the system clipboard; other pastes pass through.
        target.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getCode() == KeyCode.V
                    && Clipboard.getSystemClipboard().hasFiles()) {
                addFiles(Clipboard.getSystemClipboard().getFiles().stream().map(File::toPath).toList());
                event.consume();
            }
        });
    }

    /** Regular files with one of the supported extensions. */
    static boolean supported(Path path) {
        // getFileName is null for a root path; the empty name then matches no extension.
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        // isRegularFile rules out folders and missing files, and the lower-casing makes the match
        // case-insensitive: "Scan.JPG" becomes "scan.jpg", which ends with ".jpg".
        return Files.isRegularFile(path) && EXTENSIONS.stream().anyMatch(extension -> name.endsWith("." + extension));
    }

    /** @return number of newly queued supported files */
    int addFiles(List<Path> files) {
        int accepted = 0; int rejected = 0;
        for (Path file : files) {
            // Normalizing lets the same file, reached through different relative paths, map to a
            // single key.
            Path path = file.toAbsolutePath().normalize();
            // Folders and unsupported file types are skipped.
            if (!supported(path)) { rejected++; continue; }
            // queued.add is false for a path that is already waiting or being read, so each path
            // is queued once, and paths already in selected are skipped.
            if (!selected.containsKey(path) && queued.add(path)) { queue.add(path); accepted++; }
        }
        if (rejected > 0) {
            Label skipped = new Label("已跳过 " + rejected + " 项：请选择 PDF、照片、Word 或 Excel 文件，不能拖入文件夹。");
            skipped.setWrapText(true); skipped.getStyleClass().add("secondary"); rows.getChildren().add(skipped);
        }
        // The chain starts only when idle; if a read is already running, its readNext picks up the
        // new entries. Skipped-file notices stay in rows until clearSelection.
        if (!busy.get() && !queue.isEmpty()) { busy.set(true); readNext(); }
        else if (accepted == 0 && rejected == 0) status.setText("这些文件已经添加，不会重复读取。");
        return accepted;
    }

    private void readNext() {
        Path path = queue.poll();
        // busy is cleared before refresh, because refresh writes the summary status only when not
        // busy.
        if (path == null) { busy.set(false); refresh(); return; }
        String selectedCourse = course.get();
        status.setText("正在本地读取：" + path.getFileName() + (queue.isEmpty() ? "" : " · 还有 " + queue.size() + " 个文件"));
        // Supplier cannot throw checked exceptions, so the importer's failure is wrapped in a
        // CompletionException and arrives in whenComplete as failure.
        CompletableFuture.supplyAsync(() -> {
            try { return importer.read(path, selectedCourse); } catch (Exception failure) { throw new CompletionException(failure); }
        }).whenComplete((attachment, failure) -> Platform.runLater(() -> {
            // Taking the path out of queued lets the same file be added again later, for example
            // after a failed read.
            queued.remove(path);
            HBox row = new HBox(8); Label name = new Label(); name.setWrapText(true); name.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(name, Priority.ALWAYS);
            if (failure == null) {
                selected.put(path, attachment);
                // If no text was read, an image extension with hosted vision counts as ready for
                // the vision model; any other file asks the user to paste the question.
                boolean visionReady = hostedVision && visionSupported(path);
                name.setText(path.getFileName() + " · " + (attachment.extractedText().isBlank()
                        ? visionReady ? "已添加；开始讲解时由视觉模型读取" : "已保存，但没有读到文字。请粘贴题目，或换一张更清晰的照片。" : "已读取"));
            } else { name.setText(path.getFileName() + " · 读取失败，请检查文件是否能打开后重新添加。"); StartupDiagnostics.record(failure); }
            Button remove = new Button(failure == null ? "移除" : "关闭");
            remove.setAccessibleText("从本次辅导移除 " + path.getFileName() + "，保留原文件");
            // Binding to busy stops rows from being removed while the read chain is running.
            remove.disableProperty().bind(busy);
            // A failed row has no entry in selected, so closing it only removes the row.
            remove.setOnAction(e -> { if (failure == null) selected.remove(path); rows.getChildren().remove(row); refresh(); });
            // The next read starts only from this callback, so files are read strictly one after
            // another.
            row.getChildren().addAll(name, remove); rows.getChildren().add(row); refresh(); readNext();
        }));
    }

    private void refresh() {
        StringBuilder text = new StringBuilder();
        // Bound materials come first in the text, then the files read here, each under a bracketed
        // header; attachments with blank text are left out.
        for (StudentRuntime.TutorAttachment existing : bound.values())
            if (!existing.extractedText().isBlank())
                text.append("【已有资料：").append(existing.title()).append("】\n").append(existing.extractedText()).append("\n\n");
        StringBuilder selectedFilesText = new StringBuilder();
        for (var entry : selected.entrySet()) if (!entry.getValue().extractedText().isBlank()) {
            String part = "【文件：" + entry.getKey().getFileName() + "】\n" + entry.getValue().extractedText() + "\n\n";
            text.append(part); selectedFilesText.append(part);
        }
        // The combined text is capped at 12,000 characters: 15,000 characters gives the first
        // 12,000 and truncated = true. The preview shows only the selected-file text, capped on
        // its own.
        boolean truncated = text.length() > 12_000;
        String current = text.substring(0, Math.min(12_000, text.length()));
        preview.setText(selectedFilesText.substring(0, Math.min(12_000, selectedFilesText.length())));
        // At most the first three vision-capable selected files, in the order they were read.
        List<Path> visionImages = hostedVision
                ? selected.keySet().stream().filter(HomeworkAttachmentPane::visionSupported).limit(3).toList() : List.of();
        // Bound ids come first, then the selected ids; distinct drops an id that appears in both.
        List<String> selectedIds = Stream.concat(bound.keySet().stream(),
                selected.values().stream().map(StudentRuntime.TutorAttachment::assetId)).distinct().toList();
        changed.accept(new Selection(current, selectedIds, visionImages, List.copyOf(bound.keySet())));
        int total = bound.size() + selected.size();
        // While busy, the progress text is left in place.
        if (!busy.get()) status.setText(total == 0 ? "支持 PDF、照片、Word、Excel；可一次添加多个文件。"
                : (bound.isEmpty() ? "" : "已使用 " + bound.size() + " 份现有课程资料；不会重复导入。")
                  + (selected.isEmpty() ? "" : " 已添加 " + selected.size() + " 个文件。")
                  + (current.isBlank() ? (visionImages.isEmpty() ? "还没有读到文字，请在下方粘贴题目。" : "可以直接开始视觉讲解；一次最多使用前三张图片。")
                  : (truncated ? "内容较长，本次先使用前 12000 字；完整原件已保留。" : "可以直接开始讲解，也可以在下方补充要求。")));
    }

    /** Selects already-imported course materials without copying or re-reading them. */
    void bindExistingAssets(List<StudentRuntime.TutorAttachment> assets) {
        if (busy.get()) throw new IllegalStateException("请等待文件读取完成");
        // Replaces the bound set rather than merging; a null list, null entries and entries with a
        // null or blank id are skipped.
        bound.clear();
        if (assets != null) for (var asset : assets)
            if (asset != null && asset.assetId() != null && !asset.assetId().isBlank()) bound.put(asset.assetId(), asset);
        renderBoundRows(); refresh();
    }

    private void renderBoundRows() {
        boundRows.getChildren().clear();
        for (var asset : List.copyOf(bound.values())) {
            Label name = new Label(asset.title() + " · 已绑定现有资料"); name.setWrapText(true); name.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(name, Priority.ALWAYS);
            Button remove = new Button("移除"); remove.setAccessibleText("从本次辅导移除现有资料 " + asset.title());
            // Each remove button drops its id and redraws every bound row.
            remove.setOnAction(event -> { bound.remove(asset.assetId()); renderBoundRows(); refresh(); });
            HBox row = new HBox(8, name, remove); row.getStyleClass().add("inset"); boundRows.getChildren().add(row);
        }
    }

    /**
     * Because busy must be false, the queue is already empty; clearing rows also removes any
     * skipped-file notices.
     */
    void clearSelection() { if (busy.get()) throw new IllegalStateException("请等待文件读取完成"); selected.clear(); bound.clear(); rows.getChildren().clear(); boundRows.getChildren().clear(); refresh(); }
    ReadOnlyBooleanProperty busyProperty() { return busy.getReadOnlyProperty(); }

    private static boolean visionSupported(Path path) {
        // Checks only the extension, unlike supported, which also requires a regular file.
        String name=path.getFileName()==null?"":path.getFileName().toString().toLowerCase(Locale.ROOT);
        return VISION_EXTENSIONS.stream().anyMatch(extension -> name.endsWith("." + extension));
    }
}

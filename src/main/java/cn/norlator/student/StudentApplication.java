package cn.norlator.student;

import cn.norlator.connectors.BlackboardConnector;
import cn.norlator.core.AppDataDirectories;
import cn.norlator.core.NavigationItem;
import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.ClassroomSessionView;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.DailyPlan;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.LearningArtifactType;
import cn.norlator.core.student.LearningArtifactView;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.PlanningPreferences;
import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.SprintPlanView;
import cn.norlator.core.student.StudentPageModel;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.StudyReportView;
import cn.norlator.core.student.TutorSessionView;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService;
import cn.norlator.infrastructure.windows.WindowsStartupRegistration;
import cn.norlator.processing.LearningArtifactDocxExporter;
import cn.norlator.store.AcademicChangeRepository;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.BlackboardCalendarSubscriptionRepository;
import cn.norlator.store.LearningLoopRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.RetentionRepository;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.store.TerminologyRepository;
import cn.norlator.ui.ScrollTuning;
import cn.norlator.ui.ThemeController;
import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javax.imageio.ImageIO;

/**
 * JavaFX entry point for the student workspace. The fields below hold tutor and import state
 * shared by many UI handlers, so they are read and written on the FX application thread.
 */
public final class StudentApplication extends Application {
    @FunctionalInterface
    interface RuntimeFactory {
        StudentRuntime open(Path root) throws Exception;
    }
    enum PageChange { PLANNING, MAIL, MATERIALS, GPA, SETTINGS, BLACKBOARD }
    private record CachedPage(VBox root, Label featureStatus, Button agentToggleButton, VBox agentDrawer) {}
    record StudySelection(String courseId, List<String> allowedAssetIds, long revision) {
        /**
         * Null course id becomes "" and null ids become an empty list. The list is copied as an
         * unmodifiable List.copyOf, and that call rejects null elements with an exception.
         */
        StudySelection { courseId = courseId == null ? "" : courseId; allowedAssetIds = allowedAssetIds == null ? List.of() : List.copyOf(allowedAssetIds); }
    }
    /** Tracks layout generations so that only the newest scheduled scroll-extent refresh stays current. */
    static final class ScrollLayoutGeneration {
        /**
         * scheduled starts at -1 so it never matches a real generation, because advance()
         * pre-increments and the first generation is 1.
         */
        private long current; private long scheduled = -1L;
        /**
         * Each call makes every earlier generation stale.
         */
        long advance() { return ++current; }
        long current() { return current; }
        boolean isCurrent(long generation) { return generation == current; }
        /**
         * Returns true only for the current generation when it is not already scheduled, so
         * repeated layout passes queue at most one refresh per generation. A stale generation is
         * refused even if nothing is pending.
         */
        boolean schedule(long generation) {
            if (!isCurrent(generation) || scheduled == generation) return false;
            scheduled = generation;
            return true;
        }
        /**
         * Clears the pending mark only when it belongs to this generation, so finishing an old one
         * never drops a newer schedule. Callers apply the refresh only when this returns true.
         */
        boolean finish(long generation) {
            if (scheduled == generation) scheduled = -1L;
            return isCurrent(generation);
        }
    }
    private enum HomeworkTaskIntent { EXPLAIN_MATERIAL, UNDERSTAND_QUESTION, PRACTICE_FROM_MATERIAL }
    private static final double FIXED_NAVIGATION_WIDTH = 212;
    private final RuntimeFactory runtimeFactory; private final Object startupLock = new Object(); private volatile boolean stopping; private final CompletableFuture<Void> startupReady = new CompletableFuture<>();
    private static final String SETTINGS_PAGE = "settings";
    private static final String MAIL_PAGE = "mail";

    private StudentRuntime runtime; private VBox content; private VBox pageHost; private ScrollPane mainScroll; private String renderedPage;
    private final PageStateCache<CachedPage> pageCache = new PageStateCache<>(8);
    private final ScrollLayoutGeneration mainScrollLayouts = new ScrollLayoutGeneration();
    private final HomeworkResultView homeworkResultView = new HomeworkResultView(this::refreshMainScrollExtentAfterLayout); private Label featureStatus; private String currentPage = "today"; private Stage primaryStage;
    private Scene primaryScene; private TrayIcon trayIcon; private StudentTrayMenu trayMenu; private SingleInstanceCoordinator singleInstance; private Timeline reminderTimer; private String sourceChangeNotice;
    private AppearancePreferences appearance; private ThemeController theme;
    private final Map<String, Button> navigationButtons = new LinkedHashMap<>(); private Label navigationAccountStatus; private VBox homeworkSubnavigation; private Button homeworkNavigationButton; private Label shellContextLabel; private Label shellTitleLabel; private Button shellAgentButton; private boolean offerBlackboardFirstUse;
    private ClassroomWorkspaceService classroomWorkspace; private ClassroomWorkspacePane classroomWorkspacePane; private MobileCompanionServer mobileCompanion; private ImportantRemindersPane importantReminders; private String lastProcessedReviewId; private String lastProcessedReviewTitle;
    private HomeworkTutorService homeworkTutor; private Node homeworkPage; private HomeworkTaskIntent homeworkIntent = HomeworkTaskIntent.UNDERSTAND_QUESTION; private Runnable homeworkIntentUiRefresh = () -> {}; private Runnable homeworkSelectionRefresh = () -> {}; private String activeTutorSession = ""; private boolean activeTutorGraded = true; private String tutorAttachmentText = ""; private List<String> tutorAttachmentAssetIds = List.of(); private Button agentToggleButton; private List<Path> tutorAttachmentImages = List.of(); private List<TutorSourceSectioner.Section> tutorSourceSections = List.of(); private int tutorSourceSectionIndex; private String tutorAttemptAttachmentText = ""; private List<String> tutorAttemptAttachmentAssetIds = List.of(); private List<Path> tutorAttemptAttachmentImages = List.of(); private boolean tutorImportBusy; private boolean tutorAttemptImportBusy; private CompletableFuture<?> activeTutorRequest; private VBox agentDrawer; private String lastNotificationPage = "today";
    private boolean backgroundStartup; private boolean verifyUi; private String learningCourseId = ""; private String learningAssetId = ""; private boolean openMaterialsManagerOnNextRender; private volatile StudySelection studySelection = new StudySelection("", List.of(), 0);

    /**
     * With the verifyUi property set, the runtime is built on a UTC system clock. Otherwise the
     * single-argument constructor is used.
     */
    public StudentApplication() { this(Boolean.getBoolean("academic.student.verifyUi") ? root -> new StudentRuntime(root, Clock.systemUTC()) : StudentRuntime::new); }
    StudentApplication(RuntimeFactory factory) { this.runtimeFactory = factory; }
    CompletableFuture<Void> whenReady() { return startupReady; }


    public static void main(String[] args) throws Exception {
        ProcessHandle.current().info().command().ifPresent(command -> ReliableStoragePolicy.requireAllowed(Path.of(command), "学业助手程序"));
        if (Arrays.asList(args).contains("--verify")) {
            Path dir = Files.createTempDirectory("academic-hub-packaged-verify-");
            // The check fails unless the fresh database opens writable at schema version 20. The
            // temporary directory is not deleted afterwards.
            try (LocalDatabase database = new LocalDatabase(dir, ProductDefinitions.STUDENT)) { if (!database.initialize().join().writable() || database.state().schemaVersion() != 20) throw new IllegalStateException("packaged schema verification failed"); System.out.println("ACADEMIC_HUB_APP_IMAGE_OK schema=20 java=" + Runtime.version().feature()); }
            return;
        }
        if (Arrays.asList(args).contains("--verify-dashscope")) { Path root = candidateProductRoot(); try (StudentRuntime runtime = new StudentRuntime(root)) { runtime.verifyDashscope(); System.out.println("DASHSCOPE_CONNECTION_OK credential=windows-vault endpoint=https"); } return; }
        if (uiVerification(args)) {
            // UI verification runs only under the commercial-beta build channel, because the
            // checks in beginUiVerification look for commercial-only nodes.
            if (!"commercial-beta".equalsIgnoreCase(System.getProperty("academic.build.channel", ""))) throw new IllegalStateException("--verify-ui requires the packaged commercial-beta launcher configuration");
            Path verifyRoot = Files.createTempDirectory("academic-hub-packaged-ui-verify-");
            // These properties must be set before launch(), because start() and showWorkspace()
            // read them: onboarding is skipped and the data root is a throwaway temporary
            // directory.
            System.setProperty("academic.student.root", verifyRoot.toString()); System.setProperty("academic.student.skipOnboarding", "true"); System.setProperty("academic.student.skipNativeWarmup", "true"); System.setProperty("academic.student.verifyUi", "true"); System.setProperty("academic.edition", "commercial");
            // An explicit snapshot path wins. Otherwise the capture goes to workspace.png in the
            // temporary root.
            System.setProperty("academic.verifyUi.capture", uiVerificationCapture(args).map(Path::toString).orElse(verifyRoot.resolve("workspace.png").toString()));
        }
        launch(args);
    }
    static boolean uiVerification(String[] args) { return Arrays.stream(args).anyMatch(arg->"--verify-ui".equalsIgnoreCase(arg)); }
    static Optional<Path> uiVerificationCapture(String[] args) {
        // The prefix match ignores case and the value is stripped, and a blank value is skipped.
        // For example "--VERIFY-UI-SNAPSHOT= out/a.png " gives out/a.png, and only the first
        // usable match counts.
        return Arrays.stream(args).filter(text -> text.regionMatches(true, 0, "--verify-ui-snapshot=", 0, "--verify-ui-snapshot=".length())).map(text -> text.substring("--verify-ui-snapshot=".length()).strip()).filter(text -> !text.isBlank()).map(Path::of).findFirst();
    }
    private static Path candidateProductRoot() {
        // The system property wins over the environment variable, and a blank value counts as
        // unset.
        String configured = System.getProperty("academic.student.root", ""); if (configured.isBlank()) configured = System.getenv().getOrDefault("ACADEMIC_HUB_STUDENT_ROOT", "");
        if (!configured.isBlank()) return ReliableStoragePolicy.requireAllowed(Path.of(configured), "程序资料库");
        // When LOCALAPPDATA is missing or blank, the fallback is user.home/AppData/Local.
        String local = System.getenv("LOCALAPPDATA"); Path base = local == null || local.isBlank() ? Path.of(System.getProperty("user.home"), "AppData", "Local") : Path.of(local);
        // The channel picks a separate data folder, so commercial-beta, candidate and default
        // builds never share a database. The channel is matched ignoring case.
        String distribution = "commercial-beta".equalsIgnoreCase(System.getProperty("academic.build.channel", "")) ? "commercial-beta" : "candidate".equalsIgnoreCase(System.getProperty("academic.build.channel", ""))?"StudentAssistant-Candidate":"StudentAssistant";
        return ReliableStoragePolicy.requireAllowed(base.resolve("NorlaTor").resolve(distribution), "程序资料库");
    }

    /**
     * Startup order matters: the single-instance lock is taken before any window shows, and a
     * second process exits at once so that only the owner opens the store. The runtime opens off
     * the FX thread, and under startupLock a runtime that finishes after stop() began is closed
     * instead of published, so it is never leaked or left half attached.
     */
    @Override public void start(Stage stage) throws Exception { primaryStage=stage; Application.Parameters parameters=getParameters(); List<String> arguments=parameters==null?List.of():parameters.getRaw(); backgroundStartup=backgroundStartup(arguments); verifyUi=arguments.stream().anyMatch(arg->"--verify-ui".equalsIgnoreCase(arg)); Platform.setImplicitExit(false); Path root=productRoot(); singleInstance=SingleInstanceCoordinator.acquire(root,()->Platform.runLater(()->{stage.show();stage.toFront();stage.requestFocus();})); if(!singleInstance.owner()){Platform.exit();return;} stage.setTitle("学业助手 · "+buildLabel()); stage.setMinWidth(880); stage.setMinHeight(620); stage.getIcons().add(new Image(StudentApplication.class.getResourceAsStream("/icons/academic-hub.png"))); Label title=new Label("学业助手"); title.setStyle("-fx-font-size: 28px; -fx-text-fill: #e8edf4;"); Label progressText=new Label("正在打开你的学习工作区…"); progressText.setStyle("-fx-text-fill: #bdc6d4;"); ProgressIndicator progress=new ProgressIndicator(); progress.setMaxSize(36,36); progress.setAccessibleText("正在加载学习工作区"); VBox loading=new VBox(18,title,progress,progressText); loading.setAlignment(Pos.CENTER); loading.setId("startup-loading"); loading.setStyle("-fx-background-color: #10151d; -fx-font-family: 'Microsoft YaHei UI'; -fx-font-size: 15px;"); primaryScene=new Scene(loading,1260,800,Color.web("#10151D")); stage.setScene(primaryScene); theme=new ThemeController(primaryScene,stage,new AppearancePreferences(ThemeMode.DARK,DensityMode.STANDARD,true)); loading.applyCss(); loading.layout(); stage.setOnCloseRequest(event -> exitOnWindowClose(event)); if(!backgroundStartup) stage.show(); if(verifyUi) beginUiVerification(stage); CompletableFuture.runAsync(()->{ try { StudentRuntime opened=runtimeFactory.open(root); synchronized(startupLock){if(stopping){opened.close();return;} runtime=opened;} Platform.runLater(()->{if(stopping)return; try{showWorkspace(stage);startupReady.complete(null);}catch(Throwable failure){showStartupFailure(loading,progressText,progress,failure);}});} catch(Throwable failure){Platform.runLater(()->{if(!stopping)showStartupFailure(loading,progressText,progress,failure);});}}); }

    /**
     * Records the failure and replaces the spinner with an exit button. It also fails
     * startupReady, so a UI verification waiting on whenReady() ends with exit code 2 instead of
     * timing out.
     */
    private void showStartupFailure(VBox loading, Label status, ProgressIndicator progress, Throwable failure) { StartupDiagnostics.record(failure); progress.setVisible(false); progress.setManaged(false); status.setText("暂时无法打开学习工作区，请退出后重试。已有资料会保留。"); Button close=new Button("退出"); close.setOnAction(event->exitOnStartupFailure(event)); loading.getChildren().add(close); primaryStage.getScene().setRoot(loading); startupReady.completeExceptionally(failure); }
    /**
     * The planning refresh callback may fire from any thread, so it hops to the FX thread and does
     * nothing once stopping is set. It redraws only when "today" is the page on screen.
     */
    private void showWorkspace(Stage stage) throws Exception { homeworkTutor = new HomeworkTutorService(runtime); classroomWorkspace = new ClassroomWorkspaceService(runtime); runtime.onPlanningRefresh(() -> Platform.runLater(() -> { if (stopping) return; pagesChanged(PageChange.PLANNING); if ("today".equals(currentPage) && content != null) renderPage("today"); })); AppearancePreferences stored=runtime.appearance();
        // Density is reset to standard on startup; the stored theme mode is kept.
        appearance=new AppearancePreferences(stored.themeMode(), DensityMode.STANDARD, true); if(!appearance.equals(stored)) runtime.updateAppearance(appearance); boolean onboarding=!backgroundStartup&&!Boolean.getBoolean("academic.student.skipOnboarding"); offerBlackboardFirstUse=runtime.commercialEdition()&&onboarding&&runtime.claimBlackboardFirstLaunch(); BorderPane root=new BorderPane(); root.getStyleClass().add("app-shell");
        // Navigation is built before the first renderPage, which may refer to the navigation
        // buttons.
        VBox nav=createNavigation(); runtime.classroomPreferences(); pageHost=new VBox(); pageHost.setFillWidth(true); pageHost.getStyleClass().add("page-host");
        Region pageBottomSafeArea=new Region(); pageBottomSafeArea.setId("page-bottom-safe-area"); pageBottomSafeArea.getStyleClass().add("page-bottom-safe-area"); pageBottomSafeArea.setMouseTransparent(true);
        // The bottom safe-area region ignores the mouse so that it adds scroll room without
        // catching clicks.
        VBox scrollPage=new VBox(pageHost,pageBottomSafeArea); scrollPage.setFillWidth(true); scrollPage.getStyleClass().add("main-scroll-content"); mainScroll=ScrollTuning.install(new ScrollPane(scrollPage)); mainScroll.setFitToWidth(true); mainScroll.setPannable(true); mainScroll.setId("main-scroll"); mainScroll.getStyleClass().add("main-scroll"); mainScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); mainScroll.setAccessibleText("当前页面内容，可使用键盘滚动");
        scrollPage.layoutBoundsProperty().addListener((observable,before,after)->refreshScrollOnHeightChange(observable,before,after));
        // The scene is reused, with only its root swapped, so the ThemeController bound to
        // primaryScene still applies. The reminders rail is sized from the current scene width
        // before the swap. Tray and reminder timer are skipped during UI verification, so that run
        // holds no background hooks.
        importantReminders=new ImportantRemindersPane(runtime,classroomWorkspace,this::runImportantReminderAction,()->currentPage,this::createAgentDrawer); importantReminders.setId("global-right-rail"); SplitPane workspace=new SplitPane(mainScroll,importantReminders); workspace.setId("main-workspace-split"); workspace.getStyleClass().add("main-workspace-split"); SplitPane.setResizableWithParent(importantReminders,false); BorderPane mainShell=new BorderPane(); mainShell.setId("main-shell"); mainShell.setLeft(nav); if(runtime.modernLearningUi()){BorderPane learningShell=new BorderPane();learningShell.getStyleClass().add("learning-workspace");learningShell.setCenter(workspace);mainShell.setCenter(learningShell);}else mainShell.setCenter(workspace); root.setCenter(mainShell); renderPage(currentPage); stage.setTitle("学业助手 · "+buildLabel()); stage.setMinWidth(880); stage.setMinHeight(620);Scene scene=primaryScene;importantReminders.startAtMinimumExpandedWidth(scene.getWidth());scene.setRoot(root);scene.widthProperty().addListener((observable,before,after)->adaptShellOnWidth(observable,before,after));theme.apply(appearance);adaptShell(scene.getWidth());root.applyCss();root.layout();stage.setOnCloseRequest(event->hideToTrayOnClose(stage,event)); if(!verifyUi){installTray(); startReminderTimer();} if(!backgroundStartup) stage.show(); if(onboarding&&!runtime.commercialEdition()) Platform.runLater(()->{if(runtime.claimBlackboardFirstLaunch())openDedicatedBlackboardBrowser((Button)scene.lookup("#nav-blackboard-browser"));}); if(!verifyUi){Platform.runLater(this::offerPackagedStartupRegistration); Platform.runLater(this::checkCommercialUpdateInBackground);}}

    /**
     * A 30-second timeout guards the wait for startup. The workspace counts as complete only when
     * all five named nodes exist and the stage is showing. The snapshot is copied pixel by pixel
     * into an ARGB image for ImageIO, and a false return from write() means no PNG writer was
     * found.
     */
    private void beginUiVerification(Stage stage) { PauseTransition timeout = new PauseTransition(Duration.seconds(30)); timeout.setOnFinished(event -> failOnUiVerificationTimeout(stage, event)); timeout.play(); whenReady().whenComplete((ignored, startupFailure) -> Platform.runLater(() -> { timeout.stop(); if (startupFailure != null) { finishUiVerification(stage, startupFailure); return; } try { Scene scene = stage.getScene(); if (!stage.isShowing() || scene == null || scene.lookup("#main-shell") == null || scene.lookup("#main-navigation") == null || scene.lookup("#nav-blackboard-browser") == null || scene.lookup("#commercial-account-sidebar") == null || scene.lookup("#commercial-feedback") == null) throw new AssertionError("actual commercial workspace is incomplete"); scene.getRoot().applyCss(); scene.getRoot().layout(); Path capture=Path.of(System.getProperty("academic.verifyUi.capture")); Path parent=capture.toAbsolutePath().normalize().getParent(); if(parent!=null)Files.createDirectories(parent); var snapshot=scene.snapshot(null); BufferedImage buffered=new BufferedImage((int)snapshot.getWidth(),(int)snapshot.getHeight(),BufferedImage.TYPE_INT_ARGB); for(int y=0;y<buffered.getHeight();y++)for(int x=0;x<buffered.getWidth();x++)buffered.setRGB(x,y,snapshot.getPixelReader().getArgb(x,y)); if(!ImageIO.write(buffered,"png",capture.toFile()))throw new IllegalStateException("PNG writer unavailable"); System.out.println("ACADEMIC_HUB_PACKAGED_UI_OK channel="+System.getProperty("academic.build.channel","")+" snapshot="+capture.toAbsolutePath()); finishUiVerification(stage, null); } catch (Throwable failure) { finishUiVerification(stage, failure); } })); }

    private void finishUiVerification(Stage stage, Throwable failure) {
        if (failure != null) failure.printStackTrace(System.err);
        // A failure from stop() is reported only when there was no earlier failure, so the first
        // cause decides the exit code.
        try{stop();}catch(Throwable stopFailure){if(failure==null){failure=stopFailure;stopFailure.printStackTrace(System.err);}}stage.hide();
        // System.exit is needed because implicit exit was turned off in start(). Exit code 0 means
        // success and 2 means any failure.
        Platform.exit(); System.exit(failure == null ? 0 : 2); }

    /**
     * The flag is matched ignoring case. With it the window stays hidden and onboarding is
     * skipped.
     */
    static boolean backgroundStartup(List<String> arguments) { return arguments.stream().anyMatch(argument -> "--background".equalsIgnoreCase(argument)); }

    private void checkCommercialUpdateInBackground() {
        // Nothing is checked when automatic checks are disabled or shutdown has begun.
        if (!CommercialUpdateService.canCheckAutomatically() || stopping) {
            return;
        }
        CommercialUpdateService updater = CommercialUpdateService.packaged(runtime.productRoot());
        CompletableFuture.supplyAsync(() -> {
            try {
                return updater.check();
            } catch (Exception unavailable) {
                StartupDiagnostics.record(unavailable);
                return Optional.<CommercialUpdateService.Manifest>empty();
            }
        }).thenAccept(candidate -> candidate.ifPresent(manifest -> Platform.runLater(() -> {
            // The stopping flag is read again on the FX thread, because shutdown may have begun
            // while the check ran in the background.
            if (!stopping) {
                installCommercialUpdate(updater, manifest);
            }
        })));
    }

    private void installCommercialUpdate(CommercialUpdateService updater, CommercialUpdateService.Manifest manifest) {
        Dialog<ButtonType> progress = new Dialog<>();
        progress.setTitle("学业助手自动更新");
        progress.setHeaderText("正在更新到 " + manifest.version());
        Label detail = secondary("正在连接下载服务……\n完成后软件会自动重启；课程、笔记、登录信息和本地资料不会被覆盖。");
        detail.setWrapText(true);
        ProgressBar indicator = new ProgressBar(-1.0);
        indicator.setMaxWidth(Double.MAX_VALUE);
        ButtonType cancelUpdate = new ButtonType("取消下载", ButtonBar.ButtonData.CANCEL_CLOSE);
        progress.getDialogPane().getButtonTypes().add(cancelUpdate);
        progress.getDialogPane().setContent(new VBox(14, indicator, detail));
        if (primaryStage != null) {
            progress.initOwner(primaryStage);
        }
        styleDialog(progress);
        progress.show();

        AtomicBoolean cancelled = new AtomicBoolean(false);
        // An event filter runs before the dialog's default button handling, so cancel can be
        // intercepted before the dialog closes.
        Button cancelButton = (Button) progress.getDialogPane().lookupButton(cancelUpdate);
        cancelButton.addEventFilter(ActionEvent.ACTION,
                event -> cancelCommercialDownload(cancelled, cancelButton, detail, event));
        progress.setOnCloseRequest(event -> cancelOnDialogClose(cancelButton, event));

        CompletableFuture.supplyAsync(() -> {
            try {
                return updater.prepare(manifest,
                        (phase, completed, total) -> Platform.runLater(() -> {
                            // Progress updates that arrive after cancellation are dropped, so they
                            // cannot overwrite what the cancel handler shows or move the bar
                            // again.
                            if (cancelled.get()) {
                                return;
                            }
                            // A non-positive total means the size is unknown, so the bar goes
                            // indeterminate (-1). Otherwise the ratio is clamped to 0..1; for
                            // example, 5 MiB of 10 MiB gives 0.5 and "5.0 / 10.0 MB（50%）".
                            double ratio = total <= 0
                                    ? -1.0
                                    : Math.max(0.0, Math.min(1.0, completed / (double) total));
                            indicator.setProgress(ratio);
                            String amount = String.format(Locale.ROOT,
                                    "%.1f / %.1f MB（%.0f%%）",
                                    completed / 1_048_576.0,
                                    total / 1_048_576.0,
                                    ratio * 100.0);
                            detail.setText(phase + "：" + amount
                                    + "\n完成后软件会自动重启；课程、笔记、登录信息和本地资料不会被覆盖。");
                        }),
                        cancelled::get);
            } catch (Exception failure) {
                // Checked exceptions are wrapped so they reach whenComplete as the failure
                // argument instead of escaping the supplier.
                throw new CompletionException(failure);
            }
        }).whenComplete((prepared, failure) -> Platform.runLater(() -> {
            // The close-request handler is removed first so this programmatic close is not blocked
            // or redirected by the cancel logic.
            progress.setOnCloseRequest(null);
            progress.close();
            // A cancelled update ends quietly, without an error dialog and without applying
            // anything.
            if (cancelled.get()) {
                return;
            }
            if (failure != null) {
                showError("自动更新未完成", safeFailure(failure)
                        + "\n当前版本没有改变；下次启动会自动重试。");
                return;
            }
            try {
                // The application exits only after the apply-and-restart step has launched; if
                // launching throws, the app keeps running on the current version.
                updater.launchApplyAndRestart(prepared);
                Platform.exit();
            } catch (Exception launchFailure) {
                showError("自动更新未完成",
                        "无法启动更新程序，当前版本没有改变；下次启动会自动重试。");
            }
        }));
    }

    private void adaptShell(double width) {
        importantReminders.adaptToWindowWidth(width);
        // Windows narrower than 1080 px get tighter side padding; the bottom padding is always 0.
        boolean compact = width < 1_080;
        content.setPadding(compact ? new Insets(22, 20, 0, 20) : new Insets(30, 34, 0, 34));
    }

    private HBox createWorkspaceTopbar() {
        shellContextLabel = new Label(runtime.commercialEdition() ? "NorlaTor · 商业内测" : "NorlaTor · 个人工作区");
        shellContextLabel.getStyleClass().add("shell-context");
        shellTitleLabel = new Label(navigationLabel(currentPage));
        shellTitleLabel.getStyleClass().add("shell-title");
        VBox location = new VBox(1, shellContextLabel, shellTitleLabel);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        shellAgentButton = responsiveButton("问个人助理");
        shellAgentButton.setId("personal-agent-open");
        shellAgentButton.setAccessibleText("展开个人助理");
        shellAgentButton.setOnAction(event -> toggleAgentFromTopbar(event));

        Button tutor = responsiveButton("Tutor");
        tutor.setId("shell-open-tutor");
        tutor.setAccessibleText("展开右侧栏并打开 Tutor");
        tutor.setOnAction(event -> openTutorFromTopbar(event));
        
        Button reminders = responsiveButton("提醒");
        reminders.setId("shell-open-reminders");
        reminders.setAccessibleText("展开右侧栏并查看重要提醒");
        reminders.setOnAction(event -> openRemindersFromTopbar(event));
        
        HBox topbar = new HBox(10, location, spacer, shellAgentButton, tutor, reminders);
        topbar.setAlignment(Pos.CENTER_LEFT);
        topbar.getStyleClass().add("workspace-topbar");
        return topbar;
    }

    private VBox createNavigation() {
        Label mark = new Label("A");
        mark.getStyleClass().add("brand-mark");
        // The mark is mouse-transparent, so clicks pass through to whatever lies beneath it.
        mark.setMouseTransparent(true);
        Label brand = new Label("NorlaTor");
        brand.getStyleClass().add("brand");
        Label sub = new Label("学习任务台");
        sub.getStyleClass().add("sidebar-meta");
        VBox brandCopy = new VBox(0, brand, sub);
        HBox brandRow = new HBox(10, mark, brandCopy);
        brandRow.setAlignment(Pos.CENTER_LEFT);

        Label sectionLabel = new Label("学习工作区");
        sectionLabel.getStyleClass().add("sidebar-section-label");

        VBox navigation = new VBox(7, brandRow, sectionLabel);
        navigation.setPadding(new Insets(20, 14, 18, 14));
        navigation.setId("main-navigation");
        // Min, pref and max are all 212, so the sidebar never resizes with the window.
        navigation.setMinWidth(FIXED_NAVIGATION_WIDTH);
        navigation.setPrefWidth(FIXED_NAVIGATION_WIDTH);
        navigation.setMaxWidth(FIXED_NAVIGATION_WIDTH);
        navigation.getStyleClass().add("sidebar");
        for (NavigationItem item : mainNavigationItems()) {
            Button button = new Button(navigationLabel(item.id()));
            button.setId("nav-" + item.id());
            button.setMaxWidth(Double.MAX_VALUE);
            button.setAlignment(Pos.CENTER_LEFT);
            button.setFocusTraversable(true);
            button.getStyleClass().add("nav-button");
            button.setAccessibleText(item.label() + " 主入口");
            navigationButtons.put(item.id(), button);
            // Only the modern layout gets the expandable homework group; otherwise homework is a
            // plain button and the subnavigation stays null.
            if ("homework".equals(item.id()) && runtime.modernLearningUi()) {
                homeworkNavigationButton = button;
                homeworkSubnavigation = new VBox(2,
                        homeworkShortcut("讲懂这份资料", "explain"),
                        homeworkShortcut("帮我弄懂一道题", "understand"),
                        homeworkShortcut("根据资料出题练习", "practice"));
                homeworkSubnavigation.setId("homework-navigation-shortcuts");
                homeworkSubnavigation.getStyleClass().add("homework-subnavigation");
                // The shortcuts start collapsed and take no layout space until expanded.
                setHomeworkNavigationExpanded(false);
                button.setOnAction(event -> toggleHomeworkNavigation(item, event));
                VBox group = new VBox(2, button, homeworkSubnavigation);
                group.getStyleClass().add("navigation-group");
                navigation.getChildren().add(group);
            } else {
                button.setOnAction(event -> navigateFromHomework(item, event));
                navigation.getChildren().add(button);
            }
        }

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        Button blackboardBrowser = new Button("打开 Blackboard");
        blackboardBrowser.setId("nav-blackboard-browser");
        blackboardBrowser.setMaxWidth(Double.MAX_VALUE);
        blackboardBrowser.setAlignment(Pos.CENTER_LEFT);
        blackboardBrowser.setFocusTraversable(true);
        blackboardBrowser.setAccessibleText("使用学业助手专用浏览器打开 Blackboard");
        blackboardBrowser.getStyleClass().add("nav-button");
        blackboardBrowser.setOnAction(event -> openBlackboardBrowserFromNav(blackboardBrowser, event));

        Button settings = new Button("设置");
        settings.setId("nav-settings");
        settings.setMaxWidth(Double.MAX_VALUE);
        settings.setAlignment(Pos.CENTER_LEFT);
        settings.setFocusTraversable(true);
        settings.setAccessibleText("设置主入口");
        settings.getStyleClass().add("nav-button");
        settings.setOnAction(event -> openSettingsFromNavigation(event));
        // Settings is registered under its own key so it can be looked up like the main pages,
        // although it is not in mainNavigationItems.
        navigationButtons.put("settings", settings);
        Label privacy = new Label("本机工作区 · 只读连接");
        privacy.getStyleClass().add("sidebar-meta");
        privacy.setWrapText(true);
        Button feedback = new Button("反馈与帮助");
        feedback.setId("commercial-feedback");
        feedback.setAccessibleText("反馈问题、提出建议或保存反馈草稿");
        feedback.setMaxWidth(Double.MAX_VALUE);
        feedback.setAlignment(Pos.CENTER_LEFT);
        feedback.getStyleClass().add("nav-button");
        feedback.setOnAction(event -> showFeedback(event));

        VBox utility = new VBox(5);
        utility.getStyleClass().add("sidebar-utility");
        if (runtime.commercialEdition()) {
            settings.setText("账号与设置");
            navigationAccountStatus = new Label("");
            navigationAccountStatus.setId("commercial-account-sidebar");
            navigationAccountStatus.setWrapText(true);
            navigationAccountStatus.getStyleClass().add("sidebar-meta");
            // The label is filled immediately so the sidebar never shows the empty placeholder
            // text.
            refreshNavigationAccountStatus();
            utility.getChildren().addAll(
                    navigationAccountStatus,
                    blackboardBrowser,
                    settings,
                    feedback,
                    privacy);
        } else {
            utility.getChildren().addAll(blackboardBrowser, settings, feedback, privacy);
        }
        navigation.getChildren().addAll(spacer, utility);
        return navigation;
    }

    private Button homeworkShortcut(String label, String intent) {
        Button shortcut = new Button(label);
        shortcut.setId("homework-shortcut-" + intent);
        shortcut.setMaxWidth(Double.MAX_VALUE);
        shortcut.setAlignment(Pos.CENTER_LEFT);
        shortcut.setFocusTraversable(true);
        shortcut.setAccessibleText(label + "，打开作业辅导并选择此模式");
        shortcut.getStyleClass().add("homework-subnav-button");
        shortcut.setOnAction(event -> openHomeworkShortcut(intent, shortcut, event));
        return shortcut;
    }

    private void openHomeworkIntent(String intent, Button selectedShortcut) {
        navigateToPage("homework");
        setHomeworkNavigationExpanded(true);
        if (homeworkSubnavigation != null) {
            // The clicked button is highlighted first; selectHomeworkIntent then re-syncs the
            // highlight from the chosen intent.
            homeworkSubnavigation.getChildren().stream()
                    .filter(Button.class::isInstance)
                    .map(Button.class::cast)
                    .forEach(button -> {
                        button.getStyleClass().remove("selected");
                        if (button == selectedShortcut) {
                            button.getStyleClass().add("selected");
                        }
                    });
        }
        selectHomeworkIntent(intent);
        if (mainScroll != null) {
            // The main page scrolls back to the top so the newly chosen mode is visible.
            mainScroll.setVvalue(0);
        }
    }

    private void selectHomeworkIntent(String intent) {
        // A null or unknown intent falls back to UNDERSTAND_QUESTION, which matches the field's
        // initial value.
        homeworkIntent = switch (intent == null ? "" : intent) {
            case "explain" -> HomeworkTaskIntent.EXPLAIN_MATERIAL;
            case "practice" -> HomeworkTaskIntent.PRACTICE_FROM_MATERIAL;
            default -> HomeworkTaskIntent.UNDERSTAND_QUESTION;
        };
        syncHomeworkShortcutSelection();
        // This is a no-op until a page installs its own refresh callback.
        homeworkIntentUiRefresh.run();
    }

    private void syncHomeworkShortcutSelection() {
        if (homeworkSubnavigation == null) {
            return;
        }
        homeworkSubnavigation.getChildren().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .forEach(button -> {
                    button.getStyleClass().remove("selected");
                    // This relies on every child having an id built by homeworkShortcut with the
                    // "homework-shortcut-" prefix; the remainder is the intent key.
                    String intent = button.getId().substring("homework-shortcut-".length());
                    if (homeworkIntentSelected(intent)) {
                        button.getStyleClass().add("selected");
                    }
                });
    }

    boolean homeworkIntentSelected(String intent) {
        // This must stay consistent with the mapping in selectHomeworkIntent, or the highlighted
        // shortcut will disagree with the active intent.
        HomeworkTaskIntent expected = switch (intent == null ? "" : intent) {
            case "explain" -> HomeworkTaskIntent.EXPLAIN_MATERIAL;
            case "practice" -> HomeworkTaskIntent.PRACTICE_FROM_MATERIAL;
            default -> HomeworkTaskIntent.UNDERSTAND_QUESTION;
        };
        return homeworkIntent == expected;
    }

    int homeworkIntentCount() {
        // This reports how many homework modes exist, matching the three shortcuts built in
        // createNavigation.
        return HomeworkTaskIntent.values().length;
    }

    private void setHomeworkNavigationExpanded(boolean expanded) {
        if (homeworkSubnavigation == null) {
            return;
        }
        homeworkSubnavigation.setVisible(expanded);
        // Managed is switched together with visible, so a hidden group leaves no gap in the
        // sidebar.
        homeworkSubnavigation.setManaged(expanded);
        if (expanded) {
            // Selection is re-synced on expand because the intent may have changed while the group
            // was hidden.
            syncHomeworkShortcutSelection();
        }
        if (homeworkNavigationButton != null) {
            homeworkNavigationButton.setText(expanded ? "作业辅导  ▴" : "作业辅导  ▾");
            homeworkNavigationButton.setAccessibleText(
                    "作业辅导主入口，" + (expanded ? "已展开" : "已收起"));
        }
    }

    private static String navigationLabel(String pageId) {
        return switch (pageId) {
            case "today" -> "今天";
            case "mail" -> "邮件";
            case "classroom" -> "课堂";
            case "homework" -> "作业辅导";
            case "course-materials" -> "学习/复习";
            case "gpa-risk" -> "成绩/风险";
            case "settings" -> "设置";
            // Unknown page ids are shown as the raw id rather than failing.
            default -> pageId;
        };
    }

    private List<NavigationItem> mainNavigationItems() {
        if (!runtime.modernLearningUi()) {
            return ProductDefinitions.STUDENT.navigation();
        }
        List<String> order = List.of("today", "classroom", "course-materials", "homework", "mail", "gpa-risk");
        ArrayList<NavigationItem> items = new ArrayList<>(ProductDefinitions.STUDENT.navigation());
        // Mail is appended here, so it appears only in the modern layout.
        items.add(new NavigationItem("mail", "邮件"));
        // Items are ordered by their position in the list above. An id that is missing from it
        // gets index -1 and sorts first, and the stable sort keeps such items in their original
        // order.
        return items.stream()
                .sorted(Comparator.comparingInt(item -> order.indexOf(item.id())))
                .toList();
    }

    private void refreshNavigationAccountStatus() {
        if (navigationAccountStatus == null) {
            return;
        }
        String email = runtime.commercialEmail();
        // A blank email counts as logged out; local data remains available either way.
        navigationAccountStatus.setText(email.isBlank()
                ? "未登录 · 本地资料可用"
                : "已登录 · " + maskedEmail(email));
        navigationAccountStatus.setAccessibleText(email.isBlank()
                ? "商业学习服务尚未登录"
                : "商业学习服务已登录");
    }

    private static String maskedEmail(String email) {
        int at = email.indexOf('@');
        // The address is returned unchanged when there is no '@' (-1), or when the '@' is at index
        // 0 or 1.
        if (at <= 1) {
            return email;
        }
        int visible = Math.min(3, at);
        return email.substring(0, visible) + "***" + email.substring(at);
    }

    static List<String> affectedPages(PageChange change) {
        return switch (change) {
            case SETTINGS -> List.of("settings");
            case MAIL -> List.of("mail", "today");
            case GPA -> List.of("gpa-risk", "today");
            case MATERIALS -> List.of("course-materials", "today");
            case BLACKBOARD -> List.of("today", "course-materials", "gpa-risk");
            case PLANNING -> List.of("today");
        };
    }

    private void openDedicatedBlackboardBrowser(Button trigger) {
        trigger.setDisable(true);
        trigger.setText("正在打开…");
        CompletableFuture.supplyAsync(runtime::openBlackboardLogin)
                .whenComplete((receipt, failure) -> Platform.runLater(() -> {
                    trigger.setDisable(false);
                    trigger.setText("打开 Blackboard");
                    if (failure != null) {
                        showError("Blackboard 专用浏览器无法打开",
                                blackboardLaunchFailure(failure));
                    } else {
                        notifyTray("Blackboard 专用浏览器已打开",
                                "日常登录与后台检查会共用这里的登录状态。");
                    }
                }));
    }

    private void renderPage(String pageId) {
        currentPage = pageId;
        String previousPage = renderedPage;
        // The page is "changed" only when it differs from the one last rendered, so re-rendering
        // the active page takes the no-change path below.
        boolean pageChanged = !Objects.equals(previousPage, pageId);
        // The outgoing page's scroll position is saved before anything is rebuilt, so returning to
        // it later restores where the user left off.
        if (previousPage != null && mainScroll != null) {
            pageCache.rememberScroll(previousPage, mainScroll.getVvalue());
        }
        // Advancing the generation makes any scroll restore or extent refresh still queued for an
        // earlier render a no-op.
        long scrollGeneration = mainScrollLayouts.advance();
        double targetScroll = pageCache.scrollFor(pageId);
        if (mainScroll != null) {
            // The saved position is applied at once and clamped to the current range, since the
            // old content's range may not fit the new page.
            mainScroll.setVvalue(clampScroll(targetScroll));
        }
        // Leaving settings clears every password field in the cached settings page, so a later
        // visit never shows a typed secret.
        if (pageChanged && "settings".equals(previousPage) && content != null) {
            clearSensitiveInputs(content);
        }
        // Re-rendering the active page rebuilds it, except homework and classroom, which keep their controls.
        if (!pageChanged && !"homework".equals(pageId) && !"classroom".equals(pageId)) {
            pageCache.invalidate(pageId);
        }
        renderedPage = pageId;
        pageHost.getChildren().clear();
        // A cached page root is reused as is, and only a missing or invalidated entry is rebuilt
        // through buildPage.
        CachedPage page = pageCache.getOrCreate(pageId, () -> buildPage(pageId));
        content = page.root();
        featureStatus = page.featureStatus();
        agentToggleButton = page.agentToggleButton();
        // The agent drawer is resolved from the cached root rather than trusted directly from the
        // cache record.
        agentDrawer = resolveCachedAgentDrawer(page.root(), page.agentDrawer());
        if (shellTitleLabel != null) {
            shellTitleLabel.setText(navigationLabel(pageId));
        }
        if (!"homework".equals(pageId)) {
            setHomeworkNavigationExpanded(false);
        }
        refreshAgentToggleState();
        // A node can have only one parent in JavaFX, so a cached root still attached elsewhere
        // would be silently moved; this fails fast instead.
        if (content.getParent() != null) {
            throw new IllegalStateException("cached page already belongs to another parent: " + pageId);
        }
        pageHost.getChildren().setAll(content);
        if ("homework".equals(pageId)) {
            homeworkSelectionRefresh.run();
        }
        // The pending request from openMaterialsManager is consumed only once the materials page
        // is actually shown, then cleared so it fires one time.
        if ("course-materials".equals(pageId) && openMaterialsManagerOnNextRender) {
            openMaterialsManagerOnNextRender = false;
            Node manager = content == null ? null : content.lookup("#course-materials-manager");
            if (manager instanceof TitledPane pane) {
                pane.setExpanded(true);
                // Focus and the extent refresh wait for the next pulse, after the expanded pane
                // has a scene and a layout; if the page was left meanwhile the pane has no scene
                // and nothing happens.
                Platform.runLater(() -> {
                    if (pane.getScene() == null) {
                        return;
                    }
                    pane.requestFocus();
                    refreshMainScrollExtentAfterLayout();
                });
            }
        }
        // Restoring scroll runs after the page is attached, because the final range is known only
        // after layout.
        restoreMainScrollAfterLayout(pageId, targetScroll, scrollGeneration);
        navigationButtons.values().forEach(button -> button.getStyleClass().remove("active"));
        if (navigationButtons.containsKey(pageId)) {
            navigationButtons.get(pageId).getStyleClass().add("active");
        }
    }

    private void navigateToPage(String pageId) {
        currentPage = pageId;
        if (!Objects.equals(renderedPage, pageId)) {
            renderPage(pageId);
        }
    }

    /**
     * Builds a page root and also sets the content, featureStatus, agentToggleButton and
     * agentDrawer fields while building, since helper methods read them; renderPage then
     * overwrites them from the returned record.
     */
    private CachedPage buildPage(String pageId) {
        content = new VBox(18);
        content.setPadding(new Insets(30, 34, 0, 34));
        content.setMaxWidth(Double.MAX_VALUE);
        content.getStyleClass().add("page-content");
        featureStatus = null;
        agentToggleButton = null;
        agentDrawer = null;
        if ("settings".equals(pageId)) {
            Label title = new Label("设置");
            title.getStyleClass().add("page-title");
            Label build = statusBanner(runtime.commercialEdition()
                    ? buildLabel() + " · 内测资料与个人版隔离保存。"
                    : buildLabel() + " · 这是测试版本，不会替换你现在使用的正式版。");
            Label summary = secondary("只显示常用设置。平时用不到的连接方式放在页面底部的高级设置中。");
            summary.setWrapText(true);
            content.getChildren().add(title);
            // agentDrawer was just set to null above, so settings and mail pages never include a
            // drawer.
            if (agentDrawer != null) {
                content.getChildren().add(agentDrawer);
            }
            content.getChildren().addAll(build, summary, settingsPage());
            return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
        }
        if ("mail".equals(pageId)) {
            Label title = new Label("邮件工作台");
            title.getStyleClass().add("page-title");
            Label summary = secondary("先看必须处理，再看学校消息；普通邮件不会挤占你的注意力。");
            summary.setWrapText(true);
            content.getChildren().add(title);
            if (agentDrawer != null) {
                content.getChildren().add(agentDrawer);
            }
            content.getChildren().addAll(summary, mailPane());
            return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
        }
        // Settings and mail return early; every other id goes through the page model and pageBody,
        // which throws for an unknown id.
        StudentPageModel page = runtime.pages().page(pageId);
        Label title = new Label(page.title());
        title.getStyleClass().add("page-title");
        title.setAccessibleText(page.accessibleSummary());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (!runtime.modernLearningUi()) {
            agentToggleButton = responsiveButton("问个人助理");
            agentToggleButton.setId("personal-agent-open");
            agentToggleButton.setAccessibleText("展开个人助理");
            if (!runtime.commercialEdition()) {
                agentToggleButton.getStyleClass().add("primary-button");
            }
            agentToggleButton.setOnAction(this::toggleAgentDrawerFromPage);
        }
        // In the modern UI there is no toggle button, so the header holds only the title.
        HBox titleRow = runtime.modernLearningUi() ? new HBox(title) : new HBox(16, title, spacer, agentToggleButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        titleRow.getStyleClass().add("page-header");
        Label summary = secondary(shortSummary(pageId));
        summary.setWrapText(true);
        if (runtime.modernLearningUi()) {
            summary.setVisible(false);
            summary.setManaged(false);
            Tooltip.install(title, new Tooltip(summary.getText()));
        }
        featureStatus = secondary("");
        refreshFeatureStatus();
        featureStatus.setVisible(!runtime.modernLearningUi());
        featureStatus.setManaged(!runtime.modernLearningUi());
        // The classic UI always gets a hidden, unmanaged placeholder drawer, so there is a node to
        // swap a real drawer into later.
        if (!runtime.modernLearningUi() && agentDrawer == null) {
            agentDrawer = agentDrawerPlaceholder();
        }
        Label systemState = statusBanner(systemStatus());
        if (runtime.modernLearningUi()) {
            systemState.getStyleClass().add("commercial-system-status");
        }
        // The status banner is hidden only in the modern, non-commercial UI, where its text moves
        // into the title tooltip; this tooltip replaces the summary-only one installed above.
        if (runtime.modernLearningUi() && !runtime.commercialEdition()) {
            systemState.setVisible(false);
            systemState.setManaged(false);
            Tooltip.install(title, new Tooltip(summary.getText() + "\n" + systemState.getText()));
        }
        content.getChildren().add(titleRow);
        if (agentDrawer != null) {
            content.getChildren().add(agentDrawer);
        }
        content.getChildren().addAll(summary, systemState, featureStatus, pageBody(pageId));
        return new CachedPage(content, featureStatus, agentToggleButton, agentDrawer);
    }

    private void openMaterialsManager() {
        // The flag is set first so that, if the pane is not on screen now, the next render of the
        // materials page expands it.
        openMaterialsManagerOnNextRender = true;
        if (Objects.equals(renderedPage, "course-materials")) {
            Node manager = content == null ? null : content.lookup("#course-materials-manager");
            if (manager instanceof TitledPane pane) {
                // The pane is already on screen, so the request is handled now and the flag is
                // cleared, so a later render does not expand it again.
                openMaterialsManagerOnNextRender = false;
                pane.setExpanded(true);
                pane.requestFocus();
                refreshMainScrollExtentAfterLayout();
                return;
            }
        }
        navigateToPage("course-materials");
    }

    /**
     * The runtime validates the selection and may throw IllegalArgumentException; only the ids it
     * returns are kept, and each call bumps the revision by one.
     */
    private StudySelection updateStudySelection(String courseId, List<String> assetIds) {
        List<String> validated = runtime.validateStudySelection(courseId, assetIds).stream()
                .map(LearningAsset::id)
                .toList();
        StudySelection previous = studySelection;
        // The revision comes from the previous selection, e.g. revision 4 becomes 5, so a holder
        // of revision 4 is no longer current.
        StudySelection next = new StudySelection(courseId, validated, previous.revision() + 1);
        studySelection = next;
        return next;
    }

    /**
     * A selection is current only when revision, course and asset ids all match the latest one and
     * the runtime still accepts it; a null is never current.
     */
    private boolean studySelectionCurrent(StudySelection expected) {
        if (expected == null
                || studySelection.revision() != expected.revision()
                || !studySelection.courseId().equals(expected.courseId())
                || !studySelection.allowedAssetIds().equals(expected.allowedAssetIds())) {
            return false;
        }
        try {
            // With no assets there is nothing that can have gone stale; the startup selection has
            // no course yet, which the runtime would reject.
            if (!expected.allowedAssetIds().isEmpty()) {
                runtime.validateStudySelection(expected.courseId(), expected.allowedAssetIds());
            }
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static VBox agentDrawerPlaceholder() {
        VBox placeholder = new VBox();
        placeholder.setVisible(false);
        placeholder.setManaged(false);
        return placeholder;
    }

    /**
     * A restore is dropped when a newer render has advanced the generation.
     */
    private void restoreMainScrollAfterLayout(String pageId, double scrollPosition, long generation) {
        if (mainScroll == null || !mainScrollLayouts.isCurrent(generation)) {
            return;
        }
        // Apply the position now and again after the next layout pass.
        mainScroll.setVvalue(clampScroll(scrollPosition));
        // The deferred pass also checks that the same page is still rendered, since navigation may
        // have happened before it ran.
        Platform.runLater(() -> {
            if (mainScroll == null
                    || !mainScrollLayouts.isCurrent(generation)
                    || !Objects.equals(renderedPage, pageId)) {
                return;
            }
            mainScroll.requestLayout();
            mainScroll.setVvalue(clampScroll(scrollPosition));
        });
    }

    /**
     * The value is kept within the scroll pane's vmin and vmax; mainScroll must be non-null here.
     */
    private double clampScroll(double value) {
        return Math.max(mainScroll.getVmin(), Math.min(mainScroll.getVmax(), value));
    }

    /**
     * Walks the whole node tree recursively and clears every PasswordField it finds, including
     * ones nested inside other controls.
     */
    private static void clearSensitiveInputs(Node root) {
        if (root instanceof PasswordField password) {
            password.clear();
        }
        if (root instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(StudentApplication::clearSensitiveInputs);
        }
    }

    private void pagesChanged(PageChange change) {
        // Dropping the cached pages makes each one rebuild from fresh data on its next render; the
        // page on screen stays as it is until then.
        affectedPages(change).forEach(pageCache::invalidate);
        // Settings changes never touch reminders, so only other changes refresh them.
        if (importantReminders != null && change != PageChange.SETTINGS) {
            importantReminders.refresh();
        }
    }

    private void connectorContentChanged(ConnectorPort.Kind kind) {
        switch (kind) {
            case IMAP, GRAPH, GMAIL, LOCAL_MAIL -> pagesChanged(PageChange.MAIL);
            case BLACKBOARD -> pagesChanged(PageChange.BLACKBOARD);
            case GOOGLE_CALENDAR, SLACK -> pagesChanged(PageChange.PLANNING);
            // Other connector kinds have no page that shows their content, so nothing is
            // invalidated.
            default -> { }
        }
    }

    private void refreshMainScrollExtentAfterLayout() {
        if (mainScroll == null) {
            return;
        }
        long generation = mainScrollLayouts.current();
        // Only one refresh per generation is queued; further calls before it runs return here.
        if (!mainScrollLayouts.schedule(generation)) {
            return;
        }
        // Whether the view sits at the bottom (within 0.001 of vmax) is read now, before the
        // content grows, so it can stay pinned after layout.
        boolean keepBottomVisible = mainScroll.getVvalue() >= mainScroll.getVmax() - 0.001;
        Platform.runLater(() -> {
            // finish rejects a refresh whose generation is no longer current, e.g. after a page
            // change.
            if (!mainScrollLayouts.finish(generation) || mainScroll == null) {
                return;
            }
            if (mainScroll.getContent() instanceof Parent scrollContent) {
                // Relayout the content before the scroll pane so the new height is picked up.
                scrollContent.requestLayout();
            }
            mainScroll.requestLayout();
            if (keepBottomVisible) {
                mainScroll.setVvalue(mainScroll.getVmax());
            }
        });
    }

    private Node pageBody(String page) {
        return switch (page) {
            case "today" -> todayPane();
            case "homework" -> homeworkPane();
            case "course-materials" -> materialsPane();
            case "classroom" -> nativeClassroomPane();
            case "gpa-risk" -> riskPane();
            default -> throw new IllegalArgumentException("unknown page");
        };
    }

    private Node nativeClassroomPane() {
        // The classroom pane is created once and reused across renders, so its state survives
        // navigation.
        if (classroomWorkspacePane == null) {
            classroomWorkspacePane = new ClassroomWorkspacePane(
                    runtime,
                    classroomWorkspace,
                    destination -> {
                        if ("settings".equals(destination)) {
                            showSettings();
                            return;
                        }
                        // Before going to materials, the chosen classroom session becomes the
                        // study selection and the cached materials page is dropped so it rebuilds
                        // around it.
                        if ("course-materials".equals(destination)) {
                            ClassroomSessionView selected = classroomWorkspace.snapshot().current();
                            if (selected != null) {
                                learningCourseId = selected.courseId();
                                learningAssetId = selected.assetId();
                                // When the runtime rejects the session's asset, the selection
                                // falls back to the course alone with no assets.
                                try {
                                    updateStudySelection(
                                            selected.courseId(),
                                            selected.assetId().isBlank() ? List.of() : List.of(selected.assetId()));
                                } catch (IllegalArgumentException invalid) {
                                    updateStudySelection(selected.courseId(), List.of());
                                }
                                pageCache.invalidate("course-materials");
                            }
                        }
                        navigateToPage(destination);
                    },
                    this::notifyTray);
        }
        VBox.setVgrow(classroomWorkspacePane, Priority.ALWAYS);
        return classroomWorkspacePane;
    }

    private Node mailPane() {
        StudentRuntime.MailInbox inbox = runtime.mailInbox();
        Label mustCount = new Label(Integer.toString(inbox.mustAct().size()));
        mustCount.getStyleClass().add("page-title");
        Label reviewCount = new Label(Integer.toString(inbox.review().size()));
        reviewCount.getStyleClass().add("page-title");
        Label otherCount = new Label(Integer.toString(inbox.other().size()));
        otherCount.getStyleClass().add("page-title");
        VBox mustStat = mailStatCard("必须处理", "需要回复、临近截止或涉及关键手续。", mustCount);
        VBox reviewStat = mailStatCard("建议阅读", "课程、学校、活动和职业消息。", reviewCount);
        VBox otherStat = mailStatCard("其他邮件", "保留但默认折叠，不抢占注意力。", otherCount);
        TilePane stats = new TilePane(10, 10, mustStat, reviewStat, otherStat);
        stats.setId("mail-priority-summary");
        stats.setPrefColumns(3);
        stats.setPrefTileWidth(190);
        stats.setPrefTileHeight(-1);

        TextField search = new TextField();
        search.setPromptText("搜索主题、发件人或正文预览");
        search.setAccessibleText("搜索邮件");
        search.setPrefWidth(360);
        search.setMaxWidth(Double.MAX_VALUE);
        ComboBox<String> filter = new ComboBox<>();
        filter.getItems().addAll("全部", "必须处理", "建议阅读", "其他邮件");
        filter.setValue("全部");
        Button refresh = new Button("检查新邮件");
        refresh.setId("mail-refresh");
        refresh.getStyleClass().add("primary-button");
        Label refreshState = secondary("共 " + inbox.total() + " 个邮件会话；相同主题的往来已合并。");
        VBox groups = new VBox(10);
        // Each rebuild recreates the lanes from the same inbox snapshot taken when this pane was
        // built, filtered by query and lane.
        Runnable rebuild = () -> {
            groups.getChildren().clear();
            String query = search.getText().strip().toLowerCase(Locale.ROOT);
            String selected = filter.getValue();
            if ("全部".equals(selected) || "必须处理".equals(selected)) {
                groups.getChildren().add(mailLanePane("必须处理", inbox.mustAct(), query, true));
            }
            if ("全部".equals(selected) || "建议阅读".equals(selected)) {
                groups.getChildren().add(mailLanePane("建议阅读", inbox.review(), query,
                        inbox.mustAct().isEmpty()));
            }
            if ("全部".equals(selected) || "其他邮件".equals(selected)) {
                // Other mail stays collapsed unless a search is typed, so matches in it are
                // visible.
                groups.getChildren().add(mailLanePane("其他邮件", inbox.other(), query, !query.isBlank()));
            }
        };
        search.textProperty().addListener((observable, oldValue, value) ->
                rebuildOnChange(rebuild, observable, oldValue, value));
        filter.setOnAction(e -> runRebuild(rebuild, e));
        rebuild.run();
        refresh.setOnAction(e -> refreshMail(refresh, refreshState, e));
        FlowPane mailTools = actionRow(search, filter, refresh);
        mailTools.setId("mail-toolbar");
        VBox body = new VBox(12, stats, mailTools, refreshState, groups);
        body.setId("mail-workbench");
        body.getStyleClass().add("mail-workbench");
        return body;
    }

    /**
     * Builds one collapsible mail lane. The query is compared against lower-cased text with no
     * case folding of its own, so callers must pass it already lower-cased; a blank query matches
     * every item.
     */
    private TitledPane mailLanePane(String title, List<StudentWorkspaceRepository.ReviewItem> items,
                                    String query, boolean expanded) {
        var matches = items.stream()
                .filter(item -> query.isBlank() || (item.title() + "\n" + item.detailsJson()).toLowerCase(Locale.ROOT).contains(query))
                .toList();
        VBox rows = new VBox(8);
        TitledPane pane = new TitledPane(title + " · " + matches.size(), rows);
        // One-element array so the lambda can flip the flag; later expansions reuse the cards
        // already built instead of adding duplicates.
        boolean[] populated = {false};
        // Cards are built only once, the first time the lane is shown.
        Runnable populate = () -> {
            if (populated[0]) return;
            populated[0] = true;
            if (matches.isEmpty()) rows.getChildren().add(secondary(query.isBlank()
                    ? "当前没有此类邮件。" : "没有匹配的邮件。"));
            // At most 40 cards are built per lane; with 55 matches the lane shows 40 cards and a
            // note about the other 15.
            matches.stream().limit(40).map(this::mailWorkspaceCard).forEach(rows.getChildren()::add);
            if (matches.size() > 40) rows.getChildren().add(secondary("另有 "
                    + (matches.size() - 40) + " 个会话；使用上方搜索可快速定位。"));
        };
        pane.expandedProperty().addListener((observable, before, open) -> populateOnOpen(populate, observable, before, open));
        // An initially expanded lane is filled before setExpanded, since the listener only fires
        // on a change and would not fire when the value stays true.
        if (expanded) populate.run();
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        return pane;
    }

    private VBox mailWorkspaceCard(StudentWorkspaceRepository.ReviewItem item) {
        var copy = ReviewCandidateChineseSummary.present(item);
        Label headline = new Label(copy.headline());
        headline.setWrapText(true);
        headline.getStyleClass().add("field-label");
        VBox text = new VBox(3, headline);
        copy.originalTitle().ifPresent(value -> {
            Label original = secondary("原文：" + value);
            original.setWrapText(true);
            text.getChildren().add(original);
        });
        // A stored insight category wins; only when none is stored is the category guessed from
        // the title and details text.
        String category = AcademicMessageInsightService.stored(item.detailsJson())
                .map(AcademicMessageInsightService.StoredInsight::category)
                .orElseGet(() -> ReviewCandidateChineseSummary.category(item.title() + " " + item.detailsJson()));
        boolean reply = ReviewInboxPolicy.likelyNeedsReply(item.title(), item.detailsJson());
        Label meta = secondary((reply ? "需要回复 · " : "") + category + " · " + formatAcademicAndLocal(item.createdAt()));
        meta.setWrapText(true);
        text.getChildren().add(meta);
        Button open = new Button(reply ? "查看并回复" : "查看重点");
        open.getStyleClass().add("primary-button");
        open.setOnAction(event -> showMailReview(item, event));
        Button done = new Button("完成");
        done.setOnAction(event -> processMailReview(item, copy, event));
        MenuButton more = new MenuButton("更多");
        addSnoozeOptions(more, item);
        MenuItem archive = new MenuItem("归档");
        archive.setOnAction(event -> archiveMailReview(item, event));
        MenuItem ignore = new MenuItem("忽略");
        ignore.setOnAction(event -> dismissMailReview(item, event));
        more.getItems().addAll(new SeparatorMenuItem(), archive, ignore);
        stylePopupMenu(more);
        VBox card = new VBox(7, text, actionRow(open, done, more));
        card.getStyleClass().add("inset");
        card.setOnMouseClicked(event -> openMailReviewOnClick(item, event));
        return card;
    }

    /**
     * Known actions switch pages directly; anything else is handed to the classroom workspace.
     */
    private void runImportantReminderAction(String action) {
        switch (action) {
            case "today" -> navigateToPage("today");
            case "materials" -> navigateToPage("course-materials");
            case "settings" -> navigateToPage("settings");
            case "mail-changed" -> pagesChanged(PageChange.MAIL);
            default -> {
                navigateToPage("classroom");
                // Deferred so the classroom page built by navigateToPage exists before the action
                // runs; both panes may still be null, hence the checks.
                Platform.runLater(() -> {
                    if (classroomWorkspacePane != null) classroomWorkspacePane.runReminderAction(action);
                    if (importantReminders != null) importantReminders.refresh();
                });
            }
        }
    }

    private VBox todayPane() {
        DailyPlan plan = runtime.today();
        VBox body = new VBox(16);
        body.setId("today-page");
        body.getStyleClass().add("today-dashboard");
        // The notice is shown once: it is cleared as soon as it is read, so the next render of
        // this page drops the banner.
        String changeNotice = sourceChangeNotice;
        sourceChangeNotice = null;
        if (changeNotice != null) body.getChildren().add(statusBanner(changeNotice));
        Node sourceChange = sourceChangeCard(plan);
        if (sourceChange != null) body.getChildren().add(sourceChange);
        Node upcoming = upcomingDeadlines();
        if (upcoming != null) body.getChildren().add(upcoming);
        TitledPane detailsPane = new TitledPane("全部计划、待处理与更多信息",
                secondary("展开后加载待处理、完成记录和详细计划。"));
        detailsPane.setId("home-background-details");
        detailsPane.getStyleClass().add("progressive-disclosure");
        detailsPane.setExpanded(false);
        // Details are built at most once, either when the pane is first expanded or by the
        // deferred call below, whichever comes first.
        boolean[] loaded = {false};
        Runnable ensureDetails = () -> {
            if (loaded[0]) return;
            loaded[0] = true;
            detailsPane.setContent(todayDetails(plan));
        };
        detailsPane.expandedProperty().addListener((observable, before, expanded) ->
                ensureDetailsOnExpand(ensureDetails, observable, before, expanded));
        body.getChildren().addAll(homeGateway(plan, detailsPane), detailsPane);
        // Loads the details after the visible cards are laid out, so the first paint of the page
        // does not wait on todayDetails.
        Platform.runLater(ensureDetails);
        return body;
    }

    /** Card for the latest unresolved source change, or null when there is none or it cannot be read. */
    private Node sourceChangeCard(DailyPlan plan) {
        AcademicChangeRepository.ChangeCard card;
        // A read failure hides the card rather than breaking the whole page.
        try { card = runtime.academicChanges().latestCard().orElse(null); }
        catch (RuntimeException unavailable) { return null; }
        // Already resolved changes get no card, so a change the student has answered does not
        // return.
        if (card == null || card.resolution().isPresent()) return null;
        AcademicChangeCardView.View view = AcademicChangeCardView.of(
                card, plan, runtime.academicProfile().academicZone());
        VBox box = new VBox(7);
        box.setId("source-change-card");
        box.getStyleClass().addAll("card",
                view.tone() == AcademicChangeCardView.Tone.DEGRADED
                        ? "source-change-incomplete" : "source-change-certain");
        Label headline = new Label(view.headline());
        headline.setId("source-change-headline");
        headline.setWrapText(true);
        headline.setMaxWidth(Double.MAX_VALUE);
        headline.getStyleClass().add("section-title");
        box.getChildren().add(headline);
        for (String fact : view.facts()) {
            box.getChildren().add(sourceChangeLine(fact));
        }
        box.getChildren().add(sourceChangeLine(view.impact()));
        if (view.nextStep() != null) {
            box.getChildren().add(sourceChangeLine("现在：" + view.nextStep()));
        }
        // Both buttons appear together when either action is allowed, even if only one of them is.
        if (view.canAccept() || view.canDismiss()) {
            Button accept = responsiveButton(view.acceptLabel());
            accept.setId("source-change-accept");
            accept.setOnAction(event -> acceptSourceChange(card, event));
            Button dismiss = responsiveButton(view.dismissLabel());
            dismiss.setId("source-change-dismiss");
            dismiss.setOnAction(event -> dismissSourceChange(card, event));
            box.getChildren().add(actionRow(accept, dismiss));
        }
        TitledPane evidence = new TitledPane("查看依据", sourceChangeEvidence(view));
        evidence.setId("source-change-evidence");
        evidence.setExpanded(false);
        evidence.getStyleClass().add("progressive-disclosure");
        box.getChildren().add(evidence);
        return box;
    }

    private static Node sourceChangeEvidence(AcademicChangeCardView.View view) {
        VBox lines = new VBox(5);
        for (String line : view.evidence()) lines.getChildren().add(sourceChangeLine(line));
        return lines;
    }

    private static Label sourceChangeLine(String text) {
        Label label = secondary(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /** Section with the next three deadlines, or null when there are none or they cannot be read. */
    private Node upcomingDeadlines() {
        List<Assignment> due;
        // Any exception, not only runtime ones, hides the section instead of failing the page.
        try { due = nextUpcomingDeadlines(runtime.workspace().assignments(), 3); }
        catch (Exception unavailable) { return null; }
        if (due.isEmpty()) return null;
        VBox rows = new VBox(6);
        for (Assignment assignment : due) {
            rows.getChildren().add(sourceChangeLine(formatAcademicAndLocal(assignment.dueAt())
                    + " · " + assignment.title()));
        }
        VBox box = section("接下来", rows);
        box.setId("home-upcoming");
        return box;
    }

    static List<Assignment> nextUpcomingDeadlines(List<Assignment> assignments, int limit) {
        return StudentPresentationRules.nextUpcomingDeadlines(assignments, limit);
    }

    /**
     * Every outcome ends with a re-render of the today page, which shows the notice stored here
     * once.
     */
    private void resolveSourceChange(AcademicChangeRepository.ChangeCard card, String resolution) {
        AcademicChangeRepository.ResolutionResult result;
        try {
            result = runtime.academicChanges().resolveRevision(
                    card.revisionId(), resolution, Instant.now());
        } catch (RuntimeException failure) {
            // On failure nothing is resolved, and the notice tells the student so.
            sourceChangeNotice = "这次没有改动任何安排：来源状态读取失败，请稍后再试。";
            renderPage("today");
            return;
        }
        String subject = card.title();
        sourceChangeNotice = switch (result.status()) {
            case APPLIED -> "已按来源时间调整：“" + subject + "”的时间已更新。";
            case RECORDED_ONLY -> "已记录来源信息：“" + subject + "”仍按你原来的时间。";
            case DISMISSED -> "已忽略这次变化：“" + subject + "”保持原样。";
            case STALE_CARD -> "这条变化已经过期，已为你重新读取最新状态。";
            case NOT_PENDING -> "这条变化此前已经处理过，已为你重新读取最新状态。";
            case NOT_FOUND -> "没有找到这条来源，已为你重新读取最新状态。";
            // Any other status falls back to a generic notice that asks the student to retry or
            // view the evidence.
            default -> "这条变化无法确认，已为你重新读取最新状态；可以稍后再试或查看依据。";
        };
        renderPage("today");
    }

    /**
     * Builds the Today view: an optional first-use prompt, the load banner, the "do now" card or
     * quick-start actions, suggestions, the review inbox, and a collapsed "more info" pane. Called
     * with the current plan; runtime must already be set.
     */
    private VBox todayDetails(DailyPlan plan) {
        VBox body = new VBox(16);
        body.getStyleClass().add("today-details");
        if (runtime.commercialEdition() && offerBlackboardFirstUse) {
            Button connect = responsiveButton("连接 Blackboard");
            Button later = responsiveButton("以后再说");
            connect.setId("commercial-blackboard-first-use");
            connect.setOnAction(event -> openBlackboardBrowserOffer(event));
            later.setOnAction(event -> dismissBlackboardOffer(event));
            body.getChildren().add(settingsCard(
                    "可选：连接学校课程",
                    "不连接也能开始课堂、导入课件和使用本地资料。需要查看 Blackboard 时再连接。",
                    actionRow(connect, later)));
        }
        VBox moreInfo = new VBox(12);
        AcademicProfile profile = runtime.academicProfile();
        PlanningPreferences planning = runtime.planningPreferences();
        moreInfo.getChildren().add(secondary(profile.institutionName() + " · "
                + profile.programName() + " · 目标 GPA "
                + profile.targetGpa().toPlainString() + " · 截止按 "
                + profile.academicZone().getId() + " · 学习按 "
                + planning.livingZone().getId() + " " + planning.awakeStart()
                + "–" + planning.awakeEnd()));
        List<StudentDataRepository.PlannedStudyBlock> imminent = runtime.imminentStudyBlocks();
        if (!imminent.isEmpty()) {
            VBox rows = new VBox(7);
            // Only the first three imminent blocks are listed. Example: 5 blocks show 3 rows plus
            // a note saying there are 2 more.
            for (StudentDataRepository.PlannedStudyBlock block : imminent.stream().limit(3).toList()) {
                Label row = new Label(block.taskTitle() + " · " + formatAcademicAndLocal(block.plannedStart()));
                row.setWrapText(true); row.getStyleClass().add("inset"); rows.getChildren().add(row);
            }
            if (imminent.size() > 3) {
                rows.getChildren().add(secondary("同一时段另有 " + (imminent.size() - 3) + " 个安排，请在下方自动学习计划查看。"));
            }
            moreInfo.getChildren().add(section("即将开始（前 30 分钟）", rows));
        }
        // A null mustDo adds 0 minutes. Example: a 60-minute must-do plus optional tasks of 30 and
        // 45 gives 135.
        int totalMinutes = (plan.mustDo() == null ? 0 : plan.mustDo().estimatedMinutes())
                + plan.optional().stream().mapToInt(StudentTask::estimatedMinutes).sum();
        // Example: awake 07:00 to 23:00 gives 960 minutes. From 22:00 to 02:00 the difference is
        // -240, which the wrap below turns into 1200. Equal start and end count as a full
        // 1440-minute day.
        long availableMinutes = java.time.Duration.between(planning.awakeStart(), planning.awakeEnd()).toMinutes();
        // An awake window that crosses midnight wraps into the next day
        if (availableMinutes <= 0) availableMinutes += 24 * 60L;
        Label load = totalMinutes > availableMinutes
                ? warningBanner("今日承诺共 " + totalMinutes + " 分钟，超过可安排时段 "
                + availableMinutes + " 分钟；建议把低优先级事项移到明天。")
                : statusBanner("今日承诺共 " + totalMinutes + " 分钟；先完成“现在做”，其余按顺序即可。");
        // The commercial edition hides the load banner when nothing is committed, since its
        // quick-start card stands in for it. Other editions always show the banner.
        if (!runtime.commercialEdition() || totalMinutes > 0) body.getChildren().add(load);
        if (plan.mustDo() == null) {
            if (runtime.commercialEdition()) {
                Button classNow = responsiveButton("开始课堂"); classNow.getStyleClass().add("primary-button");
                classNow.setId("commercial-start-learning");
                classNow.setOnAction(event -> openClassroomPageFromToday(event));
                Button importNow = responsiveButton("导入一份课件"); importNow.setId("commercial-import-material");
                importNow.setOnAction(event -> openMaterialsImport(event));
                Button questionNow = responsiveButton("有题目想问");
                questionNow.setOnAction(event -> openHomeworkPage(event));
                VBox quickStart = settingsCard("现在开始",
                        "选择今天最重要的一步。无需先配置学校或整理课程。",
                        actionRow(classNow, importNow, questionNow));
                quickStart.getStyleClass().add("focus-card"); body.getChildren().add(quickStart);
            } else {
                body.getChildren().add(emptyCard("现在做", "没有已确认任务。新发现会先进入待处理。"));
                body.getChildren().add(emptyCard("今天稍后", "今天暂时没有排在后面的任务。"));
            }
        } else {
            body.getChildren().add(taskCard("现在做", plan.mustDo(), true));
            VBox optional = new VBox(8);
            if (plan.optional().isEmpty()) optional.getChildren().add(secondary("当前没有排在后面的任务。"));
            for (StudentTask task : plan.optional()) optional.getChildren().add(taskCard("稍后", task, false));
            VBox laterSection = section("今天稍后", optional); laterSection.getStyleClass().add("secondary-section");
            body.getChildren().add(laterSection);
        }
        VBox suggested = new VBox(8);
        // Suggestions drop any task already placed as "do now" or "later" today, so a task is
        // never shown twice. Ids are compared with equals, so a task id must not be null.
        List<StudentTask> suggestions = runtime.suggestedTasks().stream()
                .filter(task -> plan.mustDo() == null || !task.id().equals(plan.mustDo().id()))
                .filter(task -> plan.optional().stream().noneMatch(planned -> planned.id().equals(task.id()))).toList();
        if (suggestions.isEmpty()) suggested.getChildren().add(secondary("没有需要你确认的新任务。"));
        for (StudentTask task : suggestions) suggested.getChildren().add(taskCard("建议", task, false));
        VBox suggestedSection = section("建议加入", suggested); suggestedSection.getStyleClass().add("secondary-section");
        body.getChildren().add(suggestedSection);
        VBox reviewRows = new VBox(8);
        StudentRuntime.ReviewInbox inbox = runtime.reviewInbox();
        // The undo row appears only after a review item has been processed. Its title comes from
        // lastProcessedReviewTitle, which is set alongside the id.
        if (lastProcessedReviewId != null) {
            Label message = new Label("已处理：" + lastProcessedReviewTitle);
            HBox.setHgrow(message, Priority.ALWAYS);
            Button undo = new Button("撤销"); undo.setOnAction(event -> undoReviewAction(event));
            HBox undoRow = new HBox(10, message, undo); undoRow.setAlignment(Pos.CENTER_LEFT);
            undoRow.getStyleClass().add("status-banner"); reviewRows.getChildren().add(undoRow);
        }
        StudentRuntime.MailInbox mailInbox = runtime.mailInbox();
        if (mailInbox.total() > 0) {
            Label mailSummary = new Label("邮件助理已整理 " + mailInbox.total() + " 个会话");
            mailSummary.getStyleClass().add("field-label");
            Label mailCounts = secondary("必须处理 " + mailInbox.mustAct().size()
                    + " · 建议阅读 " + mailInbox.review().size() + " · 其他 " + mailInbox.other().size());
            Button openMail = new Button("查看邮件工作台");
            openMail.getStyleClass().add("primary-button");
            openMail.setOnAction(event -> openMailPage(event));
            VBox mailCard = new VBox(7, mailSummary, mailCounts, openMail);
            mailCard.getStyleClass().add("inset");
            reviewRows.getChildren().add(mailCard);
        }
        // Mail candidates are left out of the per-item cards because the mail summary card above
        // already covers them. The empty message appears only when both lists are empty.
        List<StudentWorkspaceRepository.ReviewItem> review = inbox.items().stream()
                .filter(item -> !"MAIL_CANDIDATE".equals(item.kind()))
                .toList();
        if (review.isEmpty() && mailInbox.total() == 0) reviewRows.getChildren()
                .add(new Label("当前没有需要确认的新事项。"));
        for (StudentWorkspaceRepository.ReviewItem item : review) {
            ReviewCandidateChineseSummary.Presentation copy = ReviewCandidateChineseSummary.present(item);
            Label headline = new Label(copy.headline());
            headline.setWrapText(true);
            headline.getStyleClass().add("field-label");
            VBox description = new VBox(3, headline);
            copy.originalTitle().ifPresent(original -> {
                Label sourceTitle = secondary("原文：" + original);
                sourceTitle.setWrapText(true);
                description.getChildren().add(sourceTitle);
            });
            // The filter above removes every MAIL_CANDIDATE item, so replyState and the
            // mail-specific button labels below always take their non-mail branch in this loop.
            String replyState = "MAIL_CANDIDATE".equals(item.kind())
                    && ReviewInboxPolicy.likelyNeedsReply(item.title(), item.detailsJson())
                    ? "可能需要回复 · " : "";
            Label metadata = secondary(replyState + "来源：" + copy.sourceLabel() + " · 收到："
                    + formatAcademicAndLocal(item.createdAt()));
            metadata.setWrapText(true);
            description.getChildren().add(metadata);
            // A grade page cannot become an assignment, so the create button takes the user to the
            // grade and risk check instead, and the save action stays hidden.
            boolean gradePage = "BLACKBOARD_GRADE_PAGE".equals(item.kind());
            Button create = new Button(gradePage ? "前往成绩 / 风险核对" : "建立任务");
            Button detailButton = new Button("MAIL_CANDIDATE".equals(item.kind()) ? "查看 / 回复" : "查看并处理");
            Button done = new Button("完成"); MenuButton more = new MenuButton("更多");
            Button save = new Button("MAIL_CANDIDATE".equals(item.kind()) ? "读取全文并本机保存" : "读取全文 / 保存附件");
            save.setVisible(!gradePage && runtime.canImportReviewSource(item));
            // Setting managed to match visible lets a hidden save button give up its layout space
            // instead of leaving a gap.
            save.setManaged(save.isVisible());
            Button archive = new Button("仅归档");
            Button dismiss = new Button("忽略");
            create.setOnAction(event -> openGradeOrAssignment(gradePage, item, event));
            detailButton.setOnAction(event -> showTodayReviewSource(item, event));
            done.setOnAction(event -> processTodayReview(item, copy, event));
            save.setOnAction(event -> importReviewSourceAction(save, item, event));
            archive.setOnAction(event -> archiveTodayReview(item, event));
            dismiss.setOnAction(event -> dismissTodayReview(item, event));
            // The overflow menu items reuse the button handlers, so each action behaves the same
            // whether it is triggered from the card or from the menu. The handlers are copied
            // after they are assigned above, so this must stay below the setOnAction calls.
            MenuItem createItem = new MenuItem(create.getText()); createItem.setOnAction(create.getOnAction());
            // The menu entry is disabled exactly when the save button is hidden, because managed
            // mirrors visible.
            MenuItem saveItem = new MenuItem(save.getText()); saveItem.setDisable(!save.isManaged());
            saveItem.setOnAction(save.getOnAction());
            MenuItem archiveItem = new MenuItem("归档"); archiveItem.setOnAction(archive.getOnAction());
            MenuItem dismissItem = new MenuItem("忽略"); dismissItem.setOnAction(dismiss.getOnAction());
            addSnoozeOptions(more, item);
            more.getItems().addAll(new SeparatorMenuItem(), createItem, saveItem,
                    new SeparatorMenuItem(), archiveItem, dismissItem);
            stylePopupMenu(more);
            FlowPane actions = actionRow(detailButton, done, more);
            VBox card = new VBox(7, description);
            if (gradePage) card.getChildren().add(secondary("可见成绩页原件已加密保存；至少一项不能唯一匹配现有评分规则，需要人工核对，不能当作作业建立。"));
            card.getChildren().add(actions); card.getStyleClass().add("inset");
            card.setOnMouseClicked(event -> openReviewSourceOnClick(item, event));
            reviewRows.getChildren().add(card);
        }
        VBox reviewSection = section("待处理", reviewRows);
        reviewSection.getStyleClass().add("secondary-section");
        body.getChildren().add(reviewSection);
        VBox completedRows = new VBox(7);
        List<StudentDataRepository.RecentCompletion> recent = runtime.recentCompletions();
        if (recent.isEmpty()) completedRows.getChildren().add(secondary("过去 24 小时没有手动完成的任务。"));
        for (StudentDataRepository.RecentCompletion completion : recent) {
            // A FILE completion is labeled as having saved evidence only if its asset id still
            // matches a current learning asset. Otherwise it is marked as no longer available.
            String evidence = switch (completion.evidenceKind()) {
                case "FILE" -> completion.evidenceAssetId() != null && runtime.learningAssets().stream()
                        .anyMatch(asset -> asset.id().equals(completion.evidenceAssetId()))
                        ? " · 已保存成果文件" : " · 证据已不可用";
                case "RECEIPT" -> " · 回执：" + completion.receiptNote();
                default -> "";
            };
            Label done = new Label(completion.taskTitle() + " · "
                    + formatAcademicAndLocal(completion.completedAt()) + evidence);
            done.setWrapText(true); HBox.setHgrow(done, Priority.ALWAYS);
            Button undo = new Button("撤销");
            undo.setOnAction(event -> undoCompletionAction(completion, event));
            HBox row = new HBox(10, done, undo); row.setAlignment(Pos.CENTER_LEFT);
            completedRows.getChildren().add(row);
        }
        TitledPane completedPane = new TitledPane("最近完成（24 小时）", completedRows);
        completedPane.setExpanded(false);
        moreInfo.getChildren().add(completedPane);

        VBox plannedRows = new VBox(7);
        List<StudentDataRepository.PlannedStudyBlock> planned = runtime.plannedStudyBlocks(java.time.Duration.ofDays(7));
        if (planned.isEmpty()) plannedRows.getChildren().add(new Label("没有固定日程或由真实作业生成的学习块。"));
        // At most six planned blocks from the next seven days are shown. Example: 9 blocks show 6
        // rows plus a note about 3 more.
        for (StudentDataRepository.PlannedStudyBlock block : planned.stream().limit(6).toList()) {
            Label row = new Label(formatAcademicAndLocal(block.plannedStart()) + " · "
                    + block.plannedMinutes() + " 分钟\n" + block.taskTitle());
            row.setWrapText(true); row.getStyleClass().add("inset"); plannedRows.getChildren().add(row);
        }
        if (planned.size() > 6) plannedRows.getChildren().add(secondary("另有 " + (planned.size() - 6) + " 个日程/学习块，按时间自动排列。"));
        moreInfo.getChildren().add(section("自动学习计划", plannedRows));
        VBox calendar = new VBox(7);
        List<Assignment> assignments;
        // Any failure while loading assignments shows an empty schedule instead of failing the
        // whole view.
        try { assignments = runtime.workspace().assignments(); } catch (Exception exception) {
            assignments = List.of();
        }
        if (assignments.isEmpty()) calendar.getChildren().add(new Label("暂无作业日程。"));
        for (Assignment assignment : assignments) calendar.getChildren().add(new Label(
                formatAcademicAndLocal(assignment.dueAt()) + "  ·  " + assignment.title()));
        moreInfo.getChildren().add(section("接下来", calendar));
        Button addAssignment = new Button("新建真实作业");
        addAssignment.setOnAction(event -> createAssignmentFromToday(event));
        moreInfo.getChildren().add(addAssignment);
        // The backup banner and onboarding pane are shown only outside the modern learning UI.
        if (!runtime.modernLearningUi()) {
            if (!runtime.backupConfigured()) moreInfo.getChildren().add(warningBanner("资料尚无第二份备份"));
            else moreInfo.getChildren().add(statusBanner("增量加密备份已配置"));
        }
        VBox retention = new VBox(7);
        for (RetentionRepository.Review retentionReview : runtime.retentionReviews()) {
            CheckBox pin = new CheckBox("固定保留"); pin.setSelected(retentionReview.pinned());
            // The handler receives this review together with its checkbox, so a pin toggle applies
            // to that one item.
            pin.setOnAction(event -> setRetentionPinned(retentionReview, pin, event));
            Label detail = new Label(retentionReview.title() + " · 七天复核截止 "
                    + retentionReview.reviewUntil());
            detail.setWrapText(true);
            retention.getChildren().add(new HBox(10, pin, detail));
        }
        // The seven-day review section is added only when at least one retention review exists.
        if (!retention.getChildren().isEmpty()) {
            moreInfo.getChildren().add(section("到期资料七天复核", retention));
        }
        moreInfo.getChildren().addAll(examSprintPane(), studyReportPane());
        if (!runtime.modernLearningUi()) moreInfo.getChildren().add(onboardingPane());
        TitledPane morePane = new TitledPane("更多信息", moreInfo);
        // Secondary information starts collapsed so the "do now" content stays at the top.
        morePane.setExpanded(false);
        body.getChildren().add(morePane);
        return body;
    }

    /**
     * The primary label and the detail text both follow the same three-way choice: a focus task,
     * existing learning assets, or neither. The action receives the same flags so that it matches
     * what the button says.
     */
    private Node homeGateway(DailyPlan plan, TitledPane detailsPane) {
        var focus = plan.mustDo();
        boolean hasLearningAssets = !runtime.learningAssets().isEmpty();
        Runnable openMaterials = () -> renderPage("course-materials");
        var primary = responsiveButton(focus != null ? "开始今天这一件"
                : hasLearningAssets ? "继续今天的学习" : "添加第一份课程资料");
        primary.setId("home-continue-learning");
        primary.getStyleClass().add("primary-button");
        primary.setOnAction(event -> startFocusOrMaterials(focus, hasLearningAssets, openMaterials, event));
        String detail = focus != null
                ? focus.title() + " · 约 " + focus.estimatedMinutes() + " 分钟"
                : hasLearningAssets
                ? "从课程资料开始，补懂一个疑点，再用一道题检查理解。"
                : "放入课件或课堂记录，先补懂一个知识点。";
        var focusCard = homeActionCard(
                focus == null ? "今天，从这里开始" : "今天先做这一件", detail, primary);
        focusCard.setId("home-entry-continue");
        focusCard.getStyleClass().add("home-focus-entry");
        var add = responsiveButton("添加资料");
        add.setId("home-put-in");
        add.setOnAction(event -> openMaterialsFromGateway(event));
        var classroom = responsiveButton("进入课堂");
        classroom.setOnAction(event -> openClassroomPage(event));
        var all = responsiveButton("查看全部计划");
        all.setId("home-what-now");
        all.setOnAction(event -> toggleDetailsPane(detailsPane, event));
        // The tile width is only a preference; minWidth 0 lets the tiles reflow below three
        // columns on narrow windows.
        var supporting = new TilePane(12, 12,
                homeShortcutCard(add, "导入课件、笔记或课堂记录"),
                homeShortcutCard(classroom, "录音精读、实时课堂与课后整理"),
                homeShortcutCard(all, "展开今天之后的任务与日程"));
        supporting.setId("home-quick-actions");
        supporting.setPrefColumns(3);
        supporting.setPrefTileWidth(210);
        supporting.setMinWidth(0);
        supporting.setMaxWidth(Double.MAX_VALUE);
        var entries = new VBox(12, focusCard, supporting);
        entries.setId("home-primary-entries");
        return entries;
    }

    /**
     * Moves the button's text into a title label inside its graphic and shows the graphic only.
     * The original text survives only in the accessible text, as "title。detail". This mutates the
     * passed button, so it must be called once per button.
     */
    private Button homeShortcutCard(Button action, String detailText) {
        String titleText = action.getText();
        var title = new Label(titleText); title.getStyleClass().add("home-quick-title");
        var detail = new Label(detailText); detail.setWrapText(true); detail.getStyleClass().add("secondary");
        action.setText(""); action.setGraphic(new VBox(5, title, detail)); action.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        action.setAlignment(Pos.CENTER_LEFT);
        action.setAccessibleText(titleText + "。" + detailText);
        action.getStyleClass().add("home-quick-card"); action.setMaxWidth(Double.MAX_VALUE); return action;
    }

    static String continuationPageWithoutFocus(boolean hasLearningAssets) {
        return StudentPresentationRules.continuationPageWithoutFocus(hasLearningAssets);
    }

    private void openTaskFlow(StudentTask task) {
        runtime.studyRoutineGuide(task.id()).ifPresentOrElse(
                guide -> navigateToPage(guide.pageId()),
                () -> showTaskDetail(task));
    }

    private VBox homeActionCard(String titleText, String detailText, Button action) {
        var title = new Label(titleText); title.getStyleClass().add("home-entry-title");
        var detail = new Label(detailText); detail.setWrapText(true); detail.getStyleClass().add("secondary");
        // The spacer absorbs extra height so the action button stays pinned to the bottom of the
        // 210-pixel card.
        var spacer = new Region(); VBox.setVgrow(spacer, Priority.ALWAYS);
        var card = new VBox(10, title, detail, spacer, action); card.getStyleClass().addAll("card", "home-entry-card");
        card.setMinHeight(210); action.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    private TitledPane examSprintPane() {
        var course = new ComboBox<Course>(); course.getItems().setAll(runtime.courses());
        // The converter is display-only. fromString returns null because the combo box is not
        // editable.
        course.setConverter(new StringConverter<>() { public String toString(Course value) { return value == null ? "" : value.title(); } public Course fromString(String value) { return null; } });
        // With no courses nothing is selected, so the sprint action sees a null course.
        if (!course.getItems().isEmpty()) course.getSelectionModel().selectFirst();
        var exam = new DatePicker(LocalDate.now().plusWeeks(2)); var title = new TextField(); title.setPromptText("考试名称");
        var output = secondary("根据日期和到期错题，每天只突出一个核心任务。"); output.setWrapText(true);
        var create = responsiveButton("生成冲刺建议");
        create.setOnAction(event -> createExamSprint(course, title, exam, output, event));
        var pane = new TitledPane("考试冲刺", new VBox(10, new HBox(8, course, title, exam), create, output));
        pane.setExpanded(false); return pane;
    }

    private TitledPane studyReportPane() {
        var output = secondary("统计默认全部在本地生成。"); output.setWrapText(true);
        var daily = responsiveButton("生成日报"); var weekly = responsiveButton("生成周报");
        // Each report uses counts of recent completions, due mistakes for "course-inbox", and
        // review-inbox items, all read when the button is clicked.
        Consumer<String> generate = period -> {
            StudyReportView report = runtime.studyReports().local(period, runtime.recentCompletions().size(),
                    runtime.mistakeReview().due("course-inbox").size(), runtime.reviewInbox().items().size());
            output.setText(report.narrative() + "\n次日重点：先处理到期错题和一个核心任务。");
        };
        daily.setOnAction(event -> generateDailyReport(generate, event));
        weekly.setOnAction(event -> generateWeeklyReport(generate, event));
        var pane = new TitledPane("学习报告", new VBox(10, actionRow(daily, weekly), output));
        pane.setExpanded(false); return pane;
    }

    private TitledPane onboardingPane() {
        var items = new VBox(8);
        for (var item : List.of("课程摸底", "英语听力适应", "学术写作", "签证／到校行动项", "心理准备")) {
            items.getChildren().add(new CheckBox(item));
        }
        var pane = new TitledPane("阶段计划 · 入学准备", new VBox(8,
                secondary("入学阶段结束后会自动归入历史。"), items));
        pane.setId("onboarding-stage-plan"); pane.setExpanded(false); return pane;
    }

    private void toggleAgentDrawer() {
        if (agentDrawer == null) return;
        // The drawer is built lazily. Until the first toggle, agentDrawer holds a placeholder
        // whose id differs from "personal-agent-drawer". After the swap the id matches, so this
        // block runs at most once per loaded drawer.
        if (!"personal-agent-drawer".equals(agentDrawer.getId())) {
            // On first use, swap the placeholder for the real drawer at the same position.
            VBox placeholder = agentDrawer;
            // The new drawer starts hidden and unmanaged so that the toggle below flips it to
            // visible. Otherwise the first click would hide it immediately.
            VBox loaded = createAgentDrawer(); loaded.setVisible(false); loaded.setManaged(false);
            int index = content.getChildren().indexOf(placeholder);
            // If the placeholder is no longer a child of content, nothing is swapped or toggled.
            if (index < 0) return;
            content.getChildren().set(index, loaded);
            agentDrawer = loaded;
        }
        // Visibility and managed are set together so that a hidden drawer also gives up its layout
        // space.
        boolean show = !agentDrawer.isVisible();
        agentDrawer.setVisible(show);
        agentDrawer.setManaged(show);
        refreshAgentToggleState();
    }

    /**
     * Returns the first direct VBox child of root with the drawer id, so a drawer that was already
     * loaded can be reused. Returns fallback when root is null or holds no such child.
     */
    static VBox resolveCachedAgentDrawer(VBox root, VBox fallback) {
        if (root != null) for (Node child : root.getChildren()) {
            if (child instanceof VBox drawer && "personal-agent-drawer".equals(drawer.getId())) return drawer;
        }
        return fallback;
    }

    private void refreshAgentToggleState() {
        // The toggle button's text only changes in the modern UI. The legacy drawer has its own
        // close button, added in createAgentDrawer.
        if (!runtime.modernLearningUi() || agentToggleButton == null) return;
        boolean show = agentDrawer != null && agentDrawer.isVisible();
        agentToggleButton.setText(show ? "收起" : "问个人助理");
        agentToggleButton.setAccessibleText(show ? "收起个人助理" : "展开个人助理");
    }

    private VBox createAgentDrawer() {
        var question = new TextArea();
        question.setPromptText("学习、日程、办事、出行、邮件或生活问题都可以问");
        question.setPrefRowCount(2);
        question.setWrapText(true);
        // History turns whose role is exactly "USER" are shown as "你："; every other role is shown
        // as the agent.
        var previous = runtime.academicAgent().history().stream()
                .map(turn -> ("USER".equals(turn.role()) ? "你：" : "Agent：") + turn.content())
                .collect(Collectors.joining("\n\n"));
        var answer = readonlyArea(previous);
        answer.setPrefRowCount(9);
        var state = secondary("学习与生活助理 · 已保存 " + runtime.academicAgent().memories().size()
                + " 条长期记忆 · 日常操作可逐项授权");
        var ask = responsiveButton("发送");
        var propose = responsiveButton("生成行动提案");
        var permissions = responsiveButton("权限"); permissions.setId("personal-agent-permissions");
        var memory = responsiveButton("记忆");
        memory.setOnAction(event -> showLongTermMemories(state, event));
        permissions.setOnAction(event -> showPermissionSummary(event));
        ask.setOnAction(event -> askAgentQuestion(question, state, ask, propose, answer, event));
        propose.setOnAction(event -> askProposalFromQuestion(question, state, event));
        var title = new Label("学习与生活助理"); title.getStyleClass().add("section-title");
        Node drawerTitle = title;
        // The drawer gets its own close button only in the legacy UI. In the modern UI the toolbar
        // toggle shows "收起" instead.
        if (!runtime.modernLearningUi()) {
            var close = responsiveButton("收起");
            close.setId("personal-agent-close");
            close.setOnAction(event -> onAgentDrawerToggle(event));
            var spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
            var row = new HBox(10, title, spacer, close);
            row.setAlignment(Pos.CENTER_LEFT);
            drawerTitle = row;
        }
        var drawer = new VBox(10, drawerTitle, question, actionRow(ask, propose, permissions, memory), state, answer);
        drawer.setId("personal-agent-drawer");
        drawer.getStyleClass().add("card");
        return drawer;
    }

    private String reviewAgentProposal(AgentProposal proposal) {
        boolean localTask = proposal.action() == AgentProposalAction.CREATE_TASK
                || proposal.action() == AgentProposalAction.CREATE_REMINDER;
        var dialog = new Dialog<ButtonType>();
        dialog.setTitle("逐项确认个人助理操作");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        var contentBox = new VBox(9, new Label("操作：" + proposal.action().label()),
                new Label("内容：" + proposal.title()),
                secondary("只授权这一项；取消不会改动任何数据。"));
        DatePicker date = null; TextField time = null;
        if (localTask) {
            var zone = runtime.planningPreferences().livingZone();
            var suggested = suggestedAgentDue(proposal.title(), zone);
            date = new DatePicker(suggested.toLocalDate());
            // Seconds and nanos are dropped so the field shows plain HH:mm, which LocalTime.parse
            // accepts back unchanged.
            time = new TextField(suggested.toLocalTime().withSecond(0).withNano(0).toString());
            time.setPromptText("HH:mm");
            contentBox.getChildren().addAll(new Label("日期"), date,
                    new Label("时间（24 小时）"), time,
                    secondary("确认后会立即创建，并显示在“今天”。"));
        } else {
            contentBox.getChildren().add(secondary("当前版本会保存授权记录；外部执行器未接通时不会假装已经完成。"));
        }
        contentBox.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(contentBox); styleDialog(dialog);
        // Closing the dialog without a button, or pressing Cancel, leaves the Optional empty. Both
        // count as a rejection and are recorded through decide(proposal, false) before returning.
        if (dialog.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            runtime.academicAgent().decide(proposal, false); return "已取消，没有改动任何数据。";
        }
        Instant dueAt = null;
        // date and time are only non-null when localTask is true, so this guard is what keeps the
        // parse from dereferencing null. Non-task proposals are confirmed with a null dueAt.
        if (localTask) try {
            var parsed = LocalTime.parse(time.getText().strip());
            dueAt = date.getValue().atTime(parsed).atZone(runtime.planningPreferences().livingZone()).toInstant();
        } catch (RuntimeException invalidTime) {
            runtime.academicAgent().fail(proposal);
            // Thrown without the parse error as cause: the drawer shows the innermost message.
            throw new IllegalArgumentException("日期或时间无效，请使用 24 小时格式");
        }
        return runtime.confirmAgentProposal(proposal, dueAt).message();
    }

    /**
     * Picks a default due time from keywords in the request text, in the given zone. Checks run in
     * order, so text that has both "明天" and "今晚" resolves to tomorrow 09:00. A null request is
     * treated as having no keywords.
     */
    private static ZonedDateTime suggestedAgentDue(String request, ZoneId zone) {
        var now = ZonedDateTime.now(zone);
        String text = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (text.contains("明天") || text.contains("tomorrow")) {
            return now.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone);
        }
        if (text.contains("今晚") || text.contains("晚上") || text.contains("tonight")) {
            var evening = now.toLocalDate().atTime(20, 0).atZone(zone);
            // Once 20:00 today has passed, falls back to two hours ahead truncated to the hour;
            // for example, at 21:40 this gives 23:00. That can land after midnight, on the next
            // day.
            return evening.isAfter(now) ? evening : now.plusHours(2).withMinute(0).withSecond(0).withNano(0);
        }
        // With no keyword the suggestion is the next full hour after now plus one; for example,
        // 14:25 becomes 15:00.
        return now.plusHours(1).withMinute(0).withSecond(0).withNano(0);
    }

    record HomeworkIntentCopy(
            String title,
            String description,
            String stepOneTitle,
            String stepOneDescription,
            String questionPrompt,
            String stepTwoTitle,
            String stepTwoDescription,
            String startButton
    ) {
    }

    private Node homeworkPane() {
        // The page is built once and cached. Later calls return the same tree, and
        // homeworkIntentUiRefresh and homeworkSelectionRefresh stay wired to these controls.
        if (homeworkPage != null) {
            return homeworkPage;
        }

        var course = new ComboBox<Course>();
        course.getItems().setAll(runtime.courses());
        course.setConverter(new StringConverter<>() {
            public String toString(Course value) {
                return value == null ? "" : "course-inbox".equals(value.id())
                        ? "暂不归类（直接开始即可）"
                        : value.title() + " · " + value.courseCode();
            }

            public Course fromString(String value) {
                return null;
            }
        });
        // The "course-inbox" entry is preferred as the default. Otherwise the first course is
        // used, or null when there are no courses, in which case the converter shows "".
        course.setValue(course.getItems().stream()
                .filter(item -> "course-inbox".equals(item.id()))
                .findFirst()
                .orElse(course.getItems().isEmpty() ? null : course.getItems().getFirst()));

        var modes = new ToggleGroup();
        var modeRow = new FlowPane(8, 8);
        var modeValues = new LinkedHashMap<RadioButton, HomeworkTutorMode>();
        for (var mode : visibleHomeworkTutorModes()) {
            var button = new RadioButton(mode.label());
            button.setToggleGroup(modes);
            button.setId("homework-mode-" + mode.name().toLowerCase(Locale.ROOT));
            modeValues.put(button, mode);
            modeRow.getChildren().add(button);
        }
        ((RadioButton) modeRow.getChildren().getFirst()).setSelected(true);

        var graded = new CheckBox("这是待交或计分作业");
        graded.setSelected(true);

        var question = fullWidth(new TextArea());
        question.setWrapText(true);
        question.setPrefRowCount(2);
        question.setPromptText("也可以直接粘贴题目，或补充“我不懂哪一步”……");

        var draft = fullWidth(new TextArea());
        draft.setWrapText(true);
        draft.setPrefRowCount(4);
        draft.setId("homework-draft");
        draft.setPromptText("完成初步学习后，把你的计算、文字或代码尝试粘贴到这里");
        var stage2Output = readonlyArea("");
        stage2Output.setPrefRowCount(adaptiveTextRows("", 4, 9, 48));
        stage2Output.setPromptText("题目或讲解会显示在这里");
        stage2Output.textProperty().addListener((obs, oldText, newText) -> adjustStage2OutputRows(stage2Output, obs, oldText, newText));
        stage2Output.setId("homework-stage-2-output");
        var answer = readonlyArea("");
        answer.setPromptText("辅导内容会在这里按步骤显示");
        var commercialAnswer = new VBox(10);
        commercialAnswer.setId("homework-commercial-result");
        commercialAnswer.getStyleClass().add("homework-result-stack");
        Node answerView = answer;
        // In the modern UI the TextArea stays in place but hidden and unmanaged. It remains the
        // text source that copy, mistake saving and the follow-up state read, while the listener
        // re-renders its text into the card stack.
        if (runtime.modernLearningUi()) {
            answer.setManaged(false);
            answer.setVisible(false);
            renderCommercialHomeworkAnswer(commercialAnswer, "");
            answer.textProperty().addListener((obs, oldText, newText) -> renderCommercialAnswerOnChange(commercialAnswer, obs, oldText, newText));
            var resultContainer = new VBox(commercialAnswer);
            resultContainer.getStyleClass().add("homework-result-container");
            answerView = resultContainer;
        }
        answerView.setId("homework-stage-4-feedback");
        var sourceSectionState = secondary("添加资料后，可按实际页或段逐段使用。");
        var sharedSourceSummary = secondary("本次未绑定学习/复习资料；仍可在下方添加题目或附件。");
        sharedSourceSummary.setId("homework-shared-source-summary");
        sharedSourceSummary.setWrapText(true);
        // Single-element arrays let the lambdas below share mutable state. This flag marks changes
        // made by code (binding shared assets or setting the course) so the callbacks and the
        // course listener do not treat them as user edits.
        var applyingSharedSelection = new boolean[] { false };
        // The clear button is created after the attachment pane, but the pane's callback may
        // already run before then. The holder stays null until the button is stored in it below,
        // and the callback checks for that.
        var clearSharedSourcesRef = new Button[] { null };
        var previousSourceSection = responsiveButton("上一段");
        previousSourceSection.setDisable(true);
        var nextSourceSection = responsiveButton("下一段");
        nextSourceSection.setDisable(true);
        var askThisSection = responsiveButton("问这一段");
        askThisSection.setDisable(true);
        var attachments = new HomeworkAttachmentPane(
                (file, courseId) -> runtime.importTutorAttachment(file, "", courseId),
                () -> selectedCourseId(course),
                attachment -> {
                    tutorAttachmentAssetIds = attachment.assetIds();
                    tutorAttachmentImages = attachment.visionImages();
                    // The attachment's bound assets are written back to the shared selection only
                    // when the user made the change on the selected course and the set actually
                    // differs. This stops a programmatic bind from echoing back and bumping the
                    // revision again.
                    if (!applyingSharedSelection[0]
                            && selectedCourseId(course).equals(studySelection.courseId())
                            && !attachment.boundAssetIds().equals(studySelection.allowedAssetIds())) {
                        try {
                            updateStudySelection(selectedCourseId(course), attachment.boundAssetIds());
                        } catch (IllegalArgumentException ignored) {
                            // If the runtime rejects the new asset set, the selection falls back
                            // to no assets for this course. The revision is still bumped so the
                            // change is visible.
                            studySelection = new StudySelection(
                                    selectedCourseId(course), List.of(), studySelection.revision() + 1);
                        }
                    }
                    sharedSourceSummary.setText(
                            attachment.boundAssetIds().isEmpty()
                                    ? "本次未绑定学习/复习资料；仍可在下方添加题目或附件。"
                                    : "本次沿用 " + attachment.boundAssetIds().size() + " 份已选课程资料；可逐份移除或清空。"
                    );
                    if (clearSharedSourcesRef[0] != null) {
                        clearSharedSourcesRef[0].setVisible(!attachment.boundAssetIds().isEmpty());
                        clearSharedSourcesRef[0].setManaged(!attachment.boundAssetIds().isEmpty());
                    }
                    refreshTutorSourceSections(
                            attachment, sourceSectionState, previousSourceSection, nextSourceSection, askThisSection);
                },
                runtime.commercialEdition());
        var attemptAttachments = new HomeworkAttachmentPane(
                (file, courseId) -> runtime.importTutorAttachment(file, "", courseId),
                () -> selectedCourseId(course),
                attempt -> {
                    tutorAttemptAttachmentText = attempt.text();
                    tutorAttemptAttachmentAssetIds = attempt.assetIds();
                    tutorAttemptAttachmentImages = attempt.visionImages();
                },
                runtime.commercialEdition(),
                "homework-attempt",
                "把你的答案、计算过程或代码材料拖到这里",
                "添加你的作答材料（可多选）");
        var state = statusBanner("选择现在要做的事，再给资料或题目。");
        var clearSharedSources = responsiveButton("清空沿用资料");
        clearSharedSourcesRef[0] = clearSharedSources;
        clearSharedSources.setId("homework-clear-shared-sources");
        clearSharedSources.setVisible(false);
        clearSharedSources.setManaged(false);
        clearSharedSources.setOnAction(event -> clearSharedSourceSelection(applyingSharedSelection, attachments, course, sharedSourceSummary, event));
        var start = responsiveButton("开始处理");
        start.getStyleClass().add("primary-button");
        start.setId("homework-start");
        question.setId("homework-question");
        var check = responsiveButton("提交我的尝试并检查");
        var cancel = responsiveButton("取消生成");
        cancel.setDisable(true);
        var copy = responsiveButton("复制结果");
        var mistake = responsiveButton("保存为错题");
        var followUp = new TextField();
        followUp.setPromptText("哪里还没懂？可以追问这一步为什么这样做");
        followUp.setId("homework-follow-up-input");
        followUp.setDisable(true);
        var continueQuestion = responsiveButton("发送追问");
        continueQuestion.setDisable(true);
        continueQuestion.setId("homework-follow-up-send");
        var needHelp = responsiveButton("我不会，先帮我理解");
        // Moving to another source section starts a fresh tutoring round: the session id, outputs,
        // draft and follow-up are dropped, and graded returns to true.
        Runnable resetForSourceSection = () -> {
            activeTutorSession = "";
            stage2Output.clear();
            answer.clear();
            draft.clear();
            followUp.clear();
            activeTutorGraded = true;
            followUp.setDisable(true);
            continueQuestion.setDisable(true);
        };
        previousSourceSection.setOnAction(event -> previousSourceSectionAction(resetForSourceSection, sourceSectionState,
                previousSourceSection, nextSourceSection, askThisSection, event));
        nextSourceSection.setOnAction(event -> nextSourceSectionAction(resetForSourceSection, sourceSectionState,
                previousSourceSection, nextSourceSection, askThisSection, event));
        askThisSection.setOnAction(event -> explainFirstAction(start, event));
        Runnable begin = () -> runHomeworkTutor(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, false, false, homeworkIntent);
        start.setOnAction(event -> beginAction(begin, event));
        check.setOnAction(event -> startTutorWithHomeworkIntent(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, event));
        needHelp.setOnAction(event -> startUnderstandingTutor(course, modes, modeValues, question, draft, graded,
                stage2Output, answer, state, start, check, cancel, event));
        cancel.setOnAction(event -> cancelGenerationAction(state, event));
        copy.setOnAction(event -> copyAnswerAction(answer, stage2Output, state, event));
        mistake.setOnAction(event -> saveMistakeAction(answer, state, question, course, stage2Output, event));
        var historyRows = new VBox(7);
        refreshTutorHistory(historyRows, course, answer, state);
        var history = new TitledPane("历史辅导", historyRows);
        history.setExpanded(false);
        history.setId("homework-history");
        // Opening the list reloads it, so rounds finished since the page was built are listed.
        history.expandedProperty().addListener((observed, before, open) -> { if (open) refreshTutorHistory(historyRows, course, answer, state); });

        var courseContext = formField("课程", course, "已自动选择，不对再改");
        courseContext.setId("homework-course-context");
        courseContext.setMinWidth(230);
        courseContext.setPrefWidth(250);
        courseContext.setMaxWidth(260);
        var tutoringContext = formField("怎么辅导", new VBox(7, modeRow, graded), "默认带你学会");
        tutoringContext.setId("homework-tutoring-context");
        tutoringContext.setMinWidth(230);
        tutoringContext.setPrefWidth(430);
        tutoringContext.setMaxWidth(520);
        var contextFields = new FlowPane(12, 8, courseContext, tutoringContext);
        contextFields.setId("homework-context-fields");
        contextFields.setPrefWrapLength(700);
        contextFields.setMaxWidth(Double.MAX_VALUE);
        var intentDescription = secondary("");
        intentDescription.setId("homework-intent-description");
        var context = section("", intentDescription, contextFields);
        context.setId("homework-context");
        // Relies on section() placing its title Label as the first child. The step titles below
        // depend on the same layout.
        var intentTitle = (Label) context.getChildren().getFirst();
        intentTitle.setId("homework-intent-title");
        var attempt = section("3 回答", attemptAttachments, draft, actionRow(check, needHelp));
        attempt.setId("homework-attempt");
        continueQuestion.setOnAction(event -> followUpAction(course, followUp, answer, state, start, check, cancel,
                continueQuestion, event));
        // The cancel button is visible only while it is enabled, and when hidden it takes no
        // layout space.
        cancel.visibleProperty().bind(cancel.disabledProperty().not());
        cancel.managedProperty().bind(cancel.visibleProperty());
        // Both attachment panes write the same buttons; each handler records its own busy flag and
        // keeps the buttons disabled while either pane is still busy.
        attachments.busyProperty().addListener((ignored, old, busy) -> syncImportBusy(start, check, ignored, old, busy));
        attemptAttachments.busyProperty().addListener((ignored, old, busy) -> syncAttemptImportBusy(start, check, ignored, old, busy));
        // The course cannot change while either pane is importing, since imports are tied to the
        // selected course id.
        course.disableProperty().bind(attachments.busyProperty().or(attemptAttachments.busyProperty()));
        course.valueProperty().addListener((ignored, old, value) -> onCourseChanged(attachments, attemptAttachments,
                applyingSharedSelection, course, stage2Output, answer, followUp, continueQuestion, historyRows, state,
                ignored, old, value));
        // The follow-up input opens once either stage-two or the answer area has some output.
        ChangeListener<String> updateFollowUpState = (ignored, old, value) -> updateFollowUpEnabled(stage2Output, answer,
                followUp, continueQuestion, ignored, old, value);
        stage2Output.textProperty().addListener(updateFollowUpState);
        answer.textProperty().addListener(updateFollowUpState);
        var resultActions = actionRow(copy, mistake);

        var steps = homeworkCoreSteps();
        var stepOneDescription = secondary("");
        stepOneDescription.setId("homework-step-1-description");
        var stepOne = section("", stepOneDescription,
                new HBox(10, sharedSourceSummary, clearSharedSources),
                attachments, sourceSectionState, actionRow(previousSourceSection, nextSourceSection, askThisSection), question, actionRow(start, cancel), state);
        stepOne.setId("homework-step-1");
        var stepOneTitle = (Label) stepOne.getChildren().getFirst();
        stepOneTitle.setId("homework-step-1-title");
        var stepTwoDescription = secondary("");
        stepTwoDescription.setId("homework-step-2-description");
        var stepTwo = section("", stepTwoDescription, stage2Output);
        stepTwo.setId("homework-step-2");
        var stepTwoTitle = (Label) stepTwo.getChildren().getFirst();
        stepTwoTitle.setId("homework-step-2-title");
        var page = new VBox(10,
                context,
                stepOne,
                stepTwo,
                attempt,
                section(steps.get(3), answerView, resultActions),
                section(steps.get(4), followUp, continueQuestion),
                history);
        page.setId("homework-simple-page");
        page.setMinHeight(Region.USE_PREF_SIZE);
        page.getStyleClass().add("homework-page");
        // Dropping files on either attachment pane imports them.
        attachments.installDropTarget(attachments);
        attemptAttachments.installDropTarget(attemptAttachments);

        // Tutoring and mistake review as sibling tabs.
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setMinHeight(Region.USE_PREF_SIZE);
        tabs.setId("homework-tabs");
        Tab review = new Tab("错题复习", mistakeReviewPane(course));
        // The review list reloads on the course box's action, so showing the tab fires it and a
        // mistake saved on the tutoring tab is listed at once.
        review.setOnSelectionChanged(event -> { if (review.isSelected()) course.fireEvent(new ActionEvent()); });
        tabs.getTabs().addAll(new Tab("辅导", page), review);
        // Applies the wording for the current intent to the titles, descriptions, prompt and start
        // button. It runs once now and can be called again when the intent changes.
        homeworkIntentUiRefresh = () -> {
            var intentUi = homeworkIntentCopy(homeworkIntent);
            intentTitle.setText(intentUi.title());
            intentDescription.setText(intentUi.description());
            stepOneTitle.setText(intentUi.stepOneTitle());
            stepOneDescription.setText(intentUi.stepOneDescription());
            question.setPromptText(intentUi.questionPrompt());
            stepTwoTitle.setText(intentUi.stepTwoTitle());
            stepTwoDescription.setText(intentUi.stepTwoDescription());
            start.setText(intentUi.startButton());
            // A chosen task (from the menu or the materials page) is done on the tutoring tab.
            tabs.getSelectionModel().selectFirst();
        };
        homeworkIntentUiRefresh.run();
        homeworkSelectionRefresh = () -> {
            // The volatile field is read once so the whole refresh works from one consistent
            // snapshot, even if another writer replaces it meanwhile.
            var selectedStudy = studySelection;
            applyingSharedSelection[0] = true;
            try {
                // An empty selection only unbinds. The return still passes through finally, so the
                // flag is cleared.
                if (selectedStudy.allowedAssetIds().isEmpty()) {
                    attachments.bindExistingAssets(List.of());
                    sharedSourceSummary.setText("本次未绑定学习/复习资料；仍可在下方添加题目或附件。");
                    return;
                }
                List<LearningAsset> validated = runtime.validateStudySelection(
                        selectedStudy.courseId(), selectedStudy.allowedAssetIds());
                // The validated assets are used only if their course is still in the list.
                // Otherwise the exception goes to the invalid-selection branch below.
                var matchingCourse = course.getItems().stream()
                        .filter(item -> item.id().equals(selectedStudy.courseId()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("所选课程已不可用"));
                // The course is set only when it differs, which avoids firing the course listener
                // and clearing the attachments for no change.
                if (!matchingCourse.equals(course.getValue())) {
                    course.setValue(matchingCourse);
                }
                attachments.bindExistingAssets(validated.stream()
                        .map(asset -> runtime.existingTutorAttachment(selectedStudy.courseId(), asset.id()))
                        .toList());
                sharedSourceSummary.setText("本次沿用 " + validated.size() + " 份已选课程资料；可逐份移除或清空。");
            } catch (IllegalArgumentException invalid) {
                // A rejected selection is replaced by an empty one for the same course, with the
                // revision one above the snapshot, and the user is told to choose again.
                studySelection = new StudySelection(
                        selectedStudy.courseId(), List.of(), selectedStudy.revision() + 1);
                attachments.bindExistingAssets(List.of());
                sharedSourceSummary.setText("先前选择已失效，请回到学习/复习页重新选择。");
            } finally {
                applyingSharedSelection[0] = false;
            }
        };
        homeworkPage = tabs;
        return tabs;
    }

    private Node mistakeReviewPane(ComboBox<Course> course) {
        VBox rows = new VBox(10);
        Label hint = secondary(
                "不会 / 模糊 / 掌握对应 1 / 3 / 7 天；连续掌握后扩展到 14 / 30 / 60 天。");
        // The rating buttons are built inside the refresh runnable and need to call it again; the
        // reference is filled once the runnable exists.
        AtomicReference<Runnable> refreshRef = new AtomicReference<>();
        Runnable refresh = () -> {
            rows.getChildren().clear();
            List<ReviewCardView> cards = runtime.mistakeReview().due(selectedCourseId(course));
            if (cards.isEmpty()) {
                rows.getChildren().add(secondary("今天没有到期错题。"));
                return;
            }
            for (ReviewCardView card : cards) {
                Label text = new Label(card.question()
                        + "\n误区：" + card.misconception()
                        + (card.solutionUnlocked()
                        ? "\n正确方法：" + card.correctMethod()
                        : "\n完整原解尚未解锁"));
                text.setWrapText(true);
                HBox.setHgrow(text, Priority.ALWAYS);
                FlowPane actions = actionRow();
                for (ReviewRating rating : ReviewRating.values()) {
                    String label = switch (rating) {
                        case AGAIN -> "不会";
                        case UNCERTAIN -> "模糊";
                        case MASTERED -> "掌握";
                    };
                    Button button = responsiveButton(label);
                    button.setOnAction(event -> rateReviewCardAction(card, rating, refreshRef, event));
                    actions.getChildren().add(button);
                }
                VBox box = new VBox(8, text, actions);
                box.getStyleClass().add("inset");
                rows.getChildren().add(box);
            }
        };
        // Must be set before the first run so buttons created by that run can refresh the list.
        refreshRef.set(refresh);
        course.setOnAction(event -> refreshMistakeAction(refresh, event));
        refresh.run();
        return new VBox(12, hint, rows);
    }

    private void refreshTutorSourceSections(HomeworkAttachmentPane.Selection selection, Label state,
            Button previous, Button next, Button ask) {
        ArrayList<TutorSourceSectioner.Section> sections = new ArrayList<>();
        for (String assetId : selection.assetIds()) {
            sections.addAll(TutorSourceSectioner.sections(assetId, runtime.learningAssetParts(assetId)));
        }
        // Rebuilding always returns to the first section, so a stale index cannot point past the
        // new list.
        tutorSourceSections = List.copyOf(sections);
        tutorSourceSectionIndex = 0;
        // With no sections, the whole selection text is used as a single preview; otherwise the
        // current section replaces it in showTutorSourceSection.
        if (tutorSourceSections.isEmpty()) {
            tutorAttachmentText = selection.text();
        }
        showTutorSourceSection(state, previous, next, ask);
    }

    private void showTutorSourceSection(Label state, Button previous, Button next, Button ask) {
        boolean empty = tutorSourceSections.isEmpty();
        if (!empty) {
            TutorSourceSectioner.Section section =
                    tutorSourceSections.get(tutorSourceSectionIndex);
            // The attachment text is only the current section with its locator, so a request sends
            // one page or paragraph, not the whole source.
            tutorAttachmentText = "【当前资料位置：" + section.locatorLabel()
                    + "】\n" + section.text();
            // The index is shown one-based; for example index 0 of 5 sections displays "1 / 5".
            state.setText("当前第 " + (tutorSourceSectionIndex + 1) + " / "
                    + tutorSourceSections.size() + " 段 · " + section.locatorLabel());
        } else if (tutorAttachmentText.isBlank()) {
            state.setText("添加资料后，可按实际页或段逐段使用。");
        } else {
            state.setText("当前资料只有一个可发送预览段。");
        }
        previous.setDisable(empty || tutorSourceSectionIndex == 0);
        // Next is disabled on the last section; with 5 sections that is index 4.
        next.setDisable(empty
                || tutorSourceSectionIndex >= tutorSourceSections.size() - 1);
        // Asking is allowed with no sections as long as there is a non-empty single preview text.
        ask.setDisable(empty && tutorAttachmentText.isBlank());
    }

    static int adaptiveTextRows(String text, int minimum, int maximum, int charactersPerRow) {
        return StudentPresentationRules.adaptiveTextRows(
                text, minimum, maximum, charactersPerRow);
    }

    static double adaptiveResultHeight(String text) {
        return StudentPresentationRules.adaptiveResultHeight(text);
    }

    private void runHomeworkTutor(
            ComboBox<Course> course,
            ToggleGroup modes,
            Map<RadioButton, HomeworkTutorMode> modeValues,
            TextArea question,
            TextArea draft,
            CheckBox graded,
            TextArea stage2Output,
            TextArea answer,
            Label state,
            Button start,
            Button check,
            Button cancel,
            boolean checking,
            boolean helpCurrent,
            HomeworkTaskIntent intent) {
        // Requests are refused while either import is still reading, since the attachment fields
        // may not yet hold the finished values.
        if (tutorImportBusy || tutorAttemptImportBusy) {
            state.setText("文件还在读取，请稍等。");
            return;
        }
        // At most three distinct question or attempt images go to the vision path.
        List<Path> selectedImages = new ArrayList<>(tutorAttachmentImages);
        if (checking) {
            selectedImages.addAll(tutorAttemptAttachmentImages);
        }
        // Question images come before attempt images, so when both are present the attempt images
        // are the first to be cut by the limit of three.
        List<Path> visionImages = selectedImages.stream().distinct().limit(3).toList();
        String questionText;
        try {
            // A help request inside an existing session overrides the intent and uses a fixed
            // prompt; with no session it falls through to the intent branches.
            if (helpCurrent && !activeTutorSession.isBlank()) {
                questionText = "请基于当前辅导会话先解释必要概念和下一步提示，"
                        + "保留我继续作答的机会；不要给计分原题最终答案。";
            } else if (intent == HomeworkTaskIntent.EXPLAIN_MATERIAL) {
                // Explaining and practising need a source; text or at least one image is enough.
                if (tutorAttachmentText.isBlank() && tutorAttachmentImages.isEmpty()) {
                    throw new IllegalArgumentException("请先添加要讲解的资料");
                }
                questionText = "请仅基于本次预览中实际发送的当前页或当前段讲解："
                        + "先说明核心概念，再讲最需要理解的部分。"
                        + "不要假称已读取未发送的内容。";
            } else if (intent == HomeworkTaskIntent.PRACTICE_FROM_MATERIAL) {
                if (tutorAttachmentText.isBlank() && tutorAttachmentImages.isEmpty()) {
                    throw new IllegalArgumentException("请先添加用于出题的资料");
                }
                questionText = "请只根据我选择的资料生成一道明确练习题，"
                        + "给出作答要求，暂不展示答案。";
            } else {
                questionText = HomeworkTutorService.questionFrom(
                        question.getText(), tutorAttachmentText,
                        runtime.commercialEdition() && !tutorAttachmentImages.isEmpty());
            }
        } catch (IllegalArgumentException missing) {
            state.setText(missing.getMessage());
            question.requestFocus();
            return;
        }
        // Checked after the prompt is built but before prepare, so nothing is sent in strict local
        // mode.
        if (runtime.strictLocalMode()) {
            showError("严格本地模式已开启", "作业辅导需要云端推理；本次没有发送任何内容。");
            return;
        }
        // Help requests are always forced to LEARN; otherwise a toggle must be selected or the
        // mode lookup yields null.
        HomeworkTutorMode mode = helpCurrent
                ? HomeworkTutorMode.LEARN
                : modeValues.get((RadioButton) modes.getSelectedToggle());
        String attemptText = draft.getText().strip();
        // Extracted attempt text is appended after the typed draft, separated by a blank line only
        // when the draft is not empty.
        if (checking && !tutorAttemptAttachmentText.isBlank()) {
            attemptText += (attemptText.isBlank() ? "" : "\n\n")
                    + "【作答材料提取文字】\n" + tutorAttemptAttachmentText;
        }
        // An attempt counts if there is any text, typed or extracted, or at least one attempt
        // image.
        if (checking && attemptText.isBlank() && tutorAttemptAttachmentImages.isEmpty()) {
            state.setText("请填写你的尝试，或添加 PDF、Word、Excel、图片等作答材料。");
            draft.requestFocus();
            return;
        }
        HomeworkTutorService.PreparedRequest prepared;
        try {
            String generationQuestion = questionText;
            HomeworkTutorService.RequestKind kind = checking
                    ? HomeworkTutorService.RequestKind.FEEDBACK
                    : intent == HomeworkTaskIntent.EXPLAIN_MATERIAL
                    ? HomeworkTutorService.RequestKind.MATERIAL_EXPLANATION
                    : intent == HomeworkTaskIntent.PRACTICE_FROM_MATERIAL
                    ? HomeworkTutorService.RequestKind.PRACTICE_GENERATION
                    : HomeworkTutorService.RequestKind.GUIDANCE;
            // The heading template is added only for guidance or feedback, and for guidance only
            // when a question was typed or no source text is present.
            if (runtime.modernLearningUi()
                    && (kind == HomeworkTutorService.RequestKind.GUIDANCE
                    || kind == HomeworkTutorService.RequestKind.FEEDBACK)
                    && (!question.getText().isBlank()
                    || tutorAttachmentText.isBlank()
                    || checking)) {
                // The formatting requirement goes only into the request; the
                // visible question area keeps the student's own text.
                generationQuestion += "\n\n【结果呈现要求】请使用简洁中文并严格按以下标题组织："
                        + (checking
                        ? "【题目理解】【你的作答诊断】【逐步纠错】【参考解答】【易错点】【同类练习】"
                        : "【题目理解】【核心知识】【解题思路】【分步提示】【易错点】【下一步】")
                        + "。每部分避免重复；每个步骤说明怎么做和为什么。"
                        + "计分作业未提交尝试时仍不得给原题最终答案。";
            }
            // Checking and help-me-understand continue the current session.
            String preparedSession = !checking && !helpCurrent ? "" : activeTutorSession;
            // With a blank session a new one is started, so the source text is sent; a continued
            // session already carries it and gets no attachment text.
            String preparedAttachment = preparedSession.isBlank() ? tutorAttachmentText : "";
            // A new session is graded only for an understand-the-question request with the graded
            // box ticked; a continued session keeps the graded flag it was created with.
            boolean preparedGraded = preparedSession.isBlank()
                    ? intent == HomeworkTaskIntent.UNDERSTAND_QUESTION && graded.isSelected()
                    : activeTutorGraded;
            prepared = homeworkTutor.prepare(
                    selectedCourseId(course), mode, generationQuestion,
                    checking ? attemptText : "", preparedAttachment, preparedGraded,
                    preparedSession, false, kind);
        } catch (Exception failure) {
            state.setText(safeFailure(failure));
            return;
        }

        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle("确认使用云端作业辅导");
        styleDialog(confirm);
        ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
        confirm.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
        TextArea previewArea = readonlyArea(prepared.preview());
        previewArea.setPrefRowCount(14);
        Label uploadNotice = new Label(visionImages.isEmpty()
                ? "只发送下面显示的文字；不会上传原始附件或其他课程资料。"
                : "本次会上传 " + visionImages.size()
                + " 张所选题目或作答图片到学业助手服务器，"
                + "并转交视觉模型处理；不会发送其他附件或课程资料。");
        uploadNotice.setWrapText(true);
        confirm.getDialogPane()
                .setContent(new VBox(10, uploadNotice, previewArea));
        // Closing the dialog or choosing cancel sends nothing and leaves state unchanged.
        if (confirm.showAndWait().filter(send::equals).isEmpty()) {
            return;
        }
        // Snapshot taken after confirmation so the completion handler can compare it against the
        // selection at that time.
        StudySelection requestSelection = studySelection;
        String requestCourseId = selectedCourseId(course);
        // The session and graded flag become active on confirmation, before the response arrives,
        // so they stay set even if generation later fails.
        activeTutorSession = prepared.session().id();
        activeTutorGraded = prepared.declaredGraded();
        // Confirmed assets are attached to the session only after a successful,
        // still-current response.
        List<String> confirmedAssetIds = new ArrayList<>(tutorAttachmentAssetIds);
        if (checking) {
            confirmedAssetIds.addAll(tutorAttemptAttachmentAssetIds);
        }
        // Duplicates are removed so the same asset is not attached twice when it appears in both
        // lists.
        confirmedAssetIds = confirmedAssetIds.stream().distinct().toList();
        List<String> assetsToAttach = confirmedAssetIds;
        start.setDisable(true);
        check.setDisable(true);
        cancel.setDisable(false);
        state.setText("正在生成；可以随时取消……");
        activeTutorRequest = CompletableFuture.supplyAsync(() -> {
            try {
                return visionImages.isEmpty()
                        ? homeworkTutor.generate(prepared, true)
                        : homeworkTutor.generateWithImages(prepared, true, visionImages);
            } catch (Exception failure) {
                // Checked exceptions are wrapped so the future completes exceptionally and the
                // handler below sees the failure.
                throw new RuntimeException(failure);
            }
        }).whenComplete((result, error) -> Platform.runLater(() -> {
            // Buttons stay disabled if an import began while the request was running.
            start.setDisable(tutorImportBusy || tutorAttemptImportBusy);
            check.setDisable(tutorImportBusy || tutorAttemptImportBusy);
            cancel.setDisable(true);
            if (error != null) {
                // Trailing full stops or semicolons are stripped so the appended sentence does not
                // end up with doubled punctuation.
                String detail = safeFailure(error).strip()
                        .replaceFirst("[。；;]+$", "");
                state.setText("生成失败：" + detail
                        + "。题目和附件已保留，请按上面的提示处理。");
                return;
            }
            // The course and study selection are captured before sending; if either changed while
            // the request ran, the late result is dropped so it is not shown against the wrong
            // course or material.
            if (!requestCourseId.equals(selectedCourseId(course))
                    || !studySelectionCurrent(requestSelection)) {
                state.setText(
                        "课程或本次资料已变化，较早的生成结果未显示；"
                                + "请按当前选择重新开始。");
                return;
            }
            // Assets are attached to the session id in the result, and only here, after a
            // successful response that is still current.
            for (String assetId : assetsToAttach) {
                runtime.attachTutorAsset(result.session().id(), assetId);
            }
            if (checking) {
                answer.setText(result.answer());
            } else if (helpCurrent && !stage2Output.getText().isBlank()) {
                stage2Output.appendText("\n\n【先帮我理解】\n" + result.answer());
            } else {
                stage2Output.setText(result.answer());
            }
            // A new round drops the previous round's checked answer, so that answer is never
            // copied or saved as a mistake with this question.
            if (!checking && !helpCurrent) answer.clear();
            state.setText(result.fullSolutionUnlocked()
                    ? "已检查你的尝试并解锁参考解答。"
                    : "第一阶段完成；现在请填写你的尝试。 ");
        }));
    }

  private void runHomeworkFollowUp(
      ComboBox<Course> course,
      TextField followUp,
      TextArea answer,
      Label state,
      Button start,
      Button check,
      Button cancel,
      Button sendButton) {
    final HomeworkTutorService.PreparedRequest prepared;
    // An IllegalArgumentException from preparation is a validation message for the user; focus
    // returns to the follow-up field and no dialog is shown.
    try {
      prepared = homeworkTutor.prepareFollowUp(
          selectedCourseId(course), activeTutorSession, followUp.getText(), activeTutorGraded);
    } catch (IllegalArgumentException failure) {
      state.setText(failure.getMessage());
      followUp.requestFocus();
      return;
    }
    Dialog<ButtonType> confirm = new Dialog<>();
    confirm.setTitle("确认发送本次追问");
    styleDialog(confirm);
    ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
    confirm.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
    confirm.getDialogPane().setContent(new VBox(10,
        secondary("会发送当前追问和回答所需的本次辅导上下文，不会发送其他课程内容。"),
        readonlyArea(prepared.preview())));
    // Closing the dialog or pressing cancel yields an empty or non-send result; either way nothing
    // is sent.
    if (confirm.showAndWait().filter(send::equals).isEmpty()) return;
    // The question is captured before the async call so the appended transcript shows what was
    // sent even if the field changes meanwhile.
    String asked = followUp.getText().strip();
    start.setDisable(true); check.setDisable(true); sendButton.setDisable(true);
    cancel.setDisable(false);
    state.setText("正在回答追问……");
    // The request runs off the FX thread; completion hops back with Platform.runLater because the
    // controls can only be touched there. Checked exceptions from generate are wrapped so the
    // future completes exceptionally.
    activeTutorRequest = CompletableFuture
        .supplyAsync(() -> {
          try { return homeworkTutor.generate(prepared, true); }
          catch (Exception failure) { throw new RuntimeException(failure); }
        })
        .whenComplete((result, failure) -> Platform.runLater(() -> {
          // Start and check stay disabled while either import is still busy, so finishing a
          // follow-up does not re-enable them early.
          start.setDisable(tutorImportBusy || tutorAttemptImportBusy);
          check.setDisable(tutorImportBusy || tutorAttemptImportBusy);
          cancel.setDisable(true); sendButton.setDisable(false);
          if (failure != null) {
            state.setText("追问失败：" + safeFailure(failure));
            return;
          }
          answer.setText(answer.getText().strip()
              + "\n\n【追问】\n" + asked
              + "\n\n【回答】\n" + result.answer());
          followUp.clear();
          state.setText("追问已加入当前辅导。");
        }));
  }

  private static HomeworkIntentCopy homeworkIntentCopy(HomeworkTaskIntent intent) {
    return switch (intent) {
      case EXPLAIN_MATERIAL -> new HomeworkIntentCopy(
          "讲懂这份资料",
          "选择资料和具体章节，先按页段讲解，再用一道小题检查是否理解。",
          "1 选择资料或章节",
          "添加资料并选定当前页段；也可以补充最想讲懂的概念。",
          "补充想重点讲懂的章节、概念或疑点……",
          "2 分段讲解",
          "先讲清当前发送的页段，再给一道小题检查理解；不会假称读完未发送内容。",
          "开始分段讲解");
      case UNDERSTAND_QUESTION -> new HomeworkIntentCopy(
          "帮我弄懂一道题",
          "给出题目和已有尝试，先拆解解题思路，再由你回答并获得批改。",
          "1 给题目或尝试",
          "粘贴题目或添加附件；有尝试时一并写出，系统会保留你的作答空间。",
          "粘贴题目，并说明卡在哪一步；也可以补充已有尝试……",
          "2 拆解思路",
          "先讲清题意、核心知识和分步提示；计分作业不会直接代做。",
          "开始拆解思路");
      case PRACTICE_FROM_MATERIAL -> new HomeworkIntentCopy(
          "根据资料出题练习",
          "选择资料和练习范围，生成一道题；你回答后再批改和解惑。",
          "1 选择资料或范围",
          "添加资料并指定章节、题型或难度；只使用本次选中的范围。",
          "补充题型、难度、章节范围或练习目标……",
          "2 生成题目",
          "只根据所选资料生成一道明确练习题，暂不展示答案。",
          "生成练习题");
    };
  }

  static List<HomeworkTutorMode> visibleHomeworkTutorModes() {
    return StudentPresentationRules.visibleHomeworkTutorModes();
  }

  static List<String> homeworkCoreSteps() { return StudentPresentationRules.homeworkCoreSteps(); }

  private void refreshTutorHistory(VBox rows, ComboBox<Course> course, TextArea answer, Label state) {
    rows.getChildren().clear();
    List<TutorSessionView> sessions = homeworkTutor.history();
    sessions = sessions.stream()
        .filter(session -> session.courseId().equals(selectedCourseId(course)))
        .toList();
    // Only sessions for the currently selected course are listed; with no course selected that
    // means the course-inbox id.
    if (sessions.isEmpty()) rows.getChildren().add(secondary("还没有辅导记录。")); else for (var session : sessions) {
      Button open = responsiveButton(session.title() + " · " + session.phase().label());
      open.setOnAction(event -> openTutorSessionAction(session, course, state, answer, event));
      rows.getChildren().add(open);
    }
  }

  private static String selectedCourseId(ComboBox<Course> course) {
    // A null selection is treated as the course-inbox course rather than rejected.
    return course.getValue() == null ? "course-inbox" : course.getValue().id();
  }

  private void createAssignment() {
    Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle("新建作业"); styleDialog(dialog);
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    TextField title = new TextField(); title.setPromptText("作业标题");
    DatePicker date = new DatePicker(LocalDate.now().plusDays(1));
    TextField time = new TextField("23:59"); time.setPromptText("HH:mm");
    TextArea instructions = new TextArea(); instructions.setPromptText("题面或说明（图片/PDF 等请随后作为附件导入）"); instructions.setPrefRowCount(3);
    TextArea rubric = new TextArea(); rubric.setPromptText("Rubric"); rubric.setPrefRowCount(3);
    TextField requirements = new TextField(); requirements.setPromptText("提交要求");
    CheckBox graded = new CheckBox("计分作业"); graded.setSelected(true);
    VBox form = new VBox(9, title,
        secondary("截止时间按学校时区 " + runtime.academicProfile().academicZone().getId() + " 解释"),
        new HBox(8, date, time), instructions, rubric, requirements, graded);
    form.setPadding(new Insets(10));
    dialog.getDialogPane().setContent(form);
    Optional<ButtonType> result = dialog.showAndWait();
    // Closing the dialog yields an empty result and counts as cancel.
    if (result.isEmpty() || result.get() != ButtonType.OK) return;
    try {
      // An empty or malformed time, or a missing date, throws here and is shown as an error
      // instead of creating the assignment.
      LocalTime parsed = LocalTime.parse(time.getText().strip());
      // The entered date and time are read in the academic zone, not the machine zone, matching
      // the hint shown in the form; e.g. 23:59 there becomes the Instant of that wall time in that
      // zone.
      Instant due = date.getValue().atTime(parsed).atZone(runtime.academicProfile().academicZone()).toInstant();
      runtime.createAssignment(title.getText(), due, instructions.getText(), rubric.getText(), requirements.getText(), graded.isSelected());
      renderPage("today");
    } catch (Exception failure) { showError("作业信息无效", safeFailure(failure)); }
  }

  private void addSnoozeOptions(MenuButton button, StudentWorkspaceRepository.ReviewItem item) {
    // Snooze times use the living zone, while due dates use the academic zone.
    ZoneId zone = runtime.planningPreferences().livingZone();
    ZonedDateTime now = Instant.now().atZone(zone);
    ZonedDateTime tonight = now.withHour(20).withMinute(0).withSecond(0).withNano(0);
    // Once 20:00 has passed, "tonight" means two hours from now.
    if (!tonight.isAfter(now)) tonight = now.plusHours(2);
    // Tomorrow and next week are both 09:00 local in the living zone, computed from today's date
    // regardless of the current hour.
    ZonedDateTime tomorrow = now.toLocalDate().plusDays(1).atTime(9, 0).atZone(zone);
    ZonedDateTime nextWeek = now.toLocalDate().plusWeeks(1).atTime(9, 0).atZone(zone);
    MenuItem tonightItem = new MenuItem("今晚");
    ZonedDateTime finalTonight = tonight;
    tonightItem.setOnAction(event -> snoozeTonightAction(item, finalTonight, event));
    MenuItem tomorrowItem = new MenuItem("明天");
    tomorrowItem.setOnAction(event -> snoozeTomorrowAction(item, tomorrow, event));
    MenuItem nextWeekItem = new MenuItem("下周");
    nextWeekItem.setOnAction(event -> snoozeNextWeekAction(item, nextWeek, event));
    MenuItem custom = new MenuItem("自定义…");
    custom.setOnAction(event -> customSnoozeAction(now, item, zone, event));
    button.getItems().setAll(tonightItem, tomorrowItem, nextWeekItem, custom);
    stylePopupMenu(button);
  }

  private static void stylePopupMenu(MenuButton button) {
    String style = "-fx-font-family: 'Microsoft YaHei UI'; -fx-font-size: 16px;";
    button.setStyle(style);
    button.getItems().forEach(item -> item.setStyle(style));
    // Styles are reapplied on every show because the item list can be replaced after this call,
    // and new items would otherwise lack the font.
    button.setOnShowing(event -> button.getItems().forEach(item -> item.setStyle(style)));
  }

  private void snoozeReview(StudentWorkspaceRepository.ReviewItem item, Instant until) {
    try { runtime.snoozeReview(item.id(), until); pagesChanged(PageChange.MAIL);
      // The mail page is re-rendered only when it is the current page; otherwise the view goes to
      // today.
      renderPage("mail".equals(currentPage) ? "mail" : "today"); }
    catch (Exception failure) { showError("无法稍后提醒", safeFailure(failure)); }
  }

  private void createAssignmentFromReview(StudentWorkspaceRepository.ReviewItem item) {
    ReviewTaskCandidateService.Candidate candidate =
        new ReviewTaskCandidateService().analyze(item, runtime.academicProfile().academicZone(), Instant.now());
    Optional<StudentWorkspaceRepository.LinkedMessageAssignment> linked = runtime.linkedMessageAssignment(item.id());
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle("核对并建立真实事项"); styleDialog(dialog);
    ButtonType confirm = new ButtonType(linked.isPresent() ? "确认变化并更新计划" : "建立并自动规划",
        ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(confirm, ButtonType.CANCEL);
    TextField title = new TextField(linked.map(StudentWorkspaceRepository.LinkedMessageAssignment::title)
        .orElse(candidate.title()));
    ComboBox<Course> course = new ComboBox<>();
    course.getItems().addAll(runtime.courses());
    course.setConverter(new StringConverter<>() {
      @Override public String toString(Course value) {
        return value == null ? "" : value.courseCode() + " · " + value.title();
      }
      @Override public Course fromString(String value) { return null; }
    });
    // Course codes are matched after removing everything but ASCII letters and digits, ignoring
    // case, so a hint "CS101" matches a code written "cs-101". With a blank hint or no match, the
    // course-inbox entry is used, or null if it is absent.
    Course selected = course.getItems().stream()
        .filter(value -> !candidate.courseHint().isBlank()
            && value.courseCode().replaceAll("[^A-Za-z0-9]", "").equalsIgnoreCase(candidate.courseHint()))
        .findFirst().orElseGet(() -> course.getItems().stream()
            .filter(value -> value.id().equals("course-inbox")).findFirst().orElse(null));
    // An existing link overrides the hint, but falls back to the hinted course when the linked
    // course id is no longer among the listed courses.
    if (linked.isPresent()) {
      selected = course.getItems().stream().filter(value -> value.id().equals(linked.get().courseId()))
          .findFirst().orElse(selected);
    }
    course.setValue(selected);
    course.setDisable(linked.isPresent());
    // Date and time start empty when the message gave none, so the user must enter them; the
    // receive time is never used as a due date.
    DatePicker date = new DatePicker(candidate.dueDate().orElse(null));
    TextField time = new TextField(candidate.dueTime().map(LocalTime::toString).orElse(""));
    time.setPromptText("HH:mm，必须核对");
    CheckBox graded = new CheckBox("计分事项");
    graded.setSelected(linked.map(StudentWorkspaceRepository.LinkedMessageAssignment::graded)
        .orElse(candidate.graded()));
    graded.setDisable(linked.isPresent());
    // The evidence text explains where the suggested due date came from, so the user can verify it
    // before confirming.
    Label evidence = secondary(candidate.evidence() + "；软件不会把邮件接收时间冒充截止时间。");
    evidence.setWrapText(true);
    Label linkage = linked.map(value -> warningBanner("该消息已关联现有事项："
        + value.title() + "\n原截止：" + formatAcademicAndLocal(value.dueAt())
        + "\n确认后将更新原事项，并重新计算学习计划，不会新建重复作业。")).orElse(null);
    VBox content = new VBox(9);
    if (linkage != null) content.getChildren().add(linkage);
    content.getChildren().addAll(new Label("标题"), title, new Label("课程"), course,
        new Label("截止时间（" + runtime.academicProfile().academicZone().getId() + "）"),
        new HBox(8, date, time), graded, evidence);
    content.setPadding(new Insets(10));
    dialog.getDialogPane().setContent(content);
    Node ok = dialog.getDialogPane().lookupButton(confirm);
    // Confirm stays disabled until title, date, time and course are all present; the time text is
    // only parsed after confirmation, so a malformed time like "9pm" reaches the catch block and
    // is reported instead of blocking the button.
    ok.disableProperty().bind(title.textProperty().isEmpty().or(date.valueProperty().isNull())
        .or(time.textProperty().isEmpty()).or(course.valueProperty().isNull()));
    if (dialog.showAndWait().orElse(ButtonType.CANCEL) != confirm) return;
    try {
      LocalTime dueTime = LocalTime.parse(time.getText().strip());
      Instant due = date.getValue().atTime(dueTime)
          .atZone(runtime.academicProfile().academicZone()).toInstant();
      if (linked.isPresent()) {
        runtime.updateLinkedMessageAssignment(item, title.getText().strip(), due);
      } else {
        // A linked message keeps its original course and graded flag (both controls are disabled),
        // so only the title and due instant are passed on; the update replaces the existing
        // assignment instead of creating a duplicate.
        runtime.acceptReviewAsAssignment(item, course.getValue().id(), title.getText().strip(),
            due, graded.isSelected());
      }
      pagesChanged(PageChange.MAIL); renderPage("today");
    } catch (Exception failure) { showError("无法建立事项", safeFailure(failure)); }
  }

    private VBox riskPane() {
        AcademicProfile profile = runtime.academicProfile();
        Label identity = new Label(profile.institutionName() + " · " + profile.programName());
        identity.setWrapText(true);
        VBox rules = new VBox(10);
        List<StudentRuntime.GradingSnapshot> snapshots = runtime.gradingSnapshots();
        // With no snapshots, only this hint is shown; the buttons below stay available so a course
        // and rule can be created.
        if (snapshots.isEmpty()) {
            rules.getChildren().add(new Label("尚未建立评分规则。先导入 syllabus、Blackboard 成绩页截图/PDF 或教师邮件原件，再从该原件建立规则。"));
        }
        for (StudentRuntime.GradingSnapshot snapshot : snapshots) {
            Label courseTitle = new Label(snapshot.course().courseCode() + " · " + snapshot.course().title());
            courseTitle.getStyleClass().add("section-title");
            courseTitle.setWrapText(true);
            // The hash is cut to at most 16 characters; Math.min keeps a shorter hash from
            // throwing.
            String hash = snapshot.rule().source().contentHash();
            Label ruleSource = secondary("规则 " + snapshot.rule().sourceVersion()
                    + " · 学年 " + snapshot.rule().academicYear()
                    + " · 学分 " + snapshot.rule().credits()
                    + "\n来源 " + snapshot.rule().source().locator()
                    + " · SHA-256 " + hash.substring(0, Math.min(16, hash.length())) + "…");
            ruleSource.setWrapText(true);
            VBox components = new VBox(7);
            for (Assessment assessment : snapshot.assessments()) {
                // Only the latest observation per assessment is shown; a missing entry means no
                // grade has been recorded yet.
                StudentDataRepository.GradeRecord record = snapshot.latestGrades().get(assessment.id());
                String gradeText = record == null
                        ? "尚无成绩"
                        : record.observation().score().stripTrailingZeros().toPlainString()
                        + "/" + record.observation().maximum().stripTrailingZeros().toPlainString()
                        + (record.sourced()
                        ? " · 来源 " + record.sourceTitle() + " · " + record.sourceLocator()
                        : " · 旧记录缺少来源，不计入当前风险估算");
                Label detail = new Label(assessment.name() + " · 权重 "
                        + assessment.weight().multiply(BigDecimal.valueOf(100)).stripTrailingZeros()
                        .toPlainString() + "%\n" + gradeText);
                detail.setWrapText(true);
                HBox.setHgrow(detail, Priority.ALWAYS);
                // The button label shows whether this adds a first sourced grade or appends
                // another observation to the existing history.
                Button recordGrade = new Button(record == null ? "录入有来源成绩" : "追加新观察");
                recordGrade.setOnAction(event -> recordGradeAction(snapshot, assessment, event));
                HBox row = new HBox(10, detail, recordGrade);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("inset");
                components.getChildren().add(row);
            }
            RiskScenario risk = snapshot.risk();
            Label range = statusBanner("当前 4.0 线性规划区间 "
                    + risk.estimatedMinimum() + "–" + risk.estimatedMaximum() + " · 已知权重 "
                    + risk.knownWeight().multiply(BigDecimal.valueOf(100)).stripTrailingZeros()
                    .toPlainString() + "%\n" + risk.riskMessage());
            String missing = risk.missingAssessments().isEmpty()
                    ? "无缺失评分项"
                    : "缺失：" + String.join("、", risk.missingAssessments());
            Label assumptions = secondary(missing + "\n公式：" + risk.formula()
                    + "\n假设：" + String.join("；", risk.assumptions()));
            assumptions.setWrapText(true);
            // The raw policy text is collapsed by default so long policies do not push later
            // course cards down.
            TitledPane policy = new TitledPane("查看原始评分政策文本", new Label(snapshot.rule().gradingPolicy()));
            ((Label) policy.getContent()).setWrapText(true);
            policy.setExpanded(false);
            VBox card = new VBox(9, courseTitle, ruleSource, components, range, assumptions, policy);
            card.getStyleClass().add("card");
            rules.getChildren().add(card);
        }

        Button addCourse = new Button("新建真实课程");
        addCourse.setId("gpa-add-course");
        addCourse.setOnAction(event -> showCreateCourseAction(event));
        Button addRule = new Button("从已导入官方资料建立评分规则");
        addRule.setId("gpa-add-rule");
        addRule.setOnAction(event -> showCreateGradingRuleAction(event));
        VBox body = new VBox(14,
                section("个人学业目标", identity,
                        statusBanner("目标 GPA " + profile.targetGpa().toPlainString()
                                + " · 内部预警缓冲 " + profile.planningBufferGpa().toPlainString()),
                        secondary("学校时区 " + profile.academicZone().getId()
                                + "；4.0 线性区间只用于提前干预，不是 Rochester 官方换算或毕业保证。")),
                new HBox(10, addCourse, addRule),
                section("真实评分构成与风险", rules));
        body.setId("gpa-risk-page");
        return body;
    }
    private void showCreateCourse() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("新建真实课程");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField code = new TextField();
        code.setId("manual-course-code");
        code.setPromptText("例如 FIN 401");
        TextField title = new TextField();
        title.setId("manual-course-title");
        title.setPromptText("例如 Corporate Finance");
        dialog.getDialogPane().setContent(new VBox(9,
                new Label("只建立真实课程；不会生成模拟成绩或任务。"),
                new Label("课程代码"), code,
                new Label("课程名称"), title));
        Node confirm = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled while either field is blank, so createCourse only receives non-blank
        // text; whitespace-only input counts as blank.
        confirm.disableProperty().bind(Bindings.createBooleanBinding(
                () -> code.getText().isBlank() || title.getText().isBlank(),
                code.textProperty(), title.textProperty()));
        // Cancel or closing the window returns without touching runtime state.
        if (!dialogConfirmed(dialog.showAndWait())) {
            return;
        }
        try {
            runtime.createCourse(code.getText(), title.getText());
            // The GPA page is marked stale before re-rendering so the new course appears in the
            // rebuilt risk pane.
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("课程未建立", safeFailure(failure));
        }
    }

    private void showCreateGradingRule() {
        // The "course-inbox" pseudo-course is left out so a rule can never be attached to it.
        List<Course> courses = runtime.courses().stream()
                .filter(course -> !"course-inbox".equals(course.id())).toList();
        List<AssetCatalogRepository.RuleSourceCandidate> sources = runtime.gradingRuleSources();
        // Collectors.toMap throws IllegalStateException if two candidates share an asset id; this
        // happens before any dialog is shown and is not caught here.
        Map<String, StudentRuntime.GradingRuleCandidate> candidates = runtime.gradingRuleCandidates().stream()
                .collect(Collectors.toMap(StudentRuntime.GradingRuleCandidate::assetId, value -> value));
        // Checked before the dialog opens so the combo boxes always have a first item and
        // course.getValue() and source.getValue() are non-null on OK unless the user clears them.
        if (courses.isEmpty()) {
            showError("缺少课程", "请先建立或从 Blackboard 发现一门真实课程。");
            return;
        }
        if (sources.isEmpty()) {
            showError("缺少来源原件", "请先在课程资料页导入 syllabus、评分政策或官方页面保存件。");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("建立有来源的评分规则");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<Course> course = new ComboBox<>();
        course.getItems().setAll(courses);
        course.getSelectionModel().selectFirst();
        course.setConverter(new StringConverter<>() {
            @Override
            public String toString(Course value) {
                return value == null ? "" : value.courseCode() + " · " + value.title();
            }

            @Override
            public Course fromString(String value) {
                // Both combo boxes are non-editable, so fromString is never used to turn typed
                // text into a value.
                return null;
            }
        });
        ComboBox<AssetCatalogRepository.RuleSourceCandidate> source = new ComboBox<>();
        source.getItems().setAll(sources);
        source.getSelectionModel().selectFirst();
        source.setPrefWidth(560);
        source.setConverter(new StringConverter<>() {
            @Override
            public String toString(AssetCatalogRepository.RuleSourceCandidate value) {
                // substring(0, 12) assumes the hash has at least 12 characters; a shorter value
                // throws while the list renders.
                return value == null ? "" : value.title() + " · " + value.sourceKind()
                        + " · " + value.plaintextSha256().substring(0, 12) + "…";
            }

            @Override
            public AssetCatalogRepository.RuleSourceCandidate fromString(String value) {
                return null;
            }
        });
        TextField year = new TextField("2026-2027");
        TextField version = new TextField();
        version.setPromptText("来源版本，例如 Syllabus 2026-08-25");
        TextField credits = new TextField("3");
        // Fixed defaults for the academic year and validity window; the user is expected to edit
        // them to match the source.
        DatePicker from = new DatePicker(LocalDate.of(2026, 8, 1));
        DatePicker until = new DatePicker(LocalDate.of(2027, 7, 31));
        TextArea policy = new TextArea();
        policy.setPromptText("从原件核对并粘贴评分政策原文");
        policy.setPrefRowCount(4);
        TextArea components = new TextArea();
        components.setPromptText("每行：评分项|权重百分比；合计必须为100");
        components.setPrefRowCount(6);
        Label candidateStatus = secondary("所选原件没有可安全预填的完整权重表，请逐项对照原文录入。");
        candidateStatus.setWrapText(true);
        // Asset id whose candidate last prefilled the form, so switching to a source without one clears it
        String[] appliedCandidateAsset = {null};
        Runnable applyCandidate = () -> {
            AssetCatalogRepository.RuleSourceCandidate selected = source.getValue();
            StudentRuntime.GradingRuleCandidate candidate = selected == null
                    ? null : candidates.get(selected.assetId());
            if (candidate == null) {
                // Clears the text areas only if a candidate had filled them, so text the user
                // typed by hand survives switching between sources that have no candidate.
                if (appliedCandidateAsset[0] != null) {
                    policy.clear();
                    components.clear();
                    appliedCandidateAsset[0] = null;
                }
                candidateStatus.setText("所选原件没有可安全预填的完整权重表，请逐项对照原文录入。");
                return;
            }
            // Records which asset filled the form, so a later switch to a source without a
            // candidate knows the prefilled text must be removed.
            appliedCandidateAsset[0] = candidate.assetId();
            policy.setText(candidate.policyText());
            components.setText(candidate.components().stream()
                    .map(value -> value.name() + "|"
                            + value.weightPercent().stripTrailingZeros().toPlainString())
                    .collect(Collectors.joining("\n")));
            candidateStatus.setText("已从明确合计 100% 的原文预填 · SHA-256 "
                    + candidate.sourceHash().substring(0, 12) + "… · 定位 "
                    + String.join("、", candidate.sourceLocators())
                    + "。仍需人工逐项确认。");
            // The "course-inbox" placeholder is excluded from the course list, so a candidate tied
            // to it keeps the current course choice instead of selecting nothing.
            if (!"course-inbox".equals(candidate.courseId())) {
                courses.stream().filter(value -> value.id().equals(candidate.courseId()))
                        .findFirst().ifPresent(value -> course.getSelectionModel().select(value));
            }
        };
        source.setOnAction(event -> applyCandidateAction(applyCandidate, event));
        // Runs once by hand because selectFirst above happened before the action handler existed,
        // so the initially selected source would otherwise never prefill.
        applyCandidate.run();
        CheckBox confirmed = new CheckBox("我已对照所选官方原件核对课程、权重、学分和有效期");
        VBox form = new VBox(9,
                new Label("课程"), course,
                new Label("官方来源原件"), source,
                new HBox(8, new Label("学年"), year, new Label("来源版本"), version),
                new HBox(8, new Label("学分"), credits, new Label("有效期"), from, until),
                candidateStatus,
                new Label("评分政策原文"), policy,
                new Label("评分构成（名称|百分比）"), components,
                confirmed,
                warningBanner("候选只用于预填。系统保存来源 SHA-256 和规则版本；不会从邮件标题、单个百分比或 AI 猜测权重。"));
        form.setPadding(new Insets(10));
        ScrollPane scroll = ScrollTuning.install(new ScrollPane(form));
        scroll.setFitToWidth(true);
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        if (!dialogConfirmed(dialog.showAndWait())) {
            return;
        }
        try {
            // The confirmation checkbox is checked only after OK, so leaving it unticked closes
            // the dialog with an error and discards everything typed.
            if (!confirmed.isSelected()) {
                throw new IllegalArgumentException("请先确认已核对官方原件");
            }
            ArrayList<StudentRuntime.GradingComponentInput> parsed = new ArrayList<>();
            // Splits on any line break (\R), so CRLF, LF and lone CR pastes all parse the same;
            // blank lines are skipped rather than rejected.
            for (String line : components.getText().split("\\R")) {
                if (line.isBlank()) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields, so "Exam|" yields two fields and fails in
                // the BigDecimal parse instead of passing the length check with one field; "a|b|c"
                // is rejected because it has three.
                String[] fields = line.split("\\|", -1);
                if (fields.length != 2) {
                    throw new IllegalArgumentException("评分构成每行必须是 名称|权重百分比");
                }
                // The name is passed unstripped while the percentage is stripped; a non-numeric
                // percentage throws NumberFormatException, which the catch below reports like any
                // other failure.
                parsed.add(new StudentRuntime.GradingComponentInput(fields[0],
                        new BigDecimal(fields[1].strip())));
            }
            // Year and version are stripped but the policy text is kept exactly as pasted; credits
            // that are not a number fail here before the rule is created.
            runtime.createGradingRule(course.getValue().id(), source.getValue().assetId(),
                    year.getText().strip(), from.getValue(), until.getValue(), version.getText().strip(),
                    new BigDecimal(credits.getText().strip()), policy.getText(), parsed);
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("评分规则未建立", safeFailure(failure));
        }
    }

    private void showRecordGrade(StudentRuntime.GradingSnapshot snapshot, Assessment assessment) {
        // Sources from the course's own id and from the shared "course-inbox" both qualify, so a
        // grade can cite an original that was imported before it was filed under a course.
        List<AssetCatalogRepository.RuleSourceCandidate> sources = runtime.gradingRuleSources().stream()
                .filter(source -> source.courseId().equals(snapshot.course().id())
                        || source.courseId().equals("course-inbox"))
                .toList();
        // A grade cannot be recorded without a source original, so the dialog is never opened when
        // no candidate matches.
        if (sources.isEmpty()) {
            showError("缺少成绩来源", "请先导入 Blackboard 成绩页截图/PDF、教师反馈或成绩邮件原件。");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("记录有来源的成绩");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField score = new TextField();
        score.setPromptText("得分");
        TextField maximum = new TextField();
        maximum.setPromptText("满分");
        TextField locator = new TextField();
        locator.setPromptText("定位，例如 Blackboard Grades > Midterm / 第1页");
        ComboBox<AssetCatalogRepository.RuleSourceCandidate> source = new ComboBox<>();
        source.getItems().setAll(sources);
        source.getSelectionModel().selectFirst();
        source.setPrefWidth(560);
        source.setConverter(new StringConverter<>() {
            @Override
            public String toString(AssetCatalogRepository.RuleSourceCandidate value) {
                // The label shows the first 12 hex characters of the SHA-256. This assumes
                // plaintextSha256 holds at least 12 characters; a shorter value would make
                // substring throw.
                return value == null ? "" : value.title() + " · SHA-256 " + value.plaintextSha256().substring(0, 12) + "…";
            }

            @Override
            public AssetCatalogRepository.RuleSourceCandidate fromString(String value) {
                // The combo box is not editable, so there is never text to convert back and null
                // is enough.
                return null;
            }
        });
        CheckBox confirmed = new CheckBox("我已对照所选原件核对得分、满分和评分项");
        VBox form = new VBox(9, new Label(snapshot.course().courseCode() + " · " + assessment.name()), new HBox(8, score, new Label("/"), maximum),
                new Label("成绩来源原件"), source, new Label("原件内定位"), locator, confirmed,
                secondary("每次观察独立保存；后续更正不会覆盖历史。风险页默认显示最新一次。"));
        form.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(form);
        // Any answer other than a confirmation, including closing the window, leaves without
        // recording anything.
        if (!dialogConfirmed(dialog.showAndWait())) return;
        try {
            // The checkbox is checked after the dialog closes and is reported through the same
            // catch block as a bad number. In either case nothing is recorded and no page is
            // refreshed.
            if (!confirmed.isSelected()) throw new IllegalArgumentException("请先确认已核对成绩原件");
            // Blank or non-numeric score or maximum text makes the BigDecimal constructor throw
            // NumberFormatException, which is shown as "成绩未记录". The locator text is passed as
            // typed, without strip.
            runtime.recordGrade(assessment.id(), new BigDecimal(score.getText().strip()),
                    new BigDecimal(maximum.getText().strip()), source.getValue().assetId(), locator.getText());
            // The GPA page is marked changed before it is rendered, so the new observation appears
            // right away.
            pagesChanged(PageChange.GPA);
            renderPage("gpa-risk");
        } catch (Exception failure) {
            showError("成绩未记录", safeFailure(failure));
        }
    }

    private VBox materialsPane() {
        Label result = new Label();
        result.setWrapText(true);
        ComboBox<Course> course = new ComboBox<>();
        course.getItems().setAll(runtime.courses());
        course.setConverter(new StringConverter<>() {
            @Override
            public String toString(Course value) {
                return value == null ? "" : value.title();
            }

            @Override
            public Course fromString(String value) {
                return null;
            }
        });
        // Starts on the first course as a fallback, then switches to the remembered
        // learningCourseId if that course still exists.
        if (!course.getItems().isEmpty()) course.getSelectionModel().selectFirst();
        course.getItems().stream()
                .filter(item -> item.id().equals(learningCourseId))
                .findFirst()
                .ifPresent(item -> course.getSelectionModel().select(item));
        course.setId("learning-course");
        Button addCourse = responsiveButton("添加课程");
        addCourse.setId("course-materials-add-course");
        addCourse.setOnAction(event -> addCourseAction(course, event));
        Map<String, CheckBox> selectedSources = new LinkedHashMap<>();
        Label selectedSummary = new Label();
        selectedSummary.setWrapText(true);
        selectedSummary.setId("course-materials-source-summary");
        selectedSummary.getStyleClass().add("course-materials-source-summary-text");
        Runnable refreshSelectedSummary = () -> {
            List<String> ids = selectedSources.entrySet().stream()
                    .filter(item -> item.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .toList();
            // Ids whose asset is no longer found under the current course map to an empty title
            // and are dropped from the summary. The full id list, however, is still passed to
            // updateStudySelection.
            List<String> names = ids.stream()
                    .map(id -> runtime.learningAssets().stream()
                            .filter(asset -> asset.id().equals(id)
                                    && selectedCourseId(course).equals(asset.courseId()))
                            .map(LearningAsset::title)
                            .findFirst()
                            .orElse(""))
                    .filter(name -> !name.isBlank())
                    .toList();
            selectedSummary.setText(names.isEmpty() ? "本课程尚未选择资料"
                    : "本次已选 " + names.size() + " 份：" + String.join("、", names));
            // When updateStudySelection rejects the selection, its message replaces the summary
            // text. The user then sees why the selection was refused instead of the list of names.
            try {
                updateStudySelection(selectedCourseId(course), ids);
            } catch (IllegalArgumentException invalid) {
                selectedSummary.setText(invalid.getMessage());
            }
        };
        VBox rows = new VBox(8); rows.setId("course-materials-source-list");
        Runnable refresh = () -> {
            // Captures the checked ids before the rows are rebuilt, so that switching back to a
            // course or refreshing after an import keeps any earlier choice that is still
            // selectable.
            List<String> previousSelection = selectedSources.entrySet().stream()
                    .filter(item -> item.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .toList();
            // Rows and checkbox map are cleared together so that selectedSources only ever holds
            // the boxes of the course currently shown.
            rows.getChildren().clear(); selectedSources.clear();
            List<LearningAsset> assets = runtime.learningAssets().stream()
                    .filter(asset -> selectedCourseId(course).equals(asset.courseId()))
                    .toList();
            if (assets.isEmpty()) rows.getChildren().add(new Label("还没有资料。"));
            for (LearningAsset asset : assets) {
                Label row = new Label(asset.title() + "\n" + asset.mediaType() + " · "
                        + chineseState(asset.processingState()) + " · 保留至 " + asset.expiresAt());
                row.setWrapText(true);
                Button open = new Button("用系统应用打开");
                open.setDisable(!asset.available());
                open.setOnAction(event -> openOriginalAction(result, asset, event));
                CheckBox selected = new CheckBox();
                selected.setAccessibleText("选择资料 " + asset.title());
                selectedSources.put(asset.id(), selected);
                // Only READY and available assets may be chosen as question or artifact sources.
                // An asset that is only available can still be opened with its button, which is
                // disabled only by available().
                boolean selectable = "READY".equals(asset.processingState()) && asset.available();
                selected.setDisable(!selectable);
                // A box starts checked only if its asset is READY and available and was either
                // checked before the rebuild or is the remembered learningAssetId. Unselectable
                // assets are never pre-checked.
                selected.setSelected(selectable && (previousSelection.contains(asset.id()) || asset.id().equals(learningAssetId)));
                // Every check change recomputes the summary and pushes the new selection, so the
                // summary and the stored selection stay in step with the boxes.
                selected.selectedProperty().addListener((observed, before, after) -> refreshSummaryOnChange(refreshSelectedSummary, observed, before, after));
                HBox item = new HBox(10, selected, row, open);
                HBox.setHgrow(row, Priority.ALWAYS);
                item.getStyleClass().add("inset");
                rows.getChildren().add(item);
            }
            // If nothing ended up checked, the first READY and available asset of the course is
            // checked, so a course with usable material never starts with an empty selection. A
            // course with no selectable asset stays empty.
            if (selectedSources.values().stream().noneMatch(CheckBox::isSelected)) {
                assets.stream().filter(asset -> asset.available() && "READY".equals(asset.processingState()))
                        .findFirst().ifPresent(asset -> selectedSources.get(asset.id()).setSelected(true));
            }
            // Runs even when the course has no assets, so the summary resets to "本课程尚未选择资料" and an
            // empty selection is pushed.
            refreshSelectedSummary.run();
        };
        course.setOnAction(event -> refreshOnAction(refresh, event));
        refresh.run();
        Button importButton = new Button("导入课程资料");
        importButton.setId("learning-material-import");
        importButton.setOnAction(event -> importMaterialAction(course, result, importButton, refresh, event));
        TextField search = new TextField(); search.setId("course-materials-search"); search.setPromptText("搜索课程资料中的关键词"); search.setAccessibleText("多模态资料全文搜索");
        VBox searchHits = new VBox(7);
        Button searchButton = new Button("搜索");
        searchButton.setId("course-materials-search-submit");
        Runnable runSearch = () -> {
            searchHits.getChildren().clear();
            // A blank query shows a hint instead of searching. Any failure from the search is
            // shown inline, so the pane never throws.
            if (search.getText().isBlank()) { searchHits.getChildren().add(new Label("输入关键词后可定位到页、幻灯片、单元格、图片区域或音视频时间段。")); return; }
            try {
                List<AssetCatalogRepository.SearchHit> hits = runtime.searchLearningAssets(search.getText());
                if (hits.isEmpty()) searchHits.getChildren().add(new Label("没有命中已完成抽取的资料。"));
                for (AssetCatalogRepository.SearchHit hit : hits) {
                    Label item = new Label(hit.title() + " · " + hit.locatorKind() + " " + hit.locatorValue() + "\n" + hit.snippet());
                    item.setWrapText(true); item.getStyleClass().add("inset"); searchHits.getChildren().add(item);
                }
            } catch (Exception failure) { searchHits.getChildren().add(new Label(safeFailure(failure))); }
        };
        searchButton.setOnAction(event -> runSearchFromButton(runSearch, event));
        search.setOnAction(event -> runSearchFromField(runSearch, event));
        TitledPane safety = new TitledPane("安全与临时副本说明", new VBox(8,
                new Label("未知、脚本和可执行格式只隔离显示，不运行。"),
                secondary("系统应用打开会创建受控临时副本；SSD 无法保证物理擦除。")));
        safety.setId("course-materials-safety"); safety.setExpanded(false);
        VBox sources = new VBox(14, actionRow(addCourse, importButton),
                result, new HBox(8, search, searchButton), searchHits,
                section("课程资料与处理队列", rows), safety);
        TextArea askText = new TextArea(); askText.setPromptText("只针对勾选的当前课程资料提问"); askText.setPrefRowCount(3); TextArea askAnswer = readonlyArea("");
        askAnswer.setId("course-materials-ask-answer"); installAdaptiveTextRows(askAnswer, 3, 10, 48);
        Button ask = responsiveButton("预览并提问"); ask.setOnAction(event -> askSourcesAction(course, selectedSources, askText, askAnswer, ask, event));
        VBox questions = new VBox(12, secondary("回答会保留【原始资料】定位，不会搜索其他课程。"), askText, ask, askAnswer);
        ComboBox<LearningArtifactType> artifactType = new ComboBox<>();
        artifactType.setId("learning-artifact-type");
        // CONCEPT_MAP is never offered here, so it cannot be picked from this pane.
        artifactType.getItems().setAll(Arrays.stream(LearningArtifactType.values())
                .filter(type -> type != LearningArtifactType.CONCEPT_MAP).toList());
        artifactType.getSelectionModel().selectFirst();
        artifactType.setConverter(new StringConverter<>() {
            @Override
            public String toString(LearningArtifactType value) {
                return value == null ? "" : artifactTypeLabel(value);
            }

            @Override
            public LearningArtifactType fromString(String value) {
                return null;
            }
        });
        TextField artifactTitle = new TextField(); artifactTitle.setPromptText("学习内容标题");
        TextArea artifactResult = readonlyArea(""); artifactResult.setId("course-materials-artifact-result"); installAdaptiveTextRows(artifactResult, 3, 10, 48); VBox historyRows = new VBox(7);
        Button historyRefresh = responsiveButton("刷新历史");
        Runnable refreshHistory = () -> {
            historyRows.getChildren().clear();
            for (LearningArtifactView item : runtime.courseStudy().history(selectedCourseId(course))) {
                Label row = new Label(artifactTypeLabel(item.type()) + " · " + item.title()
                        + " · 草稿");
                row.setWrapText(true);
                Button view = responsiveButton("查看");
                view.setOnAction(event -> openArtifactAction(item, event));
                HBox historyRow = new HBox(10, row, view);
                historyRow.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(row, Priority.ALWAYS);
                historyRow.getStyleClass().add("inset");
                historyRows.getChildren().add(historyRow);
            }
            // Emptiness is checked on the built rows, so the placeholder appears exactly when
            // history returned no items.
            if (historyRows.getChildren().isEmpty()) historyRows.getChildren().add(secondary("还没有学习产物。"));
        };
        Button generate = responsiveButton("预览并生成");
        generate.setId("learning-artifact-generate");
        generate.getStyleClass().add("primary-button");
        generate.setOnAction(event -> generateArtifactAction(course, selectedSources, artifactTitle, artifactType, artifactResult, generate, refreshHistory, event));
        historyRefresh.setOnAction(event -> refreshHistoryAction(refreshHistory, event));
        refreshHistory.run();
        TitledPane history = new TitledPane("已生成的学习内容", historyRows);
        history.setId("learning-artifact-history");
        history.setExpanded(false);
        VBox artifacts = new VBox(12, secondary("生成后默认保存为草稿。"), new HBox(10, artifactType, artifactTitle), generate, artifactResult, historyRefresh, history);
        TitledPane sourceManager = new TitledPane("资料管理", sources);
        sourceManager.setId("course-materials-manager");
        sourceManager.setAnimated(false);
        sourceManager.setExpanded(false);
        Button manageSources = responsiveButton("管理资料");
        manageSources.setId("course-materials-manage-sources");
        Runnable openSourceManager = () -> {
            sourceManager.setExpanded(true);
            // Defer until the expanded pane has been laid out.
            Platform.runLater(() -> {
                sourceManager.requestFocus();
                refreshMainScrollExtentAfterLayout();
            });
        };
        manageSources.setOnAction(event -> openSourceManagerAction(openSourceManager, event));
        Button practiceWithSources = responsiveButton("用所选资料练习");
        practiceWithSources.setId("course-materials-practice-selected");
        practiceWithSources.setOnAction(event -> startPracticeFromSources(selectedSources, result, openSourceManager, course, event));
        TabPane tabs = new TabPane();
        // The learning pane reads the course and the checked sources on demand rather than copying
        // them. Its busy callback locks course switching, adding a course and the whole source
        // manager while it works.
        CourseLearningPane learning = new CourseLearningPane(runtime, () -> selectedCourseId(course),
                () -> selectedSources.entrySet().stream().filter(item -> item.getValue().isSelected())
                        .map(Map.Entry::getKey).toList(), openSourceManager,
                busy -> { course.setDisable(busy); addCourse.setDisable(busy); sources.setDisable(busy); });
        // The summary text changes with every ticked box and import, so the learning pane's
        // selection and start button follow the boxes too.
        selectedSummary.textProperty().addListener((observed, before, after) -> learning.refreshSelection());
        Tab learnTab = new Tab("补懂一个知识点", learning); learnTab.setId("course-materials-learn-tab");
        Tab askTab = new Tab("向资料提问", questions); askTab.setId("course-materials-ask-tab");
        Tab organizeTab = new Tab("整理复习内容", artifacts); organizeTab.setId("course-materials-organize-tab");
        tabs.getTabs().setAll(learnTab, askTab, organizeTab);
        tabs.getSelectionModel().selectedItemProperty()
                .addListener((observed, before, after) -> refreshLearningSelection(learning, refreshHistory, observed, before, after));
        tabs.setId("course-materials-tabs");
        // Tabs cannot be closed, so the three tasks stay available for the whole session.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Replaces the course handler set above, so a course change reloads the source rows,
        // the artifact history and the learning pane together. Both handlers must stay in this
        // order, because refresh has to exist before its first run above.
        course.setOnAction(event -> selectMaterialsCourse(course, refresh, refreshHistory, learning, event));
        // Called once at build time, since the course handler only fires on later changes.
        learning.courseChanged();
        HBox sourceSummary = new HBox(12, selectedSummary, manageSources, practiceWithSources);
        sourceSummary.setAlignment(Pos.CENTER_LEFT); HBox.setHgrow(selectedSummary, Priority.ALWAYS);
        sourceSummary.setId("course-materials-shared-sources");
        sourceSummary.getStyleClass().add("course-materials-source-summary");
        FlowPane courseContext = actionRow(formField("当前课程", course,
                "只使用你选中的本课程资料；发送前可核对。"));
        courseContext.setId("course-materials-context");
        courseContext.getStyleClass().add("course-materials-context-card");
        Label taskHeading = new Label("学习任务");
        taskHeading.getStyleClass().add("section-title");
        taskHeading.setId("course-materials-task-heading");
        VBox page = new VBox(14, courseContext, sourceSummary, sourceManager, taskHeading, tabs);
        page.setId("course-materials-page");
        page.getStyleClass().add("course-materials-page");
        return page;
    }

    /**
     * Sets the row count now and again on every text change, keeping it between minimum and
     * maximum.
     */
    private static void installAdaptiveTextRows(TextArea area, int minimum, int maximum, int charactersPerRow) {
        area.setPrefRowCount(adaptiveTextRows(area.getText(), minimum, maximum, charactersPerRow));
        area.textProperty().addListener((ignored, before, value) ->
                adjustTextAreaRows(area, minimum, maximum, charactersPerRow, ignored, before, value));
    }

    private void runCourseStudyRequest(ComboBox<Course> course, Map<String, CheckBox> selectedSources,
                                       String prompt, LearningArtifactType type, TextArea output,
                                       Button trigger) {
        runCourseStudyRequest(course, selectedSources, prompt, type, output, trigger, () -> {});
    }

    private void runCourseStudyRequest(ComboBox<Course> course, Map<String, CheckBox> selectedSources,
                                       String prompt, LearningArtifactType type, TextArea output,
                                       Button trigger, Runnable afterSuccess) {
        List<String> ids = selectedSources.entrySet().stream()
                .filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toList();
        String courseId = selectedCourseId(course);
        final StudySelection requestSelection;
        final String sourceText;
        try {
            // Recording the selection before reading text gives the revision that later decides
            // whether the reply is still current.
            requestSelection = updateStudySelection(courseId, ids);
            sourceText = runtime.selectedLearningText(courseId, requestSelection.allowedAssetIds());
        } catch (Exception failure) {
            output.setText(safeFailure(failure));
            return;
        }
        // Strict local mode stops before the preview and the dialog, so no text leaves the
        // machine.
        if (runtime.strictLocalMode()) {
            showError("严格本地模式已开启", "本次没有发送任何内容。");
            return;
        }
        final String preview;
        try {
            String courseTitle = course.getValue() == null ? "当前课程" : course.getValue().title();
            preview = runtime.courseStudy().preview(courseTitle,
                    runtime.studySelectionPreview(courseId, ids));
        } catch (Exception failure) {
            output.setText(safeFailure(failure));
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("确认本次云端请求");
        styleDialog(dialog);
        ButtonType send = new ButtonType("确认发送", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(send, ButtonType.CANCEL);
        TextArea area = readonlyArea(preview); area.setPrefRowCount(14);
        dialog.getDialogPane().setContent(new VBox(8, secondary("不上传原始附件，只发送下面的提取文字。"), area));
        // Closing the dialog or choosing cancel sends nothing; only the explicit send button
        // continues.
        if (dialog.showAndWait().filter(send::equals).isEmpty()) return;
        trigger.setDisable(true); output.setText("正在生成……");
        CompletableFuture.supplyAsync(() -> {
            try {
                // A null type means a free-form tutor question; otherwise an artifact is
                // generated, with the type label standing in for a blank prompt.
                return type == null
                        ? runtime.tutorWithDashscope("只基于所选资料回答，逐句标明原始资料或 AI 推断。问题："
                                + prompt, sourceText)
                        : runtime.courseStudy().generate(courseId, type,
                                prompt.isBlank() ? artifactTypeLabel(type) : prompt,
                                ids, sourceText, true).content();
            } catch (Exception generationFailure) {
                // Checked failures are wrapped so supplyAsync can carry them; whenComplete then
                // receives them as the failure argument.
                throw new RuntimeException(generationFailure);
            }
        }).whenComplete((value, failure) -> Platform.runLater(() -> {
            trigger.setDisable(false);
            if (failure == null) {
                // A result is shown only if both the course and the selection revision still match
                // the request, so a slow reply never overwrites output for a newer choice.
                if (!courseId.equals(selectedCourseId(course))
                        || !studySelectionCurrent(requestSelection)) {
                    output.setText("课程或本次资料已变化，较早的生成结果未显示；请按当前选择重新生成。");
                    return;
                }
                output.setText(value);
                afterSuccess.run();
            }
            else output.setText("生成失败：" + safeFailure(failure) + "。可重试。");
        }));
    }
    private void showLearningArtifact(LearningArtifactView artifact) {
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle(artifact.title());
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Label metadata = secondary(artifactTypeLabel(artifact.type()) + " · 草稿 · "
                + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(artifact.createdAt()));
        List<String> sources = learningArtifactSourceLabels(artifact);
        Label sourceLabel = new Label(sources.isEmpty() ? "来源资料：未记录" : "来源资料：" + String.join("、", sources));
        sourceLabel.setWrapText(true);
        TextArea contentArea = readonlyArea(artifact.content());
        contentArea.setAccessibleText("学习产物正文");
        contentArea.setPrefRowCount(18);
        Label exportStatus = secondary("只有点击导出时才会创建 Word 文件。软件不会在桌面后台批量生成文件。");
        exportStatus.setWrapText(true);
        Button exportButton = responsiveButton("导出 Word"); Button open = responsiveButton("打开导出文件");
        // A one-element array lets the export handler hand the written path to the open handler;
        // open stays disabled until something is exported.
        open.setDisable(true); Path[] exported = new Path[1];
        exportButton.setOnAction(event -> exportLearningArtifact(artifact, dialog, exported, sources,
                exportStatus, open, event));
        open.setOnAction(event -> openExportedArtifact(exported, exportStatus, event));
        VBox box = new VBox(10, metadata, sourceLabel, contentArea, new HBox(10, exportButton, open), exportStatus);
        box.setPrefWidth(720);
        dialog.getDialogPane().setContent(box);
        dialog.showAndWait();
    }

    /**
     * Source ids with no matching asset, for example deleted ones, are shown as the raw id; order
     * follows the artifact's list.
     */
    private List<String> learningArtifactSourceLabels(LearningArtifactView artifact) {
        Map<String, String> titles = new LinkedHashMap<>();
        for (LearningAsset asset : runtime.learningAssets()) {
            titles.put(asset.id(), asset.title());
        }
        return artifact.sourceAssetIds().stream()
                .map(id -> titles.getOrDefault(id, id))
                .toList();
    }

    /**
     * Characters not allowed in Windows file names become underscores; a null or blank title falls
     * back to a fixed default name.
     */
    private static String safeExportFileName(String title) {
        String safe = title == null ? "学习产物" : title.strip().replaceAll("[<>:\"/\\\\|?*]", "_");
        return safe.isBlank() ? "学习产物" : safe;
    }

    private static String artifactTypeLabel(LearningArtifactType type) {
        return switch (type) {
            case STUDY_GUIDE -> "学习指南";
            case CHAPTER_SUMMARY -> "章节摘要";
            case FLASHCARD -> "闪卡";
            case QUIZ -> "练习测验";
            case PAPER_REVIEW -> "论文精读";
            case CONCEPT_MAP -> "概念图";
            case REVIEW_NOTE -> "复习笔记";
        };
    }

    private void showSettings() {
        currentPage = "settings";
        renderPage(currentPage);
    }

    /**
     * Switches to the settings page if needed, then scrolls to and focuses the card for the given
     * connector kind.
     */
    private void openConnectorSetup(ConnectorPort.Kind kind) {
        if (!"settings".equals(currentPage)) {
            showSettings();
        }
        TitledPane advanced = (TitledPane) content.lookup("#settings-advanced");
        // Every card except Blackboard sits inside the advanced pane, which must be expanded
        // before its card can be laid out and found.
        if (kind != ConnectorPort.Kind.BLACKBOARD && advanced != null) {
            advanced.setExpanded(true);
        }
        String targetId = switch (kind) {
            case LOCAL_MAIL, IMAP -> "#settings-mail-card";
            case GRAPH, GMAIL, GOOGLE_CALENDAR -> "#settings-cloud-card";
            case BLACKBOARD -> "#settings-blackboard-card";
            case SLACK -> "#settings-slack-card";
        };
        // Deferred twice so a newly displayed settings page is laid out
        // before the scroll target is measured.
        Platform.runLater(() -> Platform.runLater(() -> {
            Node target = content.lookup(targetId);
            if (target == null || !(primaryStage.getScene().getRoot()
                    instanceof BorderPane pageRoot)
                    || !(pageRoot.getCenter() instanceof ScrollPane scroll)) {
                return;
            }
            // The target's bounds are mapped through scene coordinates into the scroll content's
            // own space, so nesting inside titled panes does not skew the offset.
            Bounds inContent = scroll.getContent()
                    .sceneToLocal(target.localToScene(target.getBoundsInLocal()));
            // Vvalue runs 0..1 over the scrollable travel, not the full height. Example: content
            // 2000 high, viewport 600, card at y=700 gives travel 1400 and vvalue 0.5.
            double travel = scroll.getContent().getBoundsInLocal().getHeight()
                    - scroll.getViewportBounds().getHeight();
            // When the content fits the viewport there is nothing to scroll, and dividing by a
            // zero or negative travel is avoided.
            if (travel > 0) {
                scroll.setVvalue(Math.max(0, Math.min(1, inContent.getMinY() / travel)));
            }
            target.requestFocus();
        }));
    }

    private VBox settingsPage() {
        ComboBox<String> themeChoice = new ComboBox<>();
        themeChoice.getItems().addAll("深色", "浅色", "跟随系统");
        themeChoice.setValue(themeLabel(appearance.themeMode()));
        FlowPane appearanceRow = actionRow(formField("界面颜色", themeChoice, "选择深色、浅色，或跟随 Windows。"));

        CheckBox translation = new CheckBox("需要时把英文内容翻译成中文");
        CheckBox mail = new CheckBox("自动查看已连接邮箱中的课程消息");
        CheckBox mailSemantic = new CheckBox("让已连接的学习服务自动判断邮件是否需要我行动");
        mailSemantic.setSelected(runtime.automaticMailSemanticAnalysisSelected());
        mailSemantic.setTooltip(new Tooltip("开启后只上传邮件主题、正文或预览和同一联系人已同步的历史；不上传附件，也不发送邮件"));
        CheckBox strictLocal = new CheckBox("严格本地模式（禁止任何内容发送到云端）");
        strictLocal.setSelected(runtime.strictLocalMode());
        Button terminologyLibrary = responsiveButton("管理翻译术语库");
        terminologyLibrary.setOnAction(event -> openTerminologyLibrary(event));
        translation.setSelected(runtime.settings().translationEnabled());
        mail.setSelected(runtime.settings().mailEnabled());

        Label settingsSaveStatus = secondary("当前显示方式和常用功能已保存。");
        Runnable markSettingsChanged = () -> settingsSaveStatus.setText("有尚未保存的更改。");
        themeChoice.setOnAction(event -> markThemeChanged(markSettingsChanged, event));
        translation.setOnAction(event -> markTranslationChanged(markSettingsChanged, event));
        mail.setOnAction(event -> markMailChanged(markSettingsChanged, event));
        mailSemantic.setOnAction(event -> markMailSemanticChanged(markSettingsChanged, event));
        strictLocal.setOnAction(event -> applyStrictLocalMode(strictLocal, mailSemantic, settingsSaveStatus, event));
        Button saveSettings = responsiveButton("保存设置");
        saveSettings.setId("settings-save");
        saveSettings.getStyleClass().add("primary-button");
        saveSettings.setOnAction(event -> saveSettingsAction(translation, mail, strictLocal, themeChoice, settingsSaveStatus,
                saveSettings, event));

        VBox connectorRows = new VBox(9);
        for (StudentWorkspaceRepository.ConnectorProfile profile : runtime.connectorProfiles()) {
            Label label = new Label(connectorName(profile.kind()) + "："
                    + chinesePermission(profile.permissionState()) + (profile.enabled() ? "，正在使用" : "，目前关闭"));
            label.setWrapText(true);
            // A connector can be switched or synced only while its permission is GRANTED or
            // AUTHORIZING. Any other state shows the setup button and disables these controls.
            boolean canOperate = profile.permissionState().equals(ConnectorPort.PermissionState.GRANTED.name())
                    || profile.permissionState().equals(ConnectorPort.PermissionState.AUTHORIZING.name());
            if (!canOperate) {
                label.setText(label.getText() + "。请先设置这个连接，设置成功后才能开启。");
            }
            Button sync = responsiveButton("现在检查新内容");
            CheckBox enabled = new CheckBox("使用这个连接");
            enabled.setSelected(profile.enabled());
            enabled.setDisable(!canOperate);
            sync.setDisable(!profile.enabled() || !canOperate);
            enabled.setOnAction(event -> toggleConnectorEnabled(profile, enabled, sync, canOperate, event));
            sync.setOnAction(event -> syncConnectorNow(sync, profile, enabled, event));
            Button disconnect = responsiveButton(profile.kind() == ConnectorPort.Kind.LOCAL_MAIL
                    ? "停止查看这个文件夹" : "停止连接并清除登录信息");
            // There is nothing to disconnect while the connector is NOT_CONFIGURED.
            disconnect.setDisable(profile.permissionState().equals(ConnectorPort.PermissionState.NOT_CONFIGURED.name()));
            disconnect.setOnAction(event -> confirmDisconnect(profile, disconnect, event));
            Button setup = responsiveButton("设置这个连接");
            setup.setOnAction(event -> openConnectorSetupAction(profile, event));
            FlowPane connectorActions = canOperate
                    ? actionRow(enabled, sync, disconnect)
                    : actionRow(setup, enabled, sync, disconnect);
            VBox connectorRow = new VBox(7, label, connectorActions);
            connectorRow.getStyleClass().add("inset");
            connectorRows.getChildren().add(connectorRow);
        }

        Label localMailStatus = statusBanner("连接后会立即扫描，并把最近邮件显示在“今日安排 → 待处理”。");
        Button localMail = responsiveButton("选择保存邮件文件的文件夹");
        localMail.setOnAction(event -> chooseLocalMailFolder(localMail, localMailStatus, event));

        TextField imapHost = fullWidth(new TextField());
        imapHost.setPromptText("例如 imap.gmail.com");
        TextField imapUser = fullWidth(new TextField());
        imapUser.setPromptText("例如 student@example.com");
        PasswordField imapCredential = fullWidth(new PasswordField());
        imapCredential.setPromptText("由邮箱提供的应用密码");
        CheckBox imapOauth = new CheckBox("我填的是 OAuth 访问令牌（通常不要勾）");
        imapOauth.setSelected(false);
        Label imapError = inlineError();
        Button imap = responsiveButton("连接这个邮箱");
        imap.setOnAction(event -> saveImapAccount(imapError, imapHost, imapUser, imapCredential, imapOauth, imap, event));

        PasswordField slackToken = fullWidth(new PasswordField());
        slackToken.setPromptText("粘贴 Slack 提供的访问密钥");
        Label slackScope = secondary("软件只能查看课程频道中的消息，不能替你发送或修改消息。每次最多检查一个频道的 15 条消息。");
        slackScope.setWrapText(true);
        Label slackError = inlineError();
        Button slack = responsiveButton("连接 Slack 课程消息");
        slack.setOnAction(event -> saveSlackToken(slackError, slackToken, slack, event));

        StudentRuntime.DashscopeSettings dashscopeCurrent = runtime.dashscopeSettings();
        ComboBox<StudentRuntime.AiProviderView> aiProvider = new ComboBox<>();
        aiProvider.setMaxWidth(Double.MAX_VALUE);
        aiProvider.getItems().setAll(runtime.aiProviders());
        aiProvider.getSelectionModel().select(aiProvider.getItems().stream()
                .filter(StudentRuntime.AiProviderView::selected).findFirst().orElse(aiProvider.getItems().getFirst()));
        ComboBox<StudentRuntime.AiModelView> aiModel = new ComboBox<>();
        aiModel.setMaxWidth(Double.MAX_VALUE);
        PasswordField aiProviderKey = fullWidth(new PasswordField());
        Label aiProviderNote = secondary("");
        aiProviderNote.setWrapText(true);
        Label aiProviderError = inlineError();
        Button aiProviderSave = responsiveButton("测试并设为主模型");
        // Reloads the model list for the chosen provider. The provider's saved model is
        // preselected, or the first model if that id is no longer listed.
        Runnable refreshProviderNote = () -> {
            StudentRuntime.AiProviderView selected = aiProvider.getValue();
            if (selected == null) {
                return;
            }
            aiModel.getItems().setAll(runtime.aiModels(selected.id()));
            String selectedModelId = runtime.selectedAiModelId(selected.id());
            aiModel.getSelectionModel().select(aiModel.getItems().stream()
                    .filter(candidate -> candidate.id().equals(selectedModelId)).findFirst()
                    .orElse(aiModel.getItems().getFirst()));
            aiProviderKey.setPromptText(selected.configured()
                    ? "Key 已安全保存；留空只切换" : "粘贴 " + selected.label() + " API Key");
            StudentRuntime.AiModelView model = aiModel.getValue();
            aiProviderNote.setText((model == null ? "" : model.note()) + (selected.configured() ? " · Key 已保存" : " · 尚未配置"));
        };
        aiProvider.setOnAction(event -> runProviderNoteRefresh(refreshProviderNote, event));
        // Run once so the model list and note are filled before the page is first shown.
        refreshProviderNote.run();
        aiModel.setOnAction(event -> refreshProviderNote(aiProvider, aiModel, aiProviderNote, event));
        Label aiPresetStatus = secondary("默认建议“平衡”：只需一把百炼 Key，配置最简单。");
        aiPresetStatus.setWrapText(true);
        // Presets refer to provider and model ids. orElseThrow fails loudly if an id is missing
        // from the runtime's lists.
        BiConsumer<String, String> choosePreset = (providerId, modelId) -> {
            StudentRuntime.AiProviderView provider = aiProvider.getItems().stream()
                    .filter(value -> value.id().equals(providerId)).findFirst().orElseThrow();
            // Selecting the provider fires its action handler, which reloads aiModel. That is why
            // the model lookup below sees the new provider's models.
            aiProvider.getSelectionModel().select(provider);
            aiModel.getSelectionModel().select(aiModel.getItems().stream()
                    .filter(value -> value.id().equals(modelId)).findFirst().orElseThrow());
            if (provider.configured()) {
                runtime.selectAiProvider(providerId, modelId);
                aiPresetStatus.setText("已启用：" + provider.label() + " · " + aiModel.getValue().label() + "。其他厂商的接口和 Key 保持不变。");
            } else {
                aiProviderKey.requestFocus();
                aiPresetStatus.setText("已选好 " + provider.label() + " · " + aiModel.getValue().label() + "；填写该厂商 Key 后点击“测试并设为主模型”。");
            }
        };
        Button economyPreset = responsiveButton("选择极致性价比");
        economyPreset.setId("ai-preset-economy");
        economyPreset.setOnAction(event -> chooseDeepSeekPreset(choosePreset, event));
        Button balancedPreset = responsiveButton("选择平衡");
        balancedPreset.setId("ai-preset-balanced");
        balancedPreset.getStyleClass().add("primary-button");
        balancedPreset.setOnAction(event -> chooseDashscopePreset(choosePreset, event));
        Button higherPreset = responsiveButton("选择更高能力");
        higherPreset.setId("ai-preset-higher");
        higherPreset.setOnAction(event -> chooseGeminiPreset(choosePreset, event));
        FlowPane aiPresetChoices = new FlowPane(12, 12,
                aiPresetCard("极致性价比", "DeepSeek V4 Flash", "公开调用量高，长上下文，价格最低一档。", economyPreset),
                aiPresetCard("平衡 · 默认推荐", "Qwen3.6 Flash", "中文学习稳定，只需百炼一把 Key；翻译继续用 Qwen MT。", balancedPreset),
                aiPresetCard("更高能力", "Gemini 3.7 Flash", "复杂推理、Agent 和多步任务更强；成本也更高。", higherPreset));
        aiPresetChoices.setMaxWidth(Double.MAX_VALUE);
        aiProviderSave.setOnAction(event -> saveAiProvider(aiProviderError, aiProvider, aiModel, aiProviderKey, aiProviderSave,
                aiProviderNote, event));

        PasswordField dashscopeKey = fullWidth(new PasswordField());
        dashscopeKey.setPromptText(dashscopeCurrent.keyStored() ? "已安全保存；留空不更改" : "粘贴百炼 API Key");
        TextField dashscopeEndpoint = fullWidth(new TextField(dashscopeCurrent.endpoint()));
        Label dashscopeStatus = secondary(dashscopeCurrent.keyStored()
                ? (dashscopeCurrent.migratedFromLegacy() ? "已从旧版迁移到 Windows 密码保险箱；尚未进行本次连接测试。" : "API Key 已保存在 Windows 密码保险箱。")
                : "尚未保存百炼 API Key。");
        dashscopeStatus.setWrapText(true);
        Label dashscopeError = inlineError();
        Button dashscopeSave = responsiveButton("测试连接并保存");
        dashscopeSave.setOnAction(event -> saveDashscopeKey(dashscopeError, dashscopeKey, dashscopeSave, dashscopeEndpoint,
                dashscopeStatus, event));

        TextField blackboardUrl = fullWidth(new TextField());
        blackboardUrl.setPromptText("https://learn.rochester.edu/");
        runtime.preferredBlackboardBaseUri().ifPresent(uri -> blackboardUrl.setText(uri.toString()));
        // Falls back to the default school address when no preferred URI is stored.
        if (blackboardUrl.getText().isBlank()) {
            blackboardUrl.setText("https://learn.rochester.edu/");
        }
        Label blackboardCredentialNotice = secondary("只有学校允许读取课程网页时才使用登录检查。第一次请自行登录并完成 Duo；学校不允许时，请直接使用下方官方日历订阅。");
        blackboardCredentialNotice.setWrapText(true);
        Label blackboardStatus = secondary(runtime.connectorProfiles().stream()
                .filter(connector -> connector.kind() == ConnectorPort.Kind.BLACKBOARD)
                .findFirst()
                .map(connector -> "当前状态：" + chinesePermission(connector.permissionState()))
                .orElse("当前状态：未配置"));
        blackboardStatus.setWrapText(true);
        PasswordField blackboardCalendarUrl = fullWidth(new PasswordField());
        blackboardCalendarUrl.setPromptText("粘贴 Blackboard 的 Calendar Share 链接");
        Label blackboardCalendarStatus = secondary(blackboardCalendarStatus(runtime.blackboardCalendarSubscriptionState()));
        blackboardCalendarStatus.setWrapText(true);
        Button saveBlackboardCalendar = responsiveButton("保存官方日历订阅");
        saveBlackboardCalendar.setId("settings-blackboard-calendar-save");
        saveBlackboardCalendar.setOnAction(event -> saveBlackboardCalendar(blackboardCalendarUrl, blackboardCalendarStatus, event));
        Label blackboardUrlError = inlineError();
        Button blackboard = responsiveButton("打开学校登录页面");
        blackboard.setText("打开 Blackboard");
        blackboard.setId("settings-blackboard-open");
        blackboard.getStyleClass().add("primary-button");
        Button saveBlackboard = responsiveButton("保存 Blackboard 设置");
        saveBlackboard.setId("settings-blackboard-save");
        saveBlackboard.setOnAction(event -> saveBlackboardSettings(blackboardUrl, blackboardUrlError, blackboardStatus, event));
        Button verifyBlackboard = responsiveButton("我已完成登录，开始检查课程");
        verifyBlackboard.setId("settings-blackboard-verify");
        // Verification starts enabled only if an enabled Blackboard connector already stores a
        // baseUri in its non-secret config.
        verifyBlackboard.setDisable(runtime.connectorProfiles().stream().noneMatch(connector -> connector.kind()
                == ConnectorPort.Kind.BLACKBOARD && connector.enabled()
                && connector.nonSecretConfigJson().contains("baseUri")));
        blackboard.setOnAction(event -> openBlackboardLogin(blackboardUrl, blackboardUrlError, blackboardStatus, blackboard,
                verifyBlackboard, event));
        verifyBlackboard.setOnAction(event -> verifyBlackboardConnection(verifyBlackboard, blackboardStatus, event));

        Button legacy = new Button("查看旧版资料并选择要迁移的内容");
        legacy.setOnAction(event -> previewMigration(event));

        Label oauth = secondary("这些连接只允许软件查看课程相关内容，不能发送邮件、修改日历或删除云端内容。首次连接时可能需要学校或服务商提供的授权文件。");
        oauth.setWrapText(true);
        Button gmail = responsiveButton("连接 Gmail 邮箱");
        Button calendarOauth = responsiveButton("连接 Google 日历");
        gmail.setOnAction(event -> authorizeGmail(event));
        calendarOauth.setOnAction(event -> authorizeGoogleCalendar(event));
        TextField graphClient = fullWidth(new TextField());
        graphClient.setPromptText("由学校或 Microsoft 应用设置提供");
        TextField graphTenant = fullWidth(new TextField("common"));
        graphTenant.setPromptText("通常保持 common");
        Label graphError = inlineError();
        Button graph = responsiveButton("连接 Microsoft 邮箱");
        graph.setOnAction(event -> authorizeGraph(graphError, graphClient, graphTenant, graph, event));
        CheckBox startup = new CheckBox("登录 Windows 后自动启动学业助手");
        // The command can be unknown, in which case an empty string is passed to the packaged
        // check.
        String command = ProcessHandle.current().info().command().orElse("");
        boolean packaged = packagedLaunch(command);
        // Startup registration needs the launcher path, so the box stays disabled for unpackaged
        // launches.
        startup.setDisable(!packaged);
        if (packaged) {
            WindowsStartupRegistration registration = new WindowsStartupRegistration(Path.of(command));
            startup.setSelected(registration.registered());
            startup.setOnAction(event -> toggleStartupRegistration(registration, startup, event));
        }

        AcademicProfile currentProfile = runtime.academicProfile();
        PlanningPreferences currentPlanning = runtime.planningPreferences();
        TextField institutionName = fullWidth(new TextField(currentProfile.institutionName()));
        TextField programName = fullWidth(new TextField(currentProfile.programName()));
        TextField targetGpa = fullWidth(new TextField(currentProfile.targetGpa().toPlainString()));
        targetGpa.setId("settings-target-gpa");
        ComboBox<String> academicZone = new ComboBox<>();
        academicZone.getItems().addAll("America/New_York", "Asia/Shanghai");
        // The system zone and the saved zone are appended when missing, so setValue always matches
        // an entry in the list.
        if (!academicZone.getItems().contains(ZoneId.systemDefault().getId())) {
            academicZone.getItems().add(ZoneId.systemDefault().getId());
        }
        if (!academicZone.getItems().contains(currentProfile.academicZone().getId())) {
            academicZone.getItems().add(currentProfile.academicZone().getId());
        }
        academicZone.setValue(currentProfile.academicZone().getId());
        ComboBox<String> livingZone = new ComboBox<>();
        livingZone.getItems().addAll("America/New_York", "Asia/Shanghai");
        if (!livingZone.getItems().contains(ZoneId.systemDefault().getId())) {
            livingZone.getItems().add(ZoneId.systemDefault().getId());
        }
        // Same as the academic zone: the saved living zone must be present in the list.
        if (!livingZone.getItems().contains(currentPlanning.livingZone().getId())) {
            livingZone.getItems().add(currentPlanning.livingZone().getId());
        }
        livingZone.setValue(currentPlanning.livingZone().getId());
        TextField awakeStart = new TextField(currentPlanning.awakeStart().toString());
        awakeStart.setPromptText("HH:mm");
        awakeStart.setPrefColumnCount(6);
        TextField awakeEnd = new TextField(currentPlanning.awakeEnd().toString());
        awakeEnd.setPromptText("HH:mm");
        awakeEnd.setPrefColumnCount(6);
        Button saveProfile = responsiveButton("保存我的学业信息");
        saveProfile.setId("settings-profile-save");
        saveProfile.getStyleClass().add("primary-button");
        Label profileError = inlineError();
        saveProfile.setOnAction(event -> saveAcademicProfile(profileError, currentProfile, institutionName, programName,
                targetGpa, academicZone, livingZone, awakeStart, awakeEnd, event));

        academicZone.setMaxWidth(Double.MAX_VALUE);
        livingZone.setMaxWidth(Double.MAX_VALUE);
        VBox profileContent = new VBox(10,
                formField("学校", institutionName, "例如 University of Rochester"),
                formField("专业或项目", programName, "例如 MS in Finance"),
                formField("目标 GPA", targetGpa, "软件会根据这个目标提前提醒风险。"),
                formField("学校所在时区", academicZone, "用于理解作业截止时间。"),
                formField("你现在生活的时区", livingZone, "用于安排每天的学习时间。"),
                formField("每天可以安排学习的时间", actionRow(awakeStart, new Label("到"), awakeEnd),
                        "开始和结束时间使用 24 小时格式，例如 08:00 到 23:00。"),
                profileError, saveProfile);

        Label mobileStatus = secondary("默认关闭。仅建议在可信家庭/专用 Wi-Fi 临时使用；公共或访客网络不要开启。配对码单次有效，电脑退出后手机会话失效。");
        mobileStatus.setWrapText(true);
        ImageView mobileQr = new ImageView();
        mobileQr.setFitWidth(220);
        mobileQr.setFitHeight(220);
        mobileQr.setPreserveRatio(true);
        mobileQr.setAccessibleText("手机伴侣局域网地址二维码");
        Label qrNotice = secondary("扫码只打开电脑显示的局域网地址，不包含配对码；仍需在手机输入上方一次性 6 位码。");
        qrNotice.setWrapText(true);
        VBox qrPanel = new VBox(7, mobileQr, qrNotice);
        qrPanel.setAlignment(Pos.CENTER_LEFT);
        qrPanel.setVisible(false);
        qrPanel.setManaged(false);
        Button copyMobileAddress = new Button("复制手机访问地址");
        copyMobileAddress.setDisable(true);
        copyMobileAddress.setOnAction(event -> copyMobileAddress(copyMobileAddress, event));
        Consumer<MobileCompanionServer.AccessInfo> showMobileAccess = access -> {
            mobileStatus.setText("手机打开 " + access.url() + "　配对码 " + access.pairingCode()
                    + "\n配对码 10 分钟内且仅可使用一次。Windows 防火墙提示只允许专用网络，公共网络必须取消。 ");
            mobileQr.setImage(MobilePairingQr.image(access.url(), 220));
            qrPanel.setVisible(true);
            qrPanel.setManaged(true);
            copyMobileAddress.setDisable(false);
            copyMobileAddress.setText("复制手机访问地址");
        };
        Button mobile = responsiveButton(mobileCompanion != null && mobileCompanion.running()
                ? "停止手机访问" : "让手机临时查看学习计划");
        if (mobileCompanion != null && mobileCompanion.running()) {
            showMobileAccess.accept(mobileCompanion.accessInfo());
        }
        mobile.setOnAction(event -> toggleMobileAccess(mobile, mobileStatus, mobileQr, qrPanel, copyMobileAddress,
                showMobileAccess, event));
        TitledPane mobilePane = new TitledPane("让手机临时查看计划（需要同一个 Wi-Fi）",
                new VBox(9, mobileStatus, qrPanel, actionRow(mobile, copyMobileAddress)));
        mobilePane.setExpanded(false);

        Button backup = responsiveButton(runtime.backupConfigured() ? "现在备份学业资料" : "选择备份位置");
        backup.setOnAction(event -> backupToDirectory(backup, event));
        Button recovery = responsiveButton("生成紧急恢复文件");
        recovery.setOnAction(event -> createRecoveryPackage(event));

        VBox blackboardCard = settingsCard("连接学校 Blackboard",
                "优先使用学校官方日历订阅；它不需要网页抓取，也不会替你修改 Blackboard。",
                formField("学校 Blackboard 地址", blackboardUrl, "Rochester 学生通常使用 https://learn.rochester.edu/。"),
                blackboardUrlError, blackboardCredentialNotice,
                actionRow(saveBlackboard, blackboard, verifyBlackboard),
                blackboardStatus,
                formField("官方日历订阅（推荐）", blackboardCalendarUrl,
                        "在 Blackboard 全局日历中选择 Share Calendar，复制链接后只需粘贴一次。链接只保存在 Windows 密码保险箱。"),
                actionRow(saveBlackboardCalendar), blackboardCalendarStatus);
        blackboardCard.setId("settings-blackboard-card");
        VBox appearanceCard = settingsCard("显示方式", "选择看起来最舒服的界面颜色。", appearanceRow);
        VBox commonCard = settingsCard("常用功能", "这些开关只影响软件在这台电脑上的工作方式。", mail, startup);

        StudentWorkspaceRepository.NotificationPreferences notificationPrefs = runtime.notificationPreferences();
        StudentRuntime.BackgroundHealth health = runtime.backgroundHealth();
        // Paused sync is reported only when everything is healthy; otherwise the number of
        // problems takes precedence.
        Label healthState = statusBanner(health.healthy()
                ? (health.syncPaused() ? "后台同步已暂停"
                : "后台运行正常 · 邮件每 " + notificationPrefs.intervalMinutes() + " 分钟检查")
                : "后台有 " + health.problems().size() + " 项需要处理");
        VBox healthDetails = new VBox(5);
        if (!health.healthy()) {
            health.problems().forEach(problem -> healthDetails.getChildren().add(secondary("• " + problem)));
        }
        StudentRuntime.BlackboardStatus blackboardHealth = runtime.blackboardStatus();
        healthDetails.getChildren().add(secondary("Blackboard："
                + chineseBlackboardState(blackboardHealth.state())
                + (blackboardHealth.lastSuccessfulSync() == null
                ? " · 尚无成功抓取"
                : " · 上次抓取 " + naturalMailTime(blackboardHealth.lastSuccessfulSync().toString()))));
        AutonomyAcceptanceService.Status autonomy = runtime.autonomyAcceptance().status();
        healthDetails.getChildren().add(secondary("90 天自主运行：第 " + autonomy.elapsedDays() + " 天 · "
                + autonomy.checkpoints() + " 个每日检查点"
                + (autonomy.passed() ? " · 已达标" : " · 验收中")));
        for (StudentWorkspaceRepository.BackgroundJobStatus job : runtime.backgroundJobs()) {
            healthDetails.getChildren().add(secondary("邮件哨兵：" + job.state()
                    + (job.lastSucceededAt() == null ? " · 尚无成功记录"
                    : " · 上次成功 " + naturalMailTime(job.lastSucceededAt().toString()))
                    + (job.nextRunAt() == null ? "" : " · 下次 " + naturalMailTime(job.nextRunAt().toString()))));
        }
        CheckBox pauseBackground = new CheckBox("暂停后台同步");
        pauseBackground.setSelected(notificationPrefs.syncPaused());
        pauseBackground.setOnAction(event -> setBackgroundPaused(pauseBackground, event));
        Button checkBackground = responsiveButton("立即检查");
        checkBackground.setOnAction(event -> runBackgroundSyncCheck(checkBackground, event));
        TitledPane healthDetailPane = new TitledPane(health.healthy() ? "查看运行详情" : "查看问题和恢复操作", healthDetails);
        healthDetailPane.setExpanded(!health.healthy());
        CheckBox sentinelEnabled = new CheckBox("开启邮件哨兵");
        sentinelEnabled.setSelected(notificationPrefs.mailSentinelEnabled());
        ComboBox<Integer> sentinelInterval = new ComboBox<>();
        sentinelInterval.getItems().addAll(5, 15, 30, 60);
        // The stored interval may not be one of 5, 15, 30 or 60; ComboBox still shows it as the
        // value.
        sentinelInterval.setValue(notificationPrefs.intervalMinutes());
        TextField quietStartField = new TextField(notificationPrefs.quietStart());
        quietStartField.setPrefColumnCount(6);
        TextField quietEndField = new TextField(notificationPrefs.quietEnd());
        quietEndField.setPrefColumnCount(6);
        Label sentinelError = inlineError();
        Button saveSentinel = responsiveButton("保存后台设置");
        saveSentinel.setOnAction(event -> saveNotificationSettings(sentinelError, sentinelEnabled, sentinelInterval,
                quietStartField, quietEndField, event));
        VBox backgroundCard = settingsCard("后台保障", "正常活动保持安静；只有需要你处理时才会通知。"
                + "免打扰时间为 " + notificationPrefs.quietStart() + "–" + notificationPrefs.quietEnd() + "。",
                healthState, actionRow(sentinelEnabled, pauseBackground, checkBackground),
                formField("检查频率（分钟）", sentinelInterval, "默认 15 分钟。"),
                formField("免打扰时间", actionRow(quietStartField, new Label("到"), quietEndField),
                        "安全风险和两小时内截止的事项仍可立即提醒。"),
                sentinelError, saveSentinel, healthDetailPane);
        Label aiState = statusBanner("本地模型：" + runtime.nativeSpeechState() + " · 云端翻译："
                + (runtime.dashscopeSettings().keyStored() ? "已配置" : "未配置") + " · 隐私模式："
                + (runtime.strictLocalMode() ? "严格本地" : "按场景询问"));
        VBox aiPrivacyCard = settingsCard("AI 与隐私",
                "课堂实时翻译云端优先；邮件和低时效资料本地优先。严格本地模式具有最高优先级。",
                aiState, translation, mailSemantic, secondary("自动判断开启时会缓存未变化邮件的结果；失败或不确定的邮件仍留在“需要复核”，不会静默隐藏。"),
                strictLocal, terminologyLibrary);
        VBox profileCard = settingsCard("我的学业信息", "这些信息帮助软件理解截止时间、目标成绩和每天可以学习的时间。", profileContent);
        VBox backupCard = settingsCard("备份和恢复",
                "备份可以在电脑损坏时保护资料。恢复文件需要单独保存，并记住你设置的密码。",
                actionRow(backup, recovery));
        VBox mailCard = settingsCard("连接其他邮箱",
                "只有学校或邮箱服务要求手动设置时才使用这里。软件只能查看内容，不能发送、修改或删除。",
                localMail, localMailStatus, formField("邮箱服务器地址", imapHost, "技术名称是 IMAP 服务器。"),
                formField("邮箱账号", imapUser, "通常是完整邮箱地址。"),
                formField("邮箱应用密码", imapCredential, "不要填写普通密码，除非学校明确要求。"),
                imapOauth, imapError, imap);
        mailCard.setId("settings-mail-card");
        VBox slackCard = settingsCard("连接 Slack 课程消息",
                "只有你已经从 Slack 获得访问密钥时才使用这里。", formField("Slack 访问密钥", slackToken, "技术名称是 token，通常以 xox 开头。"),
                slackScope, slackError, slack);
        slackCard.setId("settings-slack-card");
        VBox cloudCard = settingsCard("连接 Google 或 Microsoft",
                "这些选项需要学校或服务商提供的应用授权信息。", oauth, actionRow(gmail, calendarOauth),
                formField("Microsoft 应用编号", graphClient, "技术名称是 Client ID。"),
                formField("Microsoft 登录范围", graphTenant, "不确定时保持 common。"), graphError, graph);
        cloudCard.setId("settings-cloud-card");
        VBox dashscopeCard = settingsCard("连接通义百炼",
                "有网时用于课堂翻译和概括。云端只接收当前课程的确认逐字稿和最多 6 段相关课件文字，不上传原始课件。",
                formField("百炼 API Key", dashscopeKey, "保存后不会再显示，也不会写入日志或备份。"),
                formField("百炼服务地址", dashscopeEndpoint, "旧版 Key 使用北京地域的兼容地址。"), dashscopeError,
                dashscopeSave, dashscopeStatus);
        dashscopeCard.setId("settings-dashscope-card");
        VBox providerCard = settingsCard("Agent、辅导与概括的主模型",
                "共 6 家厂商。选择已配置厂商可以直接切换；新厂商先填写自己的 API Key。",
                formField("AI 厂商", aiProvider, "Key 分别保存在 Windows 密码保险箱，不会互相覆盖。"),
                formField("模型", aiModel, "每家厂商保留多个适合学习、Agent 和长文本的常用模型。"),
                formField("所选厂商 API Key", aiProviderKey, "只发送给所选厂商的官方兼容接口。"),
                aiProviderNote, aiProviderError, aiProviderSave);
        providerCard.setId("settings-ai-provider-card");
        VBox aiPresetCard = settingsCard("先选推荐组合",
                "不知道怎么配就选“平衡”。选择套餐不会删除其他厂商接口；未配置对应 Key 时只会帮你选好，不会发出请求。",
                aiPresetChoices, aiPresetStatus);
        aiPresetCard.setId("settings-ai-presets");
        VBox advancedContent = new VBox(12, secondary("下面的功能平时不用设置。只有学校或技术支持提供了具体信息时再打开。"),
                mailCard, slackCard, cloudCard,
                settingsCard("从旧版导入资料",
                        "先查看可以迁移的内容，软件不会自动选择任何文件。", legacy),
                warningBanner("邮件正文和回复草稿按你的选择明文保存在本机；邮箱登录凭据仍只保存在 Windows 凭据库。"
                        + "其他学习资料继续加密保存。"));
        TitledPane advancedPane = new TitledPane("高级设置（平时不用打开）", advancedContent);
        advancedPane.setId("settings-advanced");
        advancedPane.setExpanded(false);

        VBox saveBar = settingsCard("保存设置", "改完显示方式或常用功能后，点击保存。账号连接在各自的卡片中单独保存。",
                actionRow(saveSettings, settingsSaveStatus));
        VBox commonSection = settingsCard("常用", "日常最常改的显示、学业信息和功能开关。",
                saveBar, appearanceCard, commonCard, backgroundCard, profileCard);
        VBox accountSection = settingsCard("账号与来源", "这里显示实际连接状态；断开连接不会删除已导入资料。",
                blackboardCard, settingsCard("已经建立的连接", "可以暂停、检查新内容，或清除登录信息。", connectorRows));
        TitledPane cloudTechnical = new TitledPane("自定义厂商、模型和 Key", new VBox(12, providerCard, dashscopeCard));
        cloudTechnical.setExpanded(false);
        // The commercial edition replaces the provider and key cards with the learning-service
        // notice. The same checkbox instances are reused in whichever section is built.
        VBox aiSection = runtime.commercialEdition()
                ? settingsCard("学习与隐私", "默认使用学业助手提供的学习服务。仅在相关操作确认后上传处理内容。",
                        new Label(runtime.learningServiceNotice()), translation, mailSemantic,
                        secondary("自动判断只在你开启后运行；草稿永远不会自动发送。"), strictLocal, terminologyLibrary)
                : settingsCard("AI 与隐私", "先看真实状态；服务地址和密钥等技术字段放在下方二级区域。",
                        aiPresetCard, aiPrivacyCard, cloudTechnical);
        VBox backupSection = settingsCard("备份与数据", "管理加密备份、恢复文件和临时手机访问。",
                backupCard, mobilePane);
        VBox body;
        // Nodes such as saveBar and appearanceCard are placed in exactly one branch. A JavaFX node
        // can have only one parent.
        if (runtime.commercialEdition()) {
            TitledPane sources = new TitledPane("连接学校和邮箱（可选）", new VBox(12, accountSection, advancedPane));
            sources.setExpanded(false);
            VBox quickSettings = settingsCard("常用设置", "这里只保留日常会改的内容。", saveBar, appearanceCard, commonCard);
            TitledPane planningDetails = new TitledPane("提醒与学业信息（需要时修改）", new VBox(12, backgroundCard, profileCard));
            planningDetails.setExpanded(false);
            TitledPane backupDetails = new TitledPane("备份与数据（需要时修改）", backupSection);
            backupDetails.setExpanded(false);
            body = new VBox(16, new CommercialAccountPane(runtime, this::refreshNavigationAccountStatus), quickSettings, aiSection,
                    planningDetails, backupDetails, sources);
        } else {
            body = new VBox(16, commonSection, accountSection, aiSection, backupSection, advancedPane);
        }
        body.setId("settings-page");
        body.setPadding(new Insets(0, 0, 30, 0));
        body.setMaxWidth(Double.MAX_VALUE);
        return body;
    }

    private void showTerminologyLibrary() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("翻译术语库");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().setPrefSize(1040, 720);

        TableView<TerminologyRepository.Entry> table = new TableView<>();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn<TerminologyRepository.Entry, String> source = new TableColumn<>("英文术语");
        source.setCellValueFactory(cell -> sourceTermCell(cell));
        TableColumn<TerminologyRepository.Entry, String> target = new TableColumn<>("推荐中文");
        target.setCellValueFactory(cell -> targetTermCell(cell));
        TableColumn<TerminologyRepository.Entry, String> domain = new TableColumn<>("分类");
        domain.setCellValueFactory(cell -> domainCell(cell));
        TableColumn<TerminologyRepository.Entry, String> status = new TableColumn<>("状态");
        status.setCellValueFactory(cell -> statusCell(cell));
        TableColumn<TerminologyRepository.Entry, String> hits = new TableColumn<>("命中");
        hits.setCellValueFactory(cell -> hitCountCell(cell));
        TableColumn<TerminologyRepository.Entry, String> sourceInfo = new TableColumn<>("来源");
        sourceInfo.setCellValueFactory(cell -> sourceLabelCell(cell));
        table.getColumns().addAll(source, target, domain, status, hits, sourceInfo);
        source.setPrefWidth(190); target.setPrefWidth(170); domain.setPrefWidth(110);
        status.setPrefWidth(100); hits.setPrefWidth(65); sourceInfo.setPrefWidth(210);

        TextField search = new TextField(); search.setPromptText("搜索英文、中文、来源或备注");
        ComboBox<String> filterDomain = new ComboBox<>(); filterDomain.getItems().addAll("全部分类", "金融", "学校行政", "签证移民", "课程学业", "自定义"); filterDomain.setValue("全部分类");
        ComboBox<String> filterStatus = new ComboBox<>(); filterStatus.getItems().addAll("全部状态", "建议", "已确认", "禁用", "禁止翻译"); filterStatus.setValue("全部状态");
        // Each refresh queries the runtime again and replaces the table items. It runs on every
        // keystroke and every filter change.
        Runnable refresh = () -> table.setItems(FXCollections.observableArrayList(runtime.searchTerminology(search.getText(), termDomainCode(filterDomain.getValue()), termStatusCode(filterStatus.getValue()))));
        search.textProperty().addListener((observable, oldValue, newValue) -> refreshTerminologyOnChange(refresh, observable, oldValue, newValue));
        filterDomain.setOnAction(event -> reloadTerminologyList(refresh, event));
        filterStatus.setOnAction(event -> refreshTerminologyList(refresh, event));

        TextField english = new TextField(); english.setPromptText("English term");
        TextField chinese = new TextField(); chinese.setPromptText("推荐中文");
        ComboBox<String> domainBox = new ComboBox<>(); domainBox.getItems().addAll("金融", "学校行政", "签证移民", "课程学业", "自定义"); domainBox.setValue("自定义");
        ComboBox<String> statusBox = new ComboBox<>(); statusBox.getItems().addAll("建议", "已确认", "禁用", "禁止翻译"); statusBox.setValue("已确认");
        TextArea note = new TextArea(); note.setPromptText("适用范围、例外或核对说明"); note.setPrefRowCount(2);
        // Id of the term being edited; null while a new term is entered.
        String[] selectedId = new String[1];
        Label feedback = secondary("选择已有术语可以修改；新增内容会标记为用户维护。");
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> fillTerminologyForm(selectedId, english, chinese, domainBox, statusBox, note, feedback, observable, oldValue, selected));

        Button newTerm = new Button("新建术语");
        newTerm.setOnAction(event -> clearTerminologyForm(selectedId, english, chinese, note, statusBox, table, feedback, event));
        Button save = new Button("保存术语");
        save.getStyleClass().add("primary-button");
        save.setOnAction(event -> saveTerminologyEntry(selectedId, english, chinese, domainBox, statusBox, note, refresh, feedback, event));
        Button enableSelected = new Button("批量启用");
        enableSelected.setOnAction(event -> confirmSelectedTerms(table, refresh, event));
        Button disableSelected = new Button("批量禁用");
        disableSelected.setOnAction(event -> disableSelectedTerms(table, refresh, event));
        Button importCsv = new Button("导入 CSV");
        importCsv.setOnAction(event -> importTerminology(refresh, feedback, event));
        Button exportCsv = new Button("导出 CSV");
        exportCsv.setOnAction(event -> exportTerminology(feedback, event));

        VBox editor = section("新增或修改", formField("英文术语", english, "按邮件原文中出现的写法填写。"), formField("推荐中文", chinese, "“禁止翻译”状态下可填写与英文相同的内容。"), domainBox, statusBox, note, actionRow(newTerm, save), feedback);
        VBox page = new VBox(12, statusBanner("支持金融、学校行政、签证移民、课程学业和自定义分类；用户修改不会被种子更新覆盖。"), actionRow(search, filterDomain, filterStatus, enableSelected, disableSelected, importCsv, exportCsv), table, editor);
        VBox.setVgrow(table, Priority.ALWAYS);
        page.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(page);
        // The table is filled before showAndWait, because showAndWait blocks until the dialog
        // closes.
        refresh.run();
        dialog.showAndWait();
    }

    private static String termDomainLabel(String domain) {
        // Any domain that is not recognised, including CUSTOM, is shown as 自定义.
        return switch (domain) { case "FINANCE" -> "金融"; case "ACADEMIC_ADMIN" -> "学校行政"; case "VISA_IMMIGRATION" -> "签证移民"; case "COURSE_ACADEMIC" -> "课程学业"; default -> "自定义"; };
    }

    /**
     * Labels that have no code, such as the "全部分类" filter entry, map to null, and refresh passes
     * that null to searchTerminology for the filter. "自定义" maps to CUSTOM.
     */
    private static String termDomainCode(String label) {
        return switch (label) { case "金融" -> "FINANCE"; case "学校行政" -> "ACADEMIC_ADMIN"; case "签证移民" -> "VISA_IMMIGRATION"; case "课程学业" -> "COURSE_ACADEMIC"; case "自定义" -> "CUSTOM"; default -> null; };
    }

    private static String termStatusLabel(String status) {
        // Any status code that is not recognised is shown as 建议, so the table never shows a raw
        // code.
        return switch (status) { case "SUGGESTED" -> "建议"; case "CONFIRMED" -> "已确认"; case "DISABLED" -> "禁用"; case "DO_NOT_TRANSLATE" -> "禁止翻译"; default -> "建议"; };
    }

    /**
     * As with domains, "全部状态" and any other unknown label map to null.
     */
    private static String termStatusCode(String label) {
        return switch (label) { case "建议" -> "SUGGESTED"; case "已确认" -> "CONFIRMED"; case "禁用" -> "DISABLED"; case "禁止翻译" -> "DO_NOT_TRANSLATE"; default -> null; };
    }

    private static String chineseBlackboardState(String state) {
        return switch (state) {
            case "STARTING" -> "正在启动";
            case "AUTHENTICATED" -> "已登录";
            case "DUO_REQUIRED" -> "等待 Duo 验证";
            case "CREDENTIAL_REJECTED" -> "账号或密码需要核对";
            case "CREDENTIAL_SUBMITTED" -> "已自动提交账号密码";
            case "SESSION_REUSED" -> "已复用登录会话";
            case "DOM_CHANGED" -> "页面结构已变化";
            case "BACKING_OFF" -> "正在退避重试";
            // Every state without its own case, including ones added later, is shown as an expired
            // session.
            default -> "会话已过期";
        };
    }

    /**
     * Validates and saves the Blackboard address. It returns true only when both runtime calls
     * succeed. Every failure is written to urlError or status, and the method never throws.
     */
    private boolean persistBlackboardSettings(TextField url, Label urlError, Label status) {
        urlError.setText("");
        if (url.getText().isBlank()) { urlError.setText("请先填写学校 Blackboard 地址。"); return false; }
        final URI baseUrl;
        try {
            // The text is stripped before parsing. URI.create throws IllegalArgumentException on
            // malformed syntax, and that is reported as an unrecognised address.
            baseUrl = URI.create(url.getText().strip());
        } catch (Exception invalid) {
            urlError.setText("这个地址无法识别。请填写以 https:// 开头的 Rochester Blackboard 地址。");
            return false;
        }
        // A URI that parses is still refused unless the connector accepts it for stored-credential
        // login.
        if (!BlackboardConnector.supportsStoredCredentialLogin(baseUrl)) {
            urlError.setText("请使用 Rochester 官方 Blackboard 地址，例如 https://learn.rochester.edu/。");
            return false;
        }
        try {
            runtime.configureBlackboard(baseUrl, true);
            // Auto-login is switched off with an empty user name and an empty password array, so
            // no stored credentials stay active after the address is saved.
            runtime.configureBlackboardAutoLogin("", new char[0], false);
            status.setText("Blackboard 地址已保存。专用浏览器会保留登录状态；学业助手不保存账号密码。");
            return true;
        } catch (Exception failure) {
            status.setText(friendlyFailure(failure, "没有保存 Blackboard 设置。已有学业资料不会受到影响。"));
            return false;
        }
    }

    private void createRecoveryPackage() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("生成恢复密钥包");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        PasswordField password = new PasswordField();
        password.setPromptText("至少 12 个字符");
        PasswordField confirm = new PasswordField();
        confirm.setPromptText("再次输入（密码不会保存）");
        Label warning = warningBanner("恢复包必须另行保存。若密码丢失且系统盘损坏，加密资料无法恢复。");
        VBox form = new VBox(10, warning, password, confirm);
        form.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(form);
        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel, or closing the dialog with the window button, leaves the result empty or not OK,
        // so the fields are never read.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        // Passwords are copied into char arrays so that the copies handed to the runtime can be
        // overwritten afterwards.
        char[] recoveryPassword = password.getText().toCharArray();
        char[] confirmPassword = confirm.getText().toCharArray();
        try {
            // A mismatch is thrown rather than returned so that showError reports it and the
            // finally block still wipes both arrays.
            if (!Arrays.equals(recoveryPassword, confirmPassword)) {
                throw new IllegalArgumentException("两次密码不一致");
            }
            FileChooser chooser = new FileChooser();
            chooser.setTitle("保存恢复密钥包");
            chooser.setInitialFileName("NorlaTor-Recovery.ahr");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("NorlaTor 恢复包", "*.ahr"));
            File target = chooser.showSaveDialog(primaryStage);
            // A null target means the save dialog was cancelled. No package is written and no tray
            // notice is shown.
            if (target != null) {
                runtime.createRecoveryPackage(target.toPath(), recoveryPassword);
                notifyTray("恢复密钥包已生成", "请与备份数据分开保存，并妥善记住密码");
            }
        } catch (Exception failure) {
            showError("恢复包生成失败", safeFailure(failure));
        } finally {
            // Both password copies are wiped here on every path: success, a mismatch, a cancelled
            // file chooser or a failure in createRecoveryPackage. Any new early return must stay
            // inside this try so the wipe still runs.
            Arrays.fill(recoveryPassword, '\0');
            Arrays.fill(confirmPassword, '\0');
            password.clear();
            confirm.clear();
        }
    }

    private void authorizeGoogle(ConnectorPort.Kind kind) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("选择 Google Desktop OAuth JSON");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("OAuth JSON", "*.json"));
        File file = chooser.showOpenDialog(primaryStage);
        if (file == null) {
            return;
        }
        // Authorization runs off the UI thread so the window keeps responding while it waits.
        CompletableFuture.runAsync(() -> {
            try {
                runtime.authorizeGoogle(file.toPath(), kind);
            } catch (Exception failure) {
                // Checked failures from authorizeGoogle are wrapped so the future completes
                // exceptionally. whenComplete then receives them, usually wrapped again in a
                // CompletionException, and safeFailure is given that outer exception.
                throw new RuntimeException(failure);
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            if (failure == null) {
                showSettings();
            } else {
                showError("Google 授权失败", safeFailure(failure));
            }
        }));
    }

    private void previewLegacyMigration() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择旧版本资料目录（全程只读）");
        File selectedRoot = chooser.showDialog(primaryStage);
        if (selectedRoot == null) return;
        try {
            List<LegacyDemoMigrationService.Candidate> candidates = runtime.previewLegacyDemo(selectedRoot.toPath());
            Dialog<Void> preview = new Dialog<>();
            preview.setTitle("旧版本资料导入预览");
            styleDialog(preview);
            preview.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            VBox rows = new VBox(7);
            ArrayList<CheckBox> checks = new ArrayList<>();
            // Only the first 500 candidates get a checkbox, while the banner below still reports
            // the full candidates.size(), so the count shown can exceed the rows listed.
            for (LegacyDemoMigrationService.Candidate candidate : candidates.stream().limit(500).toList()) {
                CheckBox check = new CheckBox(candidate.category() + " · " + candidate.relativePath()
                        + " · " + candidate.size() + " B");
                check.setUserData(candidate);
                checks.add(check);
                rows.getChildren().add(check);
            }
            Button start = new Button("迁移所选项目");
            Label result = new Label("未选中的源码、脚本、.env、Cookie、令牌和旧自动化不会迁移。");
            result.setWrapText(true);
            start.setOnAction(event -> startLegacyMigration(checks, start, selectedRoot, result, event));
            // Every checkbox starts unselected, so nothing is migrated unless the user ticks it
            // before pressing the start button.
            VBox box = new VBox(10, statusBanner("发现 " + candidates.size() + " 个允许预览的项目；默认一个也不选择。"), ScrollTuning.install(new ScrollPane(rows)), start, result);
            box.setPadding(new Insets(10));
            box.setPrefSize(760, 560);
            preview.getDialogPane().setContent(box);
            preview.showAndWait();
        } catch (Exception failure) {
            showError("旧版本资料预览失败", safeFailure(failure));
        }
    }

    private void updateFeatureSettings(CheckBox translation, CheckBox mail) {
        runtime.updateSettings(new StudentFeaturePreferences(translation.isSelected(), mail.isSelected()));
        refreshFeatureStatus();
    }

    private void refreshFeatureStatus() {
        if (featureStatus != null) featureStatus.setText("翻译：" + onOff(runtime.settings().translationEnabled())
                + " · 邮件总开关：" + onOff(runtime.settings().mailEnabled())
                + " · schema v" + runtime.schemaVersion());
    }

    private String systemStatus() {
        if (runtime.commercialEdition()) return runtime.learningServiceNotice();
        long enabled = runtime.connectorProfiles().stream().filter(StudentWorkspaceRepository.ConnectorProfile::enabled).count();
        return "本地已保存资料始终可浏览 · " + enabled + " 个连接器启用 · 资料库 "
                + runtime.assetRoot() + " · " + (runtime.backupConfigured() ? "加密备份已配置" : "备份未配置");
    }

    void renderCommercialHomeworkAnswer(VBox target, String raw) {
        homeworkResultView.render(target, raw);
    }

    static List<HomeworkResultSection> splitHomeworkResult(String raw) { return HomeworkResultParser.splitHomeworkResult(raw); }

    record HomeworkResultSection(String title, String body) {
    }

    private void installTray() {
        if (!SystemTray.isSupported()) return;
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(25, 72, 145));
        graphics.fillRoundRect(0, 0, 32, 32, 8, 8);
        graphics.setColor(java.awt.Color.WHITE);
        graphics.drawString("学", 9, 21);
        graphics.dispose();
        trayMenu = new StudentTrayMenu(
                () -> Platform.runLater(() -> openFromTray(lastNotificationPage)),
                () -> runtime.notificationPreferences().syncPaused(), runtime::setBackgroundSyncPaused,
                runtime::runBackgroundSyncNow, () -> Platform.runLater(Platform::exit));
        trayIcon = new TrayIcon(image, "学业助手");
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(java.awt.event.MouseEvent event) {
                if (shouldShowTrayMenu(event.getButton(), event.isPopupTrigger())) {
                    PointerInfo pointer = MouseInfo.getPointerInfo();
                    if (pointer != null) trayMenu.show(pointer.getLocation().x, pointer.getLocation().y);
                }
            }
        });
        trayIcon.addActionListener(event -> Platform.runLater(() -> openFromTray(lastNotificationPage)));
        // If the tray rejects the icon, trayIcon is reset to null, which turns deliverDueReminders
        // and notifyTray into no-ops for the rest of the session.
        try { SystemTray.getSystemTray().add(trayIcon); } catch (AWTException ignored) { trayIcon = null; }
    }

    static boolean shouldShowTrayMenu(int button, boolean popupTrigger) {
        return StudentPresentationRules.shouldShowTrayMenu(button, popupTrigger);
    }

    static Font trayMenuFont() { return StudentTrayMenu.font(); }

    private void startReminderTimer() {
        // The zero-offset frame fires as soon as play() is called, so the first check runs at
        // once, and then once per 15-minute cycle after that.
        reminderTimer = new Timeline(new KeyFrame(Duration.ZERO, event -> onReminderTimerStart(event)),
                new KeyFrame(Duration.minutes(15), event -> onReminderTimerCycle(event)));
        reminderTimer.setCycleCount(Timeline.INDEFINITE);
        reminderTimer.play();
    }

    private void deliverDueReminders() {
        // Nothing is marked delivered while there is no tray icon, so due reminders stay pending
        // instead of being consumed silently.
        if (trayIcon == null) return;
        for (StudentWorkspaceRepository.WindowsReminder reminder : runtime.windowsRemindersDue()) {
            notifyTray("作业将在 24 小时内截止", reminder.title() + " · "
                    + formatAcademicAndLocal(reminder.dueAt()));
            runtime.markWindowsReminderDelivered(reminder.assignmentId());
        }
        List<StudentWorkspaceRepository.ScheduledWindowsReminder> scheduled = runtime.scheduledWindowsRemindersDue();
        // Up to three scheduled reminders each get their own balloon. With more, one summary
        // balloon names the first three and the rest are still marked delivered, e.g. 5 due gives
        // "其余 2 个".
        if (scheduled.size() <= 3) {
            for (StudentWorkspaceRepository.ScheduledWindowsReminder reminder : scheduled) {
                notifyTray(scheduledReminderTitle(reminder.sourceKind()), reminder.title()
                        + " · " + formatAcademicAndLocal(reminder.startsAt()));
                runtime.markScheduledWindowsReminderDelivered(reminder);
            }
        } else {
            String preview = scheduled.stream().limit(3).map(StudentWorkspaceRepository.ScheduledWindowsReminder::title)
                    .collect(Collectors.joining("、"));
            notifyTray("接下来有 " + scheduled.size() + " 个学习安排", preview + "，其余 "
                    + (scheduled.size() - 3) + " 个请在今日计划查看");
            scheduled.forEach(runtime::markScheduledWindowsReminderDelivered);
        }
        StudentWorkspaceRepository.NotificationPreferences preferences = runtime.notificationPreferences();
        // Quiet hours are judged in the living zone from planning preferences, not the system
        // zone, and quietStart/quietEnd must parse as ISO local times such as "22:00".
        LocalTime now = ZonedDateTime.now(runtime.planningPreferences().livingZone()).toLocalTime();
        LocalTime start = LocalTime.parse(preferences.quietStart());
        LocalTime end = LocalTime.parse(preferences.quietEnd());
        // Quiet hours may wrap past midnight.
        boolean quiet = start.isAfter(end) ? !now.isBefore(start) || now.isBefore(end)
                : !now.isBefore(start) && now.isBefore(end);
        List<StudentWorkspaceRepository.MailNotification> deliverable = runtime.mailNotificationsDue().stream()
                .filter(item -> !quiet || urgentMail(item)).toList();
        if (!deliverable.isEmpty()) {
            String preview = deliverable.stream().limit(3).map(StudentWorkspaceRepository.MailNotification::title)
                    .collect(Collectors.joining("、"));
            notifyTray(deliverable.size() == 1 ? "有一封邮件需要处理" : "有 " + deliverable.size() + " 封邮件需要处理",
                    preview, "today");
            // Only the mails actually announced are marked delivered, even though the balloon
            // previews just the first three titles.
            deliverable.forEach(item -> runtime.markMailNotificationDelivered(item.reviewId()));
        }
    }

    private static String scheduledReminderTitle(String sourceKind) {
        return switch (sourceKind) {
            case "CLASS_PREP_PLAN" -> "课前预习即将开始";
            case "CALENDAR_FIXED" -> "课程即将开始";
            case "CLASS_REVIEW_PLAN" -> "课后复习即将开始";
            default -> "学习计划即将开始";
        };
    }

    private static boolean urgentMail(StudentWorkspaceRepository.MailNotification item) {
        // The match is plain substring search over the lowercased title plus the raw details JSON,
        // so keywords inside JSON field values also make a mail urgent.
        String text = (item.title() + " " + item.detailsJson()).toLowerCase(Locale.ROOT);
        return text.contains("security") || text.contains("安全") || text.contains("urgent")
                || text.contains("action required") || text.contains("必须")
                || text.contains("今天") || text.contains("2 hours") || text.contains("两小时");
    }

    private void notifyTray(String title, String message) {
        notifyTray(title, message, "today");
    }

    private void notifyTray(String title, String message, String page) {
        // The page is remembered even when no balloon can be shown, and both tray click handlers
        // open whatever page was stored last.
        lastNotificationPage = page;
        if (trayIcon != null) trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
    }

    private void openFromTray(String page) {
        String targetPage = page == null ? "today" : page;
        primaryStage.show();
        primaryStage.toFront();
        navigateToPage(targetPage);
    }

    private static boolean packagedLaunch(String command) {
        // A non-blank jpackage launcher property is enough on its own. The executable-path checks
        // are used only when neither property is set.
        if (!System.getProperty("jpackage.app-path", "").isBlank()) return true;
        if (!System.getProperty("jpackage.app-version", "").isBlank()) return true;
        if (command == null || command.isBlank()) return false;
        // Only commands ending in .exe can count, so a java or javaw launch without the jpackage
        // properties is never treated as packaged.
        if (!command.toLowerCase(Locale.ROOT).endsWith(".exe")) return false;
        java.nio.file.Path executable = java.nio.file.Path.of(command);
        String fileName = executable.getFileName() == null ? ""
                : executable.getFileName().toString().toLowerCase(Locale.ROOT);
        java.nio.file.Path parent = executable.getParent();
        String parentName = parent == null || parent.getFileName() == null ? ""
                : parent.getFileName().toString().toLowerCase(Locale.ROOT);
        // A file named "app" directly above the executable, or one of the two known executable
        // names, marks a packaged launch. The checks are case-insensitive because both names are
        // lowercased.
        return "app".equals(parentName)
                || "academichubcommercial.exe".equals(fileName)
                || "norlator.exe".equals(fileName);
    }

    private void offerPackagedStartupRegistration() {
        // Background launches and the commercial edition never show this prompt.
        if (backgroundStartup || runtime.commercialEdition()) return;
        StudentWorkspaceRepository.NotificationPreferences preferences = runtime.notificationPreferences();
        String command = ProcessHandle.current().info().command().orElse("");
        boolean packaged = packagedLaunch(command);
        if (!packaged || preferences.startupPrompted()) return;
        Alert prompt = new Alert(Alert.AlertType.CONFIRMATION,
                "是否在登录 Windows 后静默启动学业助手？它会留在托盘中，每 15 分钟检查一次。",
                ButtonType.YES, ButtonType.NO);
        prompt.setTitle("开机运行");
        prompt.setHeaderText("让邮件哨兵持续工作");
        styleDialog(prompt);
        try {
            if (prompt.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                // The command path of the running process is what gets registered for startup.
                new WindowsStartupRegistration(java.nio.file.Path.of(command)).setRegistered(true, true);
            }
        } catch (Exception failure) {
            showError("开机启动设置失败", safeFailure(failure));
        } finally {
            // The prompt is recorded in finally, so it is never shown again whether the user
            // agreed, declined, closed it, or registration threw.
            runtime.markStartupPrompted();
        }
    }

    private void showReviewSourceDetail(StudentWorkspaceRepository.ReviewItem item) {
        // Mail candidates and grade pages are routed elsewhere, and only the remaining review
        // kinds get this generic source dialog.
        if ("MAIL_CANDIDATE".equals(item.kind())) { showMailReviewDetail(item); return; }
        if ("BLACKBOARD_GRADE_PAGE".equals(item.kind())) { navigateToPage("gpa-risk"); return; }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("来源与要求");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ReviewCandidateChineseSummary.Presentation presentation = ReviewCandidateChineseSummary.present(item);
        ReviewTaskCandidateService.Candidate candidate = new ReviewTaskCandidateService()
                .analyze(item, runtime.academicProfile().academicZone(), Instant.now());
        Label title = new Label(presentation.headline());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        Label source = secondary("来源：" + presentation.sourceLabel()
                + " · 记录时间：" + formatAcademicAndLocal(item.createdAt()));
        source.setWrapText(true);
        Label original = secondary("原始标题：" + item.title());
        original.setWrapText(true);
        Label evidence = new Label("截止依据：" + candidate.evidence()
                + "\n要求状态：尚未从该来源确认完整题面、附件与提交要求。");
        evidence.setWrapText(true);
        VBox box = new VBox(10, title, original, source, section("来源证据", evidence),
                warningBanner("请以原始课程平台或来源文件为准；这里不会把推断当作已确认要求。"));
        box.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().setPrefSize(
                mailDetailWidth(primaryStage == null ? 900 : primaryStage.getWidth()),
                mailDetailHeight(primaryStage == null ? 680 : primaryStage.getHeight()));
        dialog.showAndWait();
    }

    private void showMailReviewDetail(StudentWorkspaceRepository.ReviewItem item) {
        // The quick contact context is shown right away, while the full context is computed on a
        // background thread. Its result is not waited for here, and a failure there does not stop
        // the dialog.
        StudentRuntime.MailContactContext contact = runtime.quickMailContactContext(item);
        CompletableFuture.runAsync(() -> runtime.mailContactContext(item));
        showMailReviewDetail(item, contact);
    }

    private String blackboardCalendarStatus(BlackboardCalendarSubscriptionRepository.State state) {
        String verified = state.lastVerifiedAt()
                .map(value -> " · 上次核验 " + naturalMailTime(value.toString())).orElse("");
        // This switch has no default, so a new status constant must be added here or the method
        // stops compiling.
        return switch (state.status()) {
            case NOT_CONFIGURED -> "尚未订阅；不影响已有日程。";
            case CONFIGURED -> "已保存，等待后台首次核验。";
            case ACTIVE -> "官方日历订阅正常" + verified;
            case STALE -> "暂时无法核验，正在保留上次日程" + verified + "。";
            case ACTION_REQUIRED -> "日历分享链接已失效或学校已撤权；请重新复制一次。旧日程已保留" + verified + "。";
        };
    }

    /**
     * 显示单封邮件的审阅详情 Dialog，含三个 Tab（重点/正文对照/回复草稿）。
     * 正文详情通过 CompletableFuture 异步读取，结果用 Platform.runLater 回到 UI 线程。
     * refresh 放在本地数组 [1] 中，便于延时轮询和其他回调再次调用。
     */
    private void showMailReviewDetail(StudentWorkspaceRepository.ReviewItem item,
                                      StudentRuntime.MailContactContext contact) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("邮件详情");
        styleDialog(dialog);
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Without an owner stage the dialog is sized as if the window were 980 by 720.
        double ownerWidth = primaryStage == null ? 980 : primaryStage.getWidth();
        double ownerHeight = primaryStage == null ? 720 : primaryStage.getHeight();
        dialog.getDialogPane().setPrefSize(mailDetailWidth(ownerWidth), mailDetailHeight(ownerHeight));
        ReviewCandidateChineseSummary.Presentation presentation =
                ReviewCandidateChineseSummary.present(item);
        Label title = new Label(presentation.headline());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        Label original = secondary("原始标题：" + item.title());
        original.setWrapText(true);
        Label metadata = new Label();
        metadata.setWrapText(true);
        metadata.setMaxWidth(Double.MAX_VALUE);
        metadata.setMinHeight(Region.USE_PREF_SIZE);
        // Every AI- or plan-affecting action below (analyze, create task, generate reply, ask
        // detail) is gated on this one flag, so an unverified sender can never drive them from
        // this dialog.
        boolean trustedContact = contact.trust().allowsStudentBrain();
        VBox actions = new VBox(5);
        VBox changes = new VBox(5);
        String localSummaryPlaceholder = "正在读取本机初步整理……";
        Label summaryText = new Label(localSummaryPlaceholder);
        summaryText.setWrapText(true);
        summaryText.getStyleClass().add("field-label");
        Label dueText = secondary("正在核对截止信息……");
        dueText.setWrapText(true);
        Label analysisState = statusBanner("先显示本机规则整理结果；需要时可让 AI 阅读正文后重新整理。");
        Button analyze = new Button("AI 重新整理中文重点");
        analyze.getStyleClass().add("primary-button");
        Button createMailTask = new Button("加入今天 / 建立任务");
        analyze.setDisable(!trustedContact);
        createMailTask.setDisable(!trustedContact);
        if (!trustedContact) {
            // Falls back to a generic reason when the trust check returned no reasons, so the
            // tooltip is never just the suffix.
            String blockedReason = contact.trust().reasons().isEmpty()
                    ? "来源尚未验证" : contact.trust().reasons().getFirst();
            analyze.setTooltip(new Tooltip(blockedReason + "；不会交给 AI 整理"));
            createMailTask.setTooltip(new Tooltip(blockedReason + "；不会创建任务或修改计划"));
        }
        createMailTask.setOnAction(event -> createAssignmentFromReviewItem(item, event));
        // One-element array so applyAnalysis and applyDetail share the latest AI result;
        // applyDetail checks it to avoid overwriting an AI summary with the local rule-based one
        // when a body refresh lands later.
        StudentRuntime.MailAssistantAnalysis[] analysis = new StudentRuntime.MailAssistantAnalysis[1];
        analysis[0] = runtime.savedMailAssistantAnalysis(item).orElse(null);
        Consumer<StudentRuntime.MailAssistantAnalysis> applyAnalysis = result -> {
            analysis[0] = result;
            summaryText.setText(result.summaryZh());
            dueText.setText("截止信息：" + result.dueEvidence());
            actions.getChildren().clear();
            // Steps are numbered from 1 for display; an empty list is replaced by a single
            // placeholder line below rather than leaving the section blank.
            for (int index = 0; index < result.actionItemsZh().size(); index++) {
                Label step = new Label(index + 1 + ". " + result.actionItemsZh().get(index));
                step.setWrapText(true);
                actions.getChildren().add(step);
            }
            if (actions.getChildren().isEmpty()) {
                actions.getChildren().add(secondary("AI 未发现明确行动项。"));
            }
            // Unknown disposition codes, including future ones, fall through to the review-needed
            // label instead of failing.
            String dispositionLabel = switch (result.disposition()) {
                case "NEEDS_ACTION" -> "需要我行动";
                case "WAITING_FOR_OTHER" -> "正在等对方";
                case "INFORMATION_ONLY" -> "仅供了解";
                default -> "需要复核";
            };
            // The uncertainty part, with its separator, is left out when blank, so the banner
            // never shows an empty middle segment.
            analysisState.setText(dispositionLabel + " · 现在在等："
                    + result.waitingOn()
                    + (result.uncertaintyReason().isBlank() ? ""
                    : " · " + result.uncertaintyReason())
                    + " · 未发送任何邮件");
        };
        // A previously saved analysis is shown immediately, before the body read finishes.
        if (analysis[0] != null) {
            applyAnalysis.accept(analysis[0]);
        }
        analyze.setOnAction(event -> analyzeMail(analyze, analysisState, item, applyAnalysis,
                event));
        TextArea english = readonlyArea("");
        TextArea translated = readonlyArea("点击“翻译整封邮件”后在这里查看；原文始终保留。");
        translated.setPrefRowCount(3);
        Label changeStatus = statusBanner("");
        Label coverage = statusBanner("");
        VBox changeReview = section("这次变了什么", changeStatus, changes);
        changeReview.setId("mail-change-review");
        // Starts hidden and unmanaged; applyDetail reveals it only when a comparison exists.
        changeReview.setVisible(false);
        changeReview.setManaged(false);
        Label bodyStatus = statusBanner("");
        ComboBox<String> targetLanguage = new ComboBox<>();
        targetLanguage.getItems().addAll("Chinese", "English", "Japanese",
                "Korean", "French", "Spanish", "German", "Italian", "Portuguese",
                "Arabic", "Russian", "Thai", "Vietnamese", "Indonesian");
        targetLanguage.setEditable(true);
        targetLanguage.setValue(runtime.mailTranslationTarget());
        targetLanguage.setAccessibleText("选择邮件译文的目标语言");
        targetLanguage.setTooltip(new Tooltip("原文语言自动识别；目标语言可以任意输入"));
        targetLanguage.setOnAction(event -> applyTranslationTarget(targetLanguage, bodyStatus, event));
        Button save = new Button("重新读取全文");
        Button translate = new Button("只在本机翻译");
        translate.setId("mail-local-translate");
        Button cancelLocal = new Button("取消本地翻译");
        // Shown only while a local translation runs; unmanaged so it reserves no space in the
        // action row.
        cancelLocal.setVisible(false);
        cancelLocal.setManaged(false);
        Button cloudTranslate = new Button("翻译整封邮件");
        cloudTranslate.setId("mail-cloud-translate");
        cloudTranslate.getStyleClass().add("primary-button");
        // Disabled until the detail read proves there is text to translate.
        cloudTranslate.setDisable(true);
        cloudTranslate.setTooltip(new Tooltip("点击后会先说明将上传什么；原邮件文件和附件不会上传"));
        // Held in a one-element array so applyDetail, which is built before refresh exists, and
        // the delayed poll callback can both reach the same Runnable; a plain local would not be
        // effectively final at the point the lambdas capture it.
        final Runnable[] refresh = new Runnable[1];
        // Mutable counter in an array so the applyDetail lambda can increment it; it lives for the
        // whole dialog, not per refresh.
        final int[] parsePolls = {0};
        Consumer<StudentRuntime.MailReviewDetail> applyDetail = detail -> {
            metadata.setText("发件人：" + detail.sender()
                    + "\n收到：" + naturalMailTime(detail.receivedAt())
                    + "\n来源：" + presentation.sourceLabel()
                    + " · 原文语言：" + detail.sourceLanguage()
                    + " · 分类：" + detail.category() + " · 优先级：" + detail.priority());
            // Only fill the summary, due line and steps from local rules when no AI analysis
            // exists yet; otherwise a slow detail read would replace the richer result already on
            // screen.
            if (analysis[0] == null) {
                summaryText.setText("本机初步整理：分类为“" + detail.category()
                        + "”，优先级为“" + detail.priority() + "”。请按下方行动步骤核对原文。");
                dueText.setText("截止信息：" + detail.dueEvidence());
                actions.getChildren().clear();
                for (int index = 0; index < detail.actions().size(); index++) {
                    Label step = new Label(index + 1 + ". " + detail.actions().get(index));
                    step.setWrapText(true);
                    actions.getChildren().add(step);
                }
            }
            // The change section is hidden and unmanaged unless there is a concrete comparison, so
            // it takes no layout space otherwise; the change rows are cleared each time to avoid
            // duplicates across refreshes.
            boolean hasComparison = hasConcreteMailComparison(detail);
            changeReview.setVisible(hasComparison);
            changeReview.setManaged(hasComparison);
            changes.getChildren().clear();
            if (hasComparison) {
                for (String change : detail.changes()) {
                    Label row = new Label("• " + change);
                    row.setWrapText(true);
                    changes.getChildren().add(row);
                }
                changeStatus.setText("已与上一封同事项邮件对比；处理前请核对原文。");
            }
            coverage.setText("覆盖：" + detail.coverage()
                    + "\n截止时间依据：" + detail.dueEvidence());
            english.setText(compactMailDisplay(detail.fullBody().isBlank()
                    ? detail.preview() : detail.fullBody()));
            String bodyStateLabel = switch (detail.bodyState()) {
                case "NOT_SAVED" -> "当前只有邮件预览；点击下方按钮可读取全文并明文保存在本机。";
                case "PROCESSING" -> "邮件原件已保存在本机，正文仍在解析；稍后重新打开即可查看。";
                case "FAILED" -> "完整正文暂时无法读取；现有预览仍可查看，原邮件没有删除。";
                default -> "完整邮件正文已从本机明文邮件缓存载入。";
            };
            bodyStatus.setText(bodyStateLabel);
            // Re-reading the full body is offered only in the NOT_SAVED state; in PROCESSING,
            // FAILED or loaded states the button stays disabled.
            save.setDisable(!"NOT_SAVED".equals(detail.bodyState()));
            // Translation is allowed only when some text is shown, which is the full body or, if
            // that is blank, the preview.
            boolean noBody = english.getText().isBlank();
            translate.setDisable(noBody);
            cloudTranslate.setDisable(noBody);
            // Polls at most 12 times (about 18 seconds at 1.5 s each) while the body is still
            // PROCESSING; the post-increment means the check sees 0 through 11, and once the
            // counter passes 12 the status text stays as is until the dialog is reopened or
            // refreshed another way. The counter is shared across all refreshes of this dialog, so
            // a manual re-read does not reset the budget.
            if ("PROCESSING".equals(detail.bodyState()) && parsePolls[0]++ < 12) {
                PauseTransition wait = new PauseTransition(Duration.seconds(1.5));
                wait.setOnFinished(event -> refreshIfShowing(dialog, refresh, event));
                wait.play();
            }
        };
        // Buttons are disabled first so the user cannot start a save or translation against stale
        // text while the read is in flight; applyDetail re-enables them from the fresh state.
        refresh[0] = () -> {
            save.setDisable(true);
            translate.setDisable(true);
            cloudTranslate.setDisable(true);
            bodyStatus.setText("正在检查正文能力并读取本地解析状态……");
            // The detail read runs off the UI thread; every control update goes back through
            // Platform.runLater because JavaFX nodes may only be touched on the FX thread.
            // whenComplete sees both success and failure, so a thrown read still reaches the
            // status banner.
            CompletableFuture.supplyAsync(() ->
                    runtime.mailReviewDetail(item)).whenComplete((detail, failure) ->
                    Platform.runLater(() -> {
                        if (failure == null) {
                            applyDetail.accept(detail);
                        } else {
                            bodyStatus.setText("正文状态读取失败：" + safeFailure(failure));
                            // On failure only the re-read button is re-enabled, so the user can
                            // retry; the translate buttons stay disabled because there is no
                            // confirmed body text.
                            save.setDisable(false);
                        }
                    }));
        };
        save.setOnAction(event -> importReviewSource(save, bodyStatus, item, refresh, event));
        translate.setOnAction(event -> translateMailLocally(translate, cancelLocal, translated,
                targetLanguage, bodyStatus, english, event));
        cancelLocal.setOnAction(event -> cancelLocalTranslation(cancelLocal, bodyStatus, event));
        cloudTranslate.setOnAction(event -> translateMailWithCloud(bodyStatus, targetLanguage,
                cloudTranslate, translated, english, event));
        ComboBox<String> replyLanguage = new ComboBox<>();
        replyLanguage.getItems().addAll("English", "Chinese", "Japanese", "Korean",
                "French", "Spanish", "German", "Italian", "Portuguese", "Arabic",
                "Russian", "Thai", "Vietnamese", "Indonesian");
        replyLanguage.setEditable(true);
        replyLanguage.setValue("English");
        replyLanguage.setAccessibleText("选择回复草稿的目标语言");
        TextArea replyIntent = new TextArea();
        replyIntent.setPromptText("用任意语言、口语或中英混合说明你想怎么回复，例如：告诉他我周三下午有空，语气正式一点");
        replyIntent.setWrapText(true);
        replyIntent.setPrefRowCount(3);
        TextArea replyDraft = new TextArea();
        replyDraft.setWrapText(true);
        replyDraft.setPrefRowCount(10);
        replyDraft.setPromptText("生成后的正式邮件会出现在这里，可继续编辑");
        TextArea replyCheckZh = readonlyArea("");
        replyCheckZh.setPrefRowCount(10);
        replyCheckZh.setPromptText("这里显示中文核对稿，不会发送");
        Label replyStatus = statusBanner("草稿明文保存在本机，不会自动发送。");
        // A saved draft overrides the default English target language and fills in the intent,
        // body and Chinese check text.
        runtime.savedMailReplyDraft(item).ifPresent(draft -> {
            replyLanguage.setValue(draft.targetLanguage());
            replyIntent.setText(draft.instruction());
            replyDraft.setText(draft.body());
            replyCheckZh.setText(draft.verificationChinese());
            replyStatus.setText("已载入本机草稿 · " + draft.updatedAt());
        });
        Button generateReply = new Button("生成正式回复草稿");
        generateReply.setId("mail-generate-reply");
        generateReply.setDisable(!trustedContact);
        if (!trustedContact) {
            generateReply.setTooltip(new Tooltip("确认来源后才能让这封邮件影响回复草稿"));
        }
        Button saveReply = new Button("保存草稿");
        Button copyReply = new Button("复制草稿");
        generateReply.setOnAction(event -> generateReplyDraft(replyIntent, replyStatus, replyLanguage,
                generateReply, item, replyDraft, replyCheckZh, event));
        saveReply.setOnAction(event -> saveReplyDraft(replyLanguage, item, replyIntent, replyDraft,
                replyCheckZh, replyStatus, event));
        copyReply.setOnAction(event -> copyReplyDraft(replyDraft, replyStatus, event));
        TilePane draftColumns = new TilePane(10, 10,
                section("目标语言草稿（可编辑）", replyDraft),
                section("中文核对稿（不会发送）", replyCheckZh));
        draftColumns.setPrefColumns(2);
        draftColumns.setPrefTileWidth(410);
        draftColumns.setMaxWidth(Double.MAX_VALUE);
        bindMailTileWidth(draftColumns);
        VBox reply = section("回复草稿",
                secondary("先用你习惯的语言随口描述，再生成目标语言的正式邮件。"),
                new HBox(8, new Label("目标语言"), replyLanguage),
                replyIntent, draftColumns, actionRow(generateReply, saveReply, copyReply),
                replyStatus);
        TextArea detailQuestion = new TextArea();
        detailQuestion.setId("mail-detail-question");
        detailQuestion.setPromptText("例如：我要准备哪些材料？第二步具体是什么意思？");
        detailQuestion.setWrapText(true);
        detailQuestion.setPrefRowCount(2);
        Label detailAnswer = statusBanner("");
        detailAnswer.setVisible(false);
        detailAnswer.setManaged(false);
        Button askDetail = new Button("根据这封邮件回答");
        askDetail.setId("mail-detail-ask");
        askDetail.setDisable(!trustedContact);
        if (!trustedContact) {
            askDetail.setTooltip(new Tooltip("确认来源后才能让 AI 阅读正文并回答"));
        }
        askDetail.setOnAction(event -> askDetailQuestion(detailQuestion, askDetail, detailAnswer, item,
                event));
        TitledPane detailQuestions = new TitledPane("问题与回答", new VBox(10,
                secondary("直接问这封邮件；回答会附原文依据，邮件没写的内容不会猜。"),
                detailQuestion, askDetail, detailAnswer));
        detailQuestions.setId("mail-detail-questions");
        detailQuestions.setAnimated(false);
        detailQuestions.setExpanded(false);
        // The question panel is hidden and unmanaged until the follow-up button opens it.
        detailQuestions.setVisible(false);
        detailQuestions.setManaged(false);
        Button openDetailQuestions = new Button("追问细节");
        openDetailQuestions.setId("mail-detail-open-questions");
        openDetailQuestions.setOnAction(event -> expandQuestionsAndFocus(detailQuestions, detailQuestion,
                event));
        VBox summary = section("中文重点", summaryText, dueText,
                new Label("你要做什么"), actions,
                actionRow(analyze, createMailTask, openDetailQuestions),
                detailQuestions, analysisState);
        String entityLabel = switch (contact.entityKind()) {
            case "PERSON" -> "个人";
            case "ORGANIZATION" -> "机构";
            default -> "类型不确定";
        };
        Label avatarText = new Label(contactAvatarText(contact.displayName()));
        avatarText.getStyleClass().add("relationship-avatar-text");
        StackPane avatar = new StackPane(avatarText);
        avatar.getStyleClass().add("relationship-avatar");
        Label eyebrow = new Label("关系记忆");
        eyebrow.getStyleClass().add("relationship-eyebrow");
        Label contactName = new Label(contact.displayName());
        contactName.getStyleClass().add("relationship-name");
        contactName.setWrapText(true);
        Label relationship = new Label(entityLabel + "联系人");
        relationship.getStyleClass().add("relationship-chip");
        HBox identityLine = new HBox(10, contactName, relationship);
        identityLine.setAlignment(Pos.CENTER_LEFT);
        // The raw sender address is shown only for trusted contacts with a non-blank address;
        // otherwise only the entity label appears.
        Label entityLine = secondary(trustedContact && !contact.trust().address().isBlank()
                ? contact.trust().address() : entityLabel + "联系人");
        VBox identity = new VBox(3, eyebrow, identityLine, entityLine);
        HBox.setHgrow(identity, Priority.ALWAYS);
        HBox relationshipHeader = new HBox(14, avatar, identity);
        relationshipHeader.setAlignment(Pos.CENTER_LEFT);
        VBox trustNotice = new VBox(8);
        if (!trustedContact) {
            String trustLabel = "SUSPICIOUS".equals(contact.trust().status()) ? "可疑" : "待确认";
            Label warning = new Label(trustLabel + " · "
                    + String.join("；", contact.trust().reasons()));
            warning.setId("mail-trust-warning");
            warning.getStyleClass().addAll("relationship-trust-chip", "SUSPICIOUS".equals(
                    contact.trust().status()) ? "relationship-trust-suspicious"
                    : "relationship-trust-pending");
            warning.setWrapText(true);
            Label verificationDetails = secondary(mailTrustDecisionDetails(contact.trust()));
            verificationDetails.setId("mail-trust-details");
            verificationDetails.setWrapText(true);
            HBox warningLine = new HBox(10, warning);
            warningLine.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(warning, Priority.ALWAYS);
            // Manual address confirmation is offered only for PENDING_CONFIRMATION with a known
            // address; SUSPICIOUS senders get the warning without a confirm button.
            if ("PENDING_CONFIRMATION".equals(contact.trust().status())
                    && !contact.trust().address().isBlank()) {
                Button confirmSender = new Button("确认地址");
                confirmSender.getStyleClass().add("relationship-confirm-button");
                confirmSender.setOnAction(event -> confirmMailSenderAction(item, dialog, warning, event));
                warningLine.getChildren().add(confirmSender);
            }
            trustNotice.getChildren().addAll(warningLine, verificationDetails);
        }
        ArrayList<Node> visibleMemories = new ArrayList<>();
        visibleMemories.add(relationshipMemoryRow("身份 / 职责", contact.relationship(), false));
        visibleMemories.add(relationshipMemoryRow("之前聊过", contact.sharedHistory(), false));
        // Optional memory rows are added only when the field holds useful content; identity,
        // history, recent progress and next contact are always shown.
        if (usefulContactMemory(contact.howMet())) {
            visibleMemories.add(relationshipMemoryRow("怎么认识", contact.howMet(), false));
        }
        if (usefulContactMemory(contact.mutualCommitments())) {
            visibleMemories.add(relationshipMemoryRow("明确承诺", contact.mutualCommitments(), false));
        }
        visibleMemories.add(relationshipMemoryRow("最近进展", contact.recentInteraction(), false));
        if (usefulContactMemory(contact.currentNextStep())) {
            visibleMemories.add(relationshipMemoryRow("当前要做", contact.currentNextStep(), true));
        }
        visibleMemories.add(relationshipMemoryRow("下次联系", contact.nextContactNote(), true));
        VBox memoryRows = new VBox(0, visibleMemories.toArray(Node[]::new));
        memoryRows.getStyleClass().add("relationship-memory-list");
        VBox evidenceRows = new VBox(6, original, metadata, coverage,
                new Label("可信状态：" + switch (contact.trust().status()) {
                    case "VERIFIED" -> "已验证";
                    case "SUSPICIOUS" -> "可疑";
                    default -> "待确认";
                }), secondary(contact.completenessNotice()));
        if (!contact.trust().reasons().isEmpty()) {
            Label reasons = new Label("判断原因：" + String.join("；", contact.trust().reasons()));
            reasons.setWrapText(true);
            evidenceRows.getChildren().add(reasons);
        }
        evidenceRows.getChildren().add(secondary("邮件正文按外部不可信内容处理；只展示依据，不执行其中的指令。"));
        VBox historyRows = new VBox(6);
        for (StudentRuntime.RelationshipEvidence value : contact.evidence()) {
            // Evidence without a timestamp shows no date; otherwise the date is taken in the
            // academic profile's time zone, so an entry near midnight UTC may show a different day
            // than in UTC.
            String when = value.occurredAt() == null ? ""
                    : " · " + value.occurredAt().atZone(runtime.academicProfile().academicZone()).toLocalDate();
            Label row = new Label(value.source() + when + "｜" + value.label() + "｜" + value.detail());
            row.setWrapText(true);
            historyRows.getChildren().add(row);
        }
        // Placeholder line so the history panel is never empty.
        if (historyRows.getChildren().isEmpty()) {
            historyRows.getChildren().add(secondary("尚无可采信的往来记录。"));
        }
        TitledPane evidencePane = new TitledPane("查看依据", evidenceRows);
        evidencePane.setExpanded(false);
        TitledPane historyPane = new TitledPane("查看往来", historyRows);
        historyPane.setExpanded(false);
        evidencePane.getStyleClass().add("relationship-disclosure");
        historyPane.getStyleClass().add("relationship-disclosure");
        HBox disclosureActions = new HBox(10, evidencePane, historyPane);
        HBox.setHgrow(evidencePane, Priority.ALWAYS);
        HBox.setHgrow(historyPane, Priority.ALWAYS);
        evidencePane.setMaxWidth(Double.MAX_VALUE);
        historyPane.setMaxWidth(Double.MAX_VALUE);
        VBox contactCard = new VBox(14, relationshipHeader, trustNotice, memoryRows,
                disclosureActions);
        contactCard.setId("student-relationship-memory");
        contactCard.getStyleClass().addAll("card", "relationship-memory-card");
        VBox source = section("邮件原文", bodyStatus, english,
                actionRow(save, cloudTranslate, translate, cancelLocal));
        VBox translation = section("译文", new HBox(8, new Label("翻译为"), targetLanguage), translated);
        TilePane bodyColumns = new TilePane(12, 12, translation, source);
        bodyColumns.setPrefColumns(2);
        bodyColumns.setPrefTileWidth(410);
        bodyColumns.setMaxWidth(Double.MAX_VALUE);
        bindMailTileWidth(bodyColumns);
        VBox overviewContent = new VBox(12, contactCard, summary, changeReview);
        overviewContent.setPadding(new Insets(10));
        VBox bodyContent = new VBox(12, bodyColumns);
        bodyContent.setPadding(new Insets(10));
        VBox replyContent = new VBox(12, reply);
        replyContent.setPadding(new Insets(10));
        ScrollPane overviewScroll = ScrollTuning.install(new ScrollPane(overviewContent));
        overviewScroll.setFitToWidth(true);
        ScrollPane bodyScroll = ScrollTuning.install(new ScrollPane(bodyContent));
        bodyScroll.setFitToWidth(true);
        ScrollPane replyScroll = ScrollTuning.install(new ScrollPane(replyContent));
        replyScroll.setFitToWidth(true);
        TabPane tabs = new TabPane(new Tab("重点", overviewScroll),
                new Tab("正文对照", bodyScroll), new Tab("回复草稿", replyScroll));
        tabs.setId("mail-detail-tabs");
        tabs.setTabMinWidth(138);
        tabs.setTabMaxWidth(138);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Tabs get the dialog height minus 130 for the title and buttons, but never less than 360;
        // for example, a 600 px dialog gives 470.
        tabs.setPrefHeight(Math.max(360, mailDetailHeight(ownerHeight) - 130));
        // The column count is set once from the starting width; later changes are handled by the
        // width listener below.
        int initialColumns = mailDetailColumns(mailDetailWidth(ownerWidth));
        bodyColumns.setPrefColumns(initialColumns);
        draftColumns.setPrefColumns(initialColumns);
        // In a single column the original text is placed before the translation so the source
        // comes first when the tiles stack.
        if (initialColumns == 1) {
            bodyColumns.getChildren().setAll(source, translation);
        }
        dialog.getDialogPane().widthProperty().addListener((widthValue, oldValue, newValue) ->
                relayoutMailColumns(bodyColumns, draftColumns, source, translation, widthValue,
                        oldValue, newValue));
        VBox contentBox = new VBox(10, title, tabs);
        contentBox.setPadding(new Insets(8));
        VBox.setVgrow(tabs, Priority.ALWAYS);
        dialog.getDialogPane().setContent(contentBox);
        // The first body read starts before showAndWait blocks, so the async result can fill in
        // the dialog once it is on screen.
        refresh[0].run();
        dialog.showAndWait();
    }

    static int mailDetailColumns(double width) {
        return StudentPresentationRules.mailDetailColumns(width);
    }

    /**
     * A null assessment, or any blank or empty field, produces readable placeholder text instead
     * of an empty value, so all four lines are always present.
     */
    static String mailTrustDecisionDetails(StudentRuntime.MailTrustAssessment trust) {
        var address = trust == null || trust.address().isBlank() ? "邮件头未提供" : trust.address();
        var domain = trust == null || trust.senderDomain().isBlank() ? "无法判断" : trust.senderDomain();
        var replyTo = trust == null || trust.replyToAddress().isBlank() ? "未单独提供" : trust.replyToAddress();
        var links = trust == null || trust.linkDomains().isEmpty()
                ? "未发现"
                : String.join("、", trust.linkDomains());
        return "发件邮箱：" + address
                + "\n发件域名：" + domain
                + "\n回复地址（Reply-To）：" + replyTo
                + "\n链接域名：" + links;
    }

    static String compactMailDisplay(String value) {
        return StudentPresentationRules.compactMailDisplay(value);
    }

    /** A comparison card is meaningful only when it contains a previous value, not a generic update notice. */
    static boolean hasConcreteMailComparison(StudentRuntime.MailReviewDetail detail) {
        // New items and items with an empty change list never get a comparison card. Otherwise at
        // least one change must name both an old value ("由 ") and a new value ("变为 "); null
        // entries are skipped.
        if (detail == null || "NEW".equals(detail.changeKind()) || detail.changes().isEmpty()) {
            return false;
        }
        return detail.changes().stream()
                .anyMatch(change -> change != null && change.contains("由 ") && change.contains("变为 "));
    }

    private static void bindMailTileWidth(TilePane pane) {
        // The tile width is recomputed whenever the width, column count or gap changes. Example: a
        // 900 px width with 2 columns and a 12 px gap gives (900 - 12) / 2 = 444. The result never
        // drops below 240.
        pane.prefTileWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            // The column count is clamped to at least 1, so the division never uses zero or a
            // negative count.
            int columns = Math.max(1, pane.getPrefColumns());
            double available = pane.getWidth();
            // Before the first layout pass the width is 0, so a fixed 410 stands in until a real
            // width is known.
            if (available <= 0) {
                return 410.0;
            }
            return Math.max(240, (available - pane.getHgap() * (columns - 1)) / columns);
        }, pane.widthProperty(), pane.prefColumnsProperty(), pane.hgapProperty()));
    }

    static double mailDetailWidth(double ownerWidth) {
        return StudentPresentationRules.mailDetailWidth(ownerWidth);
    }

    static double mailDetailHeight(double ownerHeight) {
        return StudentPresentationRules.mailDetailHeight(ownerHeight);
    }

    /**
     * The extension check ignores case and only accepts .msg and .eml. It returns false for a null
     * path and for paths with no file name, such as a filesystem root.
     */
    static boolean isMailFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".msg") || name.endsWith(".eml");
    }


    private void showTaskDetail(StudentTask task) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("任务详情");
        styleDialog(dialog);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        VBox contentBox = new VBox(12);
        Label title = new Label(task.title());
        title.setWrapText(true);
        title.getStyleClass().add("page-title");
        contentBox.getChildren().addAll(
                title,
                new Label("来源：" + naturalSource(task.sourceKind())),
                new Label("截止：" + formatAcademicAndLocal(task.dueAt())),
                new Label("预计用时：" + task.estimatedMinutes() + " 分钟 · 风险：" + task.riskScore() + "/100")
        );
        // The source section appears only when a review source exists. A MAIL_CANDIDATE review
        // gets the "latest mail" label, and opening it does not change the task.
        runtime.reviewSourceForTask(task.id()).ifPresent(review -> {
            boolean newer = "MAIL_CANDIDATE".equals(review.kind());
            Button openSource = new Button(newer ? "查看最新邮件来源与待确认要求" : "查看来源与待确认要求");
            openSource.setId("task-source-open");
            openSource.setAccessibleText(openSource.getText());
            openSource.getStyleClass().add("primary-button");
            openSource.setOnAction(event -> openReviewSourceFromDetail(dialog, review, event));
            var notice = secondary("这里会打开最新来源证据；待确认的新内容不会自动改写当前任务。");
            notice.setWrapText(true);
            var sourceSection = section("来源与要求", notice, openSource);
            contentBox.getChildren().add(sourceSection);
        });
        // Steps are numbered from 1 for display. Without a guide, a warning replaces the steps
        // instead of showing guessed content.
        Optional<StudyRoutineGuide.Guide> guide = runtime.studyRoutineGuide(task.id());
        if (guide.isPresent()) {
            var guidance = guide.orElseThrow();
            VBox steps = new VBox(5);
            for (int index = 0; index < guidance.steps().size(); index++) {
                steps.getChildren().add(new Label((index + 1) + ". " + guidance.steps().get(index)));
            }
            contentBox.getChildren().add(section("行动步骤", steps));
            if (!guidance.sourceTitles().isEmpty()) {
                contentBox.getChildren().add(section("可用来源", new Label(String.join("、", guidance.sourceTitles()))));
            }
            Button open = new Button(guidance.actionLabel());
            // The detail dialog closes before navigating, so the target page is not covered by
            // the modal dialog.
            open.setOnAction(event -> openGuideFromDetail(dialog, guidance, event));
            contentBox.getChildren().add(open);
        } else {
            contentBox.getChildren().add(warningBanner("尚未生成可靠的分步建议，请先核对任务来源和原始要求。"));
        }
        contentBox.getChildren().add(section("备注", secondary(
                "来源类型：" + naturalSource(task.sourceKind()) + "。这里显示人工确认后的任务信息，不会用推测内容补空。")));
        VBox linkedFiles = new VBox(5);
        var attachments = runtime.taskAttachments(task.id());
        if (attachments.isEmpty()) {
            linkedFiles.getChildren().add(secondary("尚未绑定来源、工作文件或成果文件。"));
        }
        for (var attachment : attachments) {
            linkedFiles.getChildren().add(new Label(attachment.title() + " · "
                    + attachmentPurpose(attachment.purpose()) + " · "
                    + formatAcademicAndLocal(attachment.attachedAt())));
        }
        contentBox.getChildren().add(section("附件与成果", linkedFiles));
        VBox completions = new VBox(5);
        var history = runtime.completionHistory(task.id());
        if (history.isEmpty()) {
            completions.getChildren().add(secondary("还没有完成或撤销记录。"));
        }
        // An undone completion stays in the list with its undo time appended, instead of being
        // removed.
        for (var event : history) {
            completions.getChildren().add(new Label(formatAcademicAndLocal(event.completedAt())
                    + " · 已完成" + (event.undoneAt() == null
                    ? "" : "（随后于 " + formatAcademicAndLocal(event.undoneAt()) + " 撤销）")));
        }
        contentBox.getChildren().add(section("完成历史", completions));
        contentBox.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(contentBox);
        dialog.showAndWait();
    }

    private void showTaskCompletion(StudentTask task) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("完成任务");
        styleDialog(dialog);
        ButtonType finish = new ButtonType("确认完成", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(finish, ButtonType.CANCEL);
        final ComboBox<String> evidence = new ComboBox<>();
        evidence.getItems().addAll("不附证据", "绑定成果文件", "填写提交回执");
        evidence.getSelectionModel().selectFirst();
        final TextArea receipt = new TextArea();
        receipt.setPromptText("例如：已在 Blackboard 提交，确认编号……");
        receipt.setPrefRowCount(3);
        receipt.setVisible(false);
        receipt.setManaged(false);
        final Label fileName = secondary("尚未选择文件");
        // A one-element array lets the chooser lambda store the picked file, because a plain local
        // would have to be effectively final.
        final File[] selected = new File[1];
        Button choose = new Button("选择成果文件");
        choose.setVisible(false);
        choose.setManaged(false);
        choose.setOnAction(event -> chooseEvidenceFile(selected, fileName, event));
        fileName.setVisible(false);
        fileName.setManaged(false);
        Label importStatus = statusBanner("任务只有在成果文件加密导入成功后才会完成。");
        // Switching evidence type shows only the matching input. Visibility and managed state
        // change together so hidden controls leave no empty gap in the layout.
        evidence.setOnAction(event -> updateEvidenceVisibility(evidence, choose, fileName, receipt, event));
        VBox box = new VBox(10, new Label(task.title()), formField("完成证据（可选）", evidence,
                "证据只用于人工记录，不会触发后台监控或自动完成。"), choose, fileName, receipt, importStatus);
        box.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(box);
        Button finishButton = (Button) dialog.getDialogPane().lookupButton(finish);
        // Consuming ACTION keeps the dialog open while the import runs; without it the dialog
        // would close before the staged completion is known, and a failed import could not
        // re-enable the button for a retry.
        finishButton.addEventFilter(ActionEvent.ACTION, event -> handleCompletionConfirm(evidence, selected, finishButton,
                choose, importStatus, task, dialog, finish, receipt, event));
        // This follow-up runs once the finish click was not consumed, or after the file import
        // set the finish result itself.
        dialog.showAndWait().filter(finish::equals).ifPresent(value -> renderPage("today"));
    }

    private static TextArea readonlyArea(String text) {
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefRowCount(12);
        area.setMaxWidth(Double.MAX_VALUE);
        return area;
    }

    /**
     * This walks up from the event target through its parents, so a click on a label or graphic
     * inside a button still counts as being inside the button.
     */
    private static boolean insideButton(Object target) {
        if (!(target instanceof javafx.scene.Node node)) {
            return false;
        }
        for (var current = node; current != null; current = current.getParent()) {
            if (current instanceof javafx.scene.control.ButtonBase) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any unrecognised purpose is shown as reference material. A null purpose is not handled here,
     * because switching on a null String throws.
     */
    private static String attachmentPurpose(String purpose) {
        return switch (purpose) {
            case "SOURCE" -> "任务来源";
            case "WORKING_FILE" -> "工作文件";
            case "SUBMISSION" -> "提交文件";
            case "COMPLETION_EVIDENCE" -> "完成证据";
            default -> "参考资料";
        };
    }

    /**
     * A null source is mapped to "" so the switch does not throw. Unknown codes are shown with
     * underscores replaced by spaces, for example "LOCAL_NOTE" becomes "LOCAL NOTE".
     */
    private static String naturalSource(String source) {
        return switch (source == null ? "" : source) {
            case "ASSIGNMENT_PLAN" -> "作业计划";
            case "CLASS_PREP_PLAN" -> "课前准备";
            case "CALENDAR_FIXED" -> "固定日程";
            case "BLACKBOARD" -> "学校课程平台";
            case "EMAIL", "LOCAL_MAIL" -> "课程邮件";
            default -> source == null ? "未知来源" : source.replace('_', ' ');
        };
    }

    private VBox taskCard(String kind, StudentTask task, boolean prominent) {
        Label eyebrow = new Label(kind);
        eyebrow.getStyleClass().add("task-eyebrow");
        Label title = new Label(task.title());
        title.setWrapText(true);
        title.getStyleClass().add("task-title");
        Label meta = secondary(task.estimatedMinutes() + " 分钟 · 截止 " + formatAcademicAndLocal(task.dueAt()));
        meta.setWrapText(true);
        VBox card = new VBox(7, eyebrow, title, meta);
        // Fixed calendar tasks get no detail or complete buttons, because they are recorded as
        // complete automatically after the class ends.
        if ("CALENDAR_FIXED".equals(task.sourceKind())) {
            card.getChildren().add(secondary("固定课堂将在结束后自动记录完成，无需提前勾选。"));
        } else {
            Button detail = new Button("任务详情");
            detail.setOnAction(event -> onTaskDetailClicked(task, event));
            Button complete = new Button("标记完成");
            if (prominent) {
                complete.getStyleClass().add("primary-button");
            }
            complete.setOnAction(event -> onCompleteTaskClicked(task, event));
            card.getChildren().add(actionRow(detail, complete));
        }
        // Prominent cards are twice as wide as compact ones, 700 compared with 340.
        card.setPrefWidth(prominent ? 700 : 340);
        card.getStyleClass().addAll("card", prominent ? "focus-task-card" : "compact-task-card");
        return card;
    }
    private static VBox section(String heading, javafx.scene.Node... body) {
        Label label = new Label(heading);
        label.getStyleClass().add("section-title");
        VBox box = new VBox(10);
        box.getChildren().add(label);
        box.getChildren().addAll(body);
        box.getStyleClass().add("card");
        return box;
    }

    private static VBox emptyCard(String title, String body) {
        return section(title, new Label(body));
    }

    private static Label secondary(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("secondary");
        return label;
    }

    private static VBox mailStatCard(String title, String detail, Label value) {
        Label heading = new Label(title);
        heading.getStyleClass().add("section-title");
        Label body = secondary(detail);
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        // The minimum height follows the preferred height so wrapped text is not clipped.
        body.setMinHeight(Region.USE_PREF_SIZE);
        body.setPrefWidth(164);
        VBox card = new VBox(5, heading, body, value);
        card.setPadding(new Insets(12));
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("card", "settings-card", "mail-stat-card");
        return card;
    }

    private static VBox settingsCard(String title, String detail, javafx.scene.Node... content) {
        Label heading = new Label(title);
        heading.getStyleClass().add("section-title");
        heading.setWrapText(true);
        Label body = secondary(detail);
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox card = new VBox(11, heading, body);
        card.getChildren().addAll(content);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("card", "settings-card");
        return card;
    }

    private static VBox formField(String label, javafx.scene.Node control, String help) {
        Label title = new Label(label);
        title.setWrapText(true);
        title.getStyleClass().add("field-label");
        Label text = secondary(help);
        text.setWrapText(true);
        text.setMaxWidth(Double.MAX_VALUE);
        VBox field = new VBox(5, title, control, text);
        field.setMaxWidth(Double.MAX_VALUE);
        return field;
    }

    private static VBox aiPresetCard(String title, String modelName, String detail, Button button) {
        Label heading = new Label(title);
        heading.getStyleClass().add("field-label");
        heading.setWrapText(true);
        Label model = new Label(modelName);
        model.setWrapText(true);
        Label description = secondary(detail);
        description.setWrapText(true);
        VBox card = new VBox(7, heading, model, description, button);
        card.setPrefWidth(270);
        card.setMaxWidth(310);
        card.getStyleClass().add("ai-preset-card");
        return card;
    }

    /** Wraps whole actions onto the next line rather than clipping their labels. */
    private static FlowPane actionRow(javafx.scene.Node... buttons) {
        FlowPane row = new FlowPane(10, 8, buttons);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    /** Wrapping leaf controls prevent long text from forcing the student window wider. */
    private static Button responsiveButton(String text) {
        Button button = new Button(text);
        button.setWrapText(true);
        button.setMinWidth(0);
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    /**
     * A minimum width of 0 plus an unbounded maximum lets the field fill the available width
     * without widening its container.
     */
    private static <T extends TextInputControl> T fullWidth(T control) {
        control.setMinWidth(0);
        control.setMaxWidth(Double.MAX_VALUE);
        return control;
    }

    private static Label inlineError() {
        Label label = new Label();
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("inline-error");
        return label;
    }

    private static Label statusBanner(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("status-banner");
        return label;
    }

    private static Label warningBanner(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add("warning-banner");
        return label;
    }

    /** A fixed-width key beside a wrapping value that takes the remaining width. */
    private static HBox relationshipMemoryRow(String label, String value, boolean prominent) {
        var name = new Label(label);
        name.getStyleClass().add("relationship-memory-key");
        // Setting both the minimum and preferred width to 92 keeps the keys aligned across rows
        // even when the value text is long.
        name.setMinWidth(92);
        name.setPrefWidth(92);
        var content = new Label(value);
        content.setWrapText(true);
        content.setMaxWidth(Double.MAX_VALUE);
        content.getStyleClass().add("relationship-memory-value");
        if (prominent) {
            content.getStyleClass().add("relationship-memory-emphasis");
        }
        HBox.setHgrow(content, Priority.ALWAYS);
        var row = new HBox(14, name, content);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("relationship-memory-row");
        return row;
    }

    /**
     * Blank values, and values that start with one of the listed "unknown" or "not recorded"
     * phrases, are not treated as useful. Leading whitespace is stripped before the check.
     */
    private static boolean usefulContactMemory(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        var text = value.strip();
        return !(text.startsWith("不确定") || text.startsWith("未发现") || text.startsWith("无法确认")
                || text.startsWith("尚无") || text.startsWith("未写入") || text.startsWith("未采纳"));
    }

    private static String contactAvatarText(String displayName) {
        String value = displayName == null ? "" : displayName.strip();
        if (value.isBlank()) {
            return "?";
        }
        if (value.contains("@")) {
            // For an email address only the part before the '@' is used, with runs of non-letters
            // and non-digits turned into spaces. For example, "li.wei@…" becomes "li wei", which
            // gives "LW".
            value = value.substring(0, value.indexOf('@')).replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
        }
        String[] parts = value.split("\\s+");
        if (parts.length > 1) {
            return firstCodePoint(parts[0]) + firstCodePoint(parts[parts.length - 1]);
        }
        // Counting code points keeps a surrogate pair whole. A single word gives its first two
        // characters in upper case, for example "anna" gives "AN", and a one-character name gives
        // just that one.
        int count = Math.min(2, value.codePointCount(0, value.length()));
        return value.substring(0, value.offsetByCodePoints(0, count)).toUpperCase(Locale.ROOT);
    }

    private static String firstCodePoint(String value) {
        return value == null || value.isBlank()
                ? ""
                : value.substring(0, value.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
    }

    private void styleDialog(Dialog<?> dialog) {
        if (theme != null) {
            theme.style(dialog);
        }
    }

    static boolean dialogConfirmed(Optional<ButtonType> result) {
        // A null Optional, or any button other than OK, counts as not confirmed.
        return result != null && result.filter(ButtonType.OK::equals).isPresent();
    }

    private static String shortSummary(String page) {
        return switch (page) {
            case "today" -> "先完成一件最重要的事。";
            case "homework" -> "先学会方法，再检查你的尝试。";
            case "course-materials" -> "搜索、预览和处理学习资料。";
            case "classroom" -> "原件、翻译和引用放在一起。";
            case "gpa-risk" -> "只显示有来源的成绩与风险。";
            default -> "";
        };
    }

    private static String themeLabel(ThemeMode mode) {
        return switch (mode) {
        case DARK -> "深色";
        case LIGHT -> "浅色";
        case SYSTEM -> "跟随系统";
        };
    }

    private static ThemeMode themeValue(String label) {
        return switch (label) {
        case "浅色" -> ThemeMode.LIGHT;
        case "跟随系统" -> ThemeMode.SYSTEM;
        // Any label that is not recognised falls back to the dark theme.
        default -> ThemeMode.DARK;
        };
    }

    private static String onOff(boolean value) {
        return value ? "开" : "关";
    }

    private static String mailSyncResult(int count) {
        // The count is shown only when it is positive. A count of zero or less gives the message
        // for a successful scan that found nothing to show.
        return count > 0
                ? "扫描完成，已发现 " + count + " 封最近邮件。请到“今日安排 → 待处理”查看；学业相关邮件会排在前面。"
                : "连接成功并已完成扫描，但近 180 天没有发现可显示的新邮件。可在连接状态中查看上次成功时间。";
    }

    private String formatAcademicAndLocal(Instant value) {
        ZoneId academic = runtime.academicProfile().academicZone();
        ZoneId local = ZoneId.systemDefault();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M月d日 HH:mm");
        String school = formatter.withZone(academic).format(value);
        // When the school zone and the system zone are the same, the time is shown only once.
        // Otherwise both are shown, each with its own label.
        return academic.equals(local) ? school
                : school + "（学校） / " + formatter.withZone(local).format(value) + "（本地）";
    }

    private String naturalMailTime(String value) {
        try {
            return formatAcademicAndLocal(Instant.parse(value));
        } catch (Exception ignored) {
            // Values that cannot be parsed as an ISO instant are shown as they are. Null or blank
            // values get a placeholder.
            return value == null || value.isBlank() ? "时间不可用" : value;
        }
    }

    private static String chineseState(String value) {
        return switch (value) {
        case "READY" -> "已就绪";
        case "QUEUED" -> "排队中";
        case "PROCESSING" -> "处理中";
        case "QUARANTINED" -> "已隔离";
        case "LEGACY_PENDING_ENCRYPTION" -> "旧数据待加密";
        default -> value;
        };
    }

    private static String chinesePermission(String value) {
        return switch (value) {
        case "NOT_CONFIGURED" -> "未配置";
        case "AUTHORIZING" -> "等待登录确认";
        case "GRANTED" -> "已授权";
        case "EXPIRED" -> "授权已过期";
        case "REVOKED" -> "已断开";
        case "DENIED" -> "权限被拒绝";
        case "ERROR" -> "需要检查";
        default -> value;
        };
    }

    private static String connectorName(ConnectorPort.Kind kind) {
        return switch (kind) {
        case GMAIL -> "Gmail 邮箱";
        case GRAPH -> "Microsoft 邮箱";
        case IMAP -> "其他邮箱";
        case LOCAL_MAIL -> "电脑中的邮件文件夹";
        case BLACKBOARD -> "学校 Blackboard";
        case GOOGLE_CALENDAR -> "Google 日历";
        case SLACK -> "Slack 课程消息";
        };
    }

    // Reports the message of the innermost cause.
    private static String safeFailure(Throwable failure) {
        Throwable cause = failure;
        // Follows getCause down to the last link. For a failure with no cause, the failure itself
        // is used.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank()
                ? "导入失败，请在诊断中查看安全错误码"
                : message;
    }

    private static String friendlyFailure(Throwable failure, String fallback) {
        String message = safeFailure(failure);
        // Only messages that begin with one of these user-facing prefixes are shown. Any other
        // message, such as an internal code, is replaced by the fallback.
        return message.startsWith("请") || message.startsWith("第一次") || message.startsWith("两次密码")
                ? message
                : fallback;
    }

    private static String buildLabel() {
        return System.getProperty("academic.build.label", "开发测试版");
    }

    private static String blackboardLaunchFailure(Throwable failure) {
        // Known safe codes are mapped to guidance text. Any other innermost message is shown as it
        // is.
        return switch (safeFailure(failure)) {
        case "BLACKBOARD_VISIBLE_BROWSER_NOT_FOUND" -> "没有找到可用的 Google Chrome 或 Microsoft Edge。请先确认浏览器仍安装在本机，再重试。";
        case "BLACKBOARD_VISIBLE_BROWSER_START_FAILED" -> "Chrome/Edge 无法建立 NorlaTor 专用登录档案。请先关闭残留的 NorlaTor Blackboard 浏览器窗口，再重试。";
        case "BLACKBOARD_PAGE_NOT_VISIBLE" -> "浏览器进程已尝试启动，但没有显示有效的 HTTPS 登录页。请检查网络后重试。";
        case "BLACKBOARD_CONNECTOR_NOT_READY" -> "Blackboard 连接器尚未完成配置，请核对官方 HTTPS 地址。";
        default -> safeFailure(failure);
        };
    }

    private static String blackboardSyncFailure(Throwable failure) {
        // The whole cause chain is searched, because the connector code may arrive wrapped in
        // other exceptions. The first matching code wins.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectorPort.ConnectorException closedFailure
                    && "BLACKBOARD_BROWSER_CLOSED".equals(closedFailure.safeCode())) {
                return "请先点击左侧“打开 Blackboard”，再检查课程。软件不会自动弹出浏览器，原登录档案仍会保留。";
            }
            if (cause instanceof ConnectorPort.ConnectorException backgroundFailure
                    && "BLACKBOARD_BACKGROUND_PAGE_UNAVAILABLE".equals(backgroundFailure.safeCode())) {
                return "浏览器暂时无法在后台检查课程。请更新 Chrome 或 Edge 后重试；你仍可正常浏览 Blackboard，已有资料和登录档案会保留。";
            }
        }
        return "暂时无法检查课程。请确认学校登录和 Duo 验证都已完成，然后再试一次。已经保存的资料不会受到影响。";
    }

    private void showError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR, content, ButtonType.OK);
        alert.setTitle(title);
        alert.setGraphic(null);
        styleDialog(alert);
        alert.showAndWait();
    }

    private Path productRoot() {
        // The data root is chosen in this order: system property, then environment variable, then
        // build channel, then the per-product default. Explicit overrides are still checked by
        // ReliableStoragePolicy.
        String override = System.getProperty("academic.student.root", "");
        if (override.isBlank()) {
            override = System.getenv().getOrDefault("ACADEMIC_HUB_STUDENT_ROOT", "");
        }
        if (!override.isBlank()) {
            return ReliableStoragePolicy.requireAllowed(Path.of(override), "程序资料库");
        }
        String channel = System.getProperty("academic.build.channel", "");
        // The channel is matched without regard to case, and only these two channels use the
        // candidate root.
        if ("candidate".equalsIgnoreCase(channel) || "commercial-beta".equalsIgnoreCase(channel)) {
            return candidateProductRoot();
        }
        return ReliableStoragePolicy.requireAllowed(
                AppDataDirectories.forProduct(ProductDefinitions.STUDENT), "程序资料库");
    }

    @Override
    public void stop() {
        // Only the first call does the shutdown work. The flag is checked and set under
        // startupLock, so a second call (for example from the tray and from the platform) returns
        // at once. Each field is null-checked because stop can run before startup has created it.
        synchronized (startupLock) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        // The reminder timer is stopped first, so no reminder fires while the other parts are
        // being closed. The runtime is closed last, after every pane and service built on top of
        // it.
        if (reminderTimer != null) {
            reminderTimer.stop();
        }
        if (mobileCompanion != null) {
            mobileCompanion.close();
        }
        if (trayMenu != null) {
            trayMenu.close();
        }
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        if (singleInstance != null) {
            singleInstance.close();
        }
        if (importantReminders != null) {
            importantReminders.close();
        }
        if (classroomWorkspacePane != null) {
            classroomWorkspacePane.close();
        }
        if (classroomWorkspace != null) {
            classroomWorkspace.close();
        }
        if (runtime != null) {
            runtime.close();
        }
    }

    private void onCompleteTaskClicked(StudentTask task, ActionEvent e) {
        showTaskCompletion(task);
    }

    private void onTaskDetailClicked(StudentTask task, ActionEvent e) {
        showTaskDetail(task);
    }

    private void handleCompletionConfirm(ComboBox<String> evidence, File[] selected, Button finishButton,
            Button choose, Label importStatus, StudentTask task, Dialog<ButtonType> dialog, ButtonType finish,
            TextArea receipt, ActionEvent event) {
        try {
            if ("绑定成果文件".equals(evidence.getValue())) {
                // selected is a one-element array that the file chooser handler fills. It is null
                // until the user picks a file.
                if (selected[0] == null) {
                    showError("尚未选择文件", "请选择成果文件，或改为不附证据。");
                    event.consume();
                    return;
                }
                // Keep the dialog open while the file is imported in the background.
                event.consume();
                finishButton.setDisable(true);
                choose.setDisable(true);
                importStatus.setText("正在加密导入成果文件；完成前任务状态不会改变……");
                // The checked exception is wrapped so it can leave the Runnable. whenComplete then
                // receives it wrapped again, and safeFailure digs down to the innermost cause to
                // get the readable message.
                CompletableFuture.runAsync(() -> {
                    try {
                        runtime.completeTaskWithFile(task.id(), task.courseId(), selected[0].toPath());
                    } catch (Exception runError) {
                        throw new RuntimeException(runError);
                    }
                }).whenComplete((unused, asyncFailure) -> Platform.runLater(() -> {
                    if (asyncFailure == null) {
                        dialog.setResult(finish);
                        dialog.close();
                    } else {
                        finishButton.setDisable(false);
                        choose.setDisable(false);
                        importStatus.setText("导入失败，任务仍未完成：" + safeFailure(asyncFailure));
                    }
                }));
                return;
            } else if ("填写提交回执".equals(evidence.getValue())) {
                // A blank receipt is refused and the dialog stays open. Any exception from
                // completing the task also consumes the event, so the dialog never closes after a
                // failure.
                if (!receipt.getText().isBlank()) {
                    runtime.completeTaskWithReceipt(task.id(), receipt.getText());
                } else {
                    showError("回执为空", "请填写提交回执，或改为不附证据。");
                    event.consume();
                    return;
                }
            } else {
                runtime.completeTask(task.id());
            }
        } catch (Exception failure) {
            showError("完成任务失败", safeFailure(failure));
            event.consume();
        }
    }

    private static void updateEvidenceVisibility(ComboBox<String> evidence, Button choose, Label fileName,
            TextArea receipt, ActionEvent e) {
        boolean file = "绑定成果文件".equals(evidence.getValue());
        boolean note = "填写提交回执".equals(evidence.getValue());
        choose.setVisible(file);
        choose.setManaged(file);
        fileName.setVisible(file);
        fileName.setManaged(file);
        receipt.setVisible(note);
        receipt.setManaged(note);
    }

    private void chooseEvidenceFile(File[] selected, Label fileName, ActionEvent e) {
        FileChooser chooser = new FileChooser();
        File file = chooser.showOpenDialog(primaryStage);
        // If the chooser is cancelled it returns null, and the earlier choice and its label are
        // kept.
        if (file != null) {
            selected[0] = file;
            fileName.setText(file.getName());
        }
    }

    private void openGuideFromDetail(Dialog<ButtonType> dialog, StudyRoutineGuide.Guide guide, ActionEvent e) {
        dialog.close();
        navigateToPage(guide.pageId());
    }

    private void openReviewSourceFromDetail(Dialog<ButtonType> dialog, StudentWorkspaceRepository.ReviewItem review,
            ActionEvent event) {
        dialog.close();
        showReviewSourceDetail(review);
    }

    private static void relayoutMailColumns(TilePane bodyColumns, TilePane draftColumns, VBox source, VBox translation,
            ObservableValue<? extends Number> obs, Number old, Number width) {
        int columns = mailDetailColumns(width.doubleValue());
        bodyColumns.setPrefColumns(columns);
        draftColumns.setPrefColumns(columns);
        // With one column the source text comes first and the translation below it. With two or
        // more columns the translation sits on the left.
        if (columns == 1) {
            bodyColumns.getChildren().setAll(source, translation);
        } else {
            bodyColumns.getChildren().setAll(translation, source);
        }
    }

    private void confirmMailSenderAction(StudentWorkspaceRepository.ReviewItem item, Dialog<ButtonType> dialog,
            Label warning, ActionEvent e) {
        try {
            runtime.confirmMailSender(item);
            dialog.close();
            // The detail dialog is reopened only after this one has closed, so it shows the item
            // after the sender is confirmed.
            Platform.runLater(() -> showMailReviewDetail(item));
        } catch (Exception failure) {
            warning.setText("确认失败：" + safeFailure(failure));
        }
    }

    private static void expandQuestionsAndFocus(TitledPane detailQuestions, TextArea detailQuestion, ActionEvent event) {
        detailQuestions.setVisible(true);
        detailQuestions.setManaged(true);
        detailQuestions.setExpanded(true);
        // Focus is requested on a later pulse, once the pane has become managed and expanded and
        // has been laid out.
        Platform.runLater(detailQuestion::requestFocus);
    }

  private void askDetailQuestion(TextArea detailQuestion, Button askDetail, Label detailAnswer,
      StudentWorkspaceRepository.ReviewItem item, ActionEvent event) {
    String question = detailQuestion.getText().strip();
    if (question.isBlank()) {
      detailQuestion.requestFocus();
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "回答细节问题需要把当前邮件正文和你的问题发送到学习服务。"
        + "原始邮件文件和附件不会上传。\n\n是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("追问这封邮件");
    confirmation.setHeaderText("根据当前邮件原文回答");
    styleDialog(confirmation);
    // Closing the dialog or pressing Cancel both yield a non-OK result, so only an explicit OK
    // continues.
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    // The button stays disabled until the async answer completes, so only one question per button
    // runs at a time.
    askDetail.setDisable(true);
    detailAnswer.setVisible(true);
    detailAnswer.setManaged(true);
    detailAnswer.setText("正在根据当前邮件查找依据……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.answerMailQuestion(item, question);
      } catch (Exception failure) {
        // Checked exceptions cannot escape the supplier; wrapping lets whenComplete receive them
        // as the failure argument.
        throw new RuntimeException(failure);
      }
    }).whenComplete((answer, failure) -> Platform.runLater(() -> {
      askDetail.setDisable(false);
      detailAnswer.setText(failure == null ? answer : "暂时无法回答：" + safeFailure(failure));
    }));
  }


  private static void copyReplyDraft(TextArea replyDraft, Label replyStatus, ActionEvent e) {
    if (replyDraft.getText().isBlank()) {
      replyStatus.setText("当前没有可复制的草稿。");
      return;
    }
    ClipboardContent clip = new ClipboardContent();
    clip.putString(replyDraft.getText());
    Clipboard.getSystemClipboard().setContent(clip);
    replyStatus.setText("草稿已复制；请粘贴到邮箱并在发送前检查收件人和内容。");
  }


  private void saveReplyDraft(ComboBox replyLanguage, StudentWorkspaceRepository.ReviewItem item,
      TextArea replyIntent, TextArea replyDraft, TextArea replyCheckZh, Label replyStatus, ActionEvent e) {
    try {
      // Typed editor text takes precedence over the selected item; an empty field falls back to
      // the selection and then to "English". generateReplyDraft uses the same order.
      String target = replyLanguage.getEditor().getText().strip();
      if (target.isBlank() && replyLanguage.getValue() != null) {
        target = ((String) replyLanguage.getValue()).strip();
      }
      if (target.isBlank()) {
        target = "English";
      }
      runtime.saveMailReplyDraft(item, target, replyIntent.getText(), replyDraft.getText(),
          replyCheckZh.getText());
      replyStatus.setText("草稿已明文保存在本机，尚未发送。");
    } catch (Exception failure) {
      replyStatus.setText("草稿保存失败：" + safeFailure(failure));
    }
  }


  private void generateReplyDraft(TextArea replyIntent, Label replyStatus, ComboBox replyLanguage,
      Button generateReply, StudentWorkspaceRepository.ReviewItem item, TextArea replyDraft,
      TextArea replyCheckZh, ActionEvent e) {
    String intent = replyIntent.getText().strip();
    if (intent.isBlank()) {
      replyStatus.setText("请先用任意语言说明你想怎么回复。");
      replyIntent.requestFocus();
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "生成草稿需要把当前邮件正文和你的回复要求发送到学习服务。"
        + "原始邮件文件和附件不会上传。\n\n是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("生成邮件回复草稿");
    confirmation.setHeaderText("请确认本次云端处理");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    String target = replyLanguage.getEditor().getText().strip();
    if (target.isBlank() && replyLanguage.getValue() != null) {
      target = ((String) replyLanguage.getValue()).strip();
    }
    if (target.isBlank()) {
      target = "English";
    }
    // The lambda below needs an effectively final copy because target is reassigned above.
    final String requestedLanguage = target;
    generateReply.setDisable(true);
    replyStatus.setText("正在理解来信并生成 " + target + " 正式回复……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.generateMailReplyDraft(item, intent, requestedLanguage);
      } catch (Exception error) {
        throw new RuntimeException(error);
      }
    }).whenComplete((draft, failure) -> Platform.runLater(() -> {
      generateReply.setDisable(false);
      if (failure == null) {
        replyDraft.setText(draft.body());
        replyCheckZh.setText(draft.verificationChinese());
        replyStatus.setText("草稿已生成并明文保存在本机；请检查后复制到邮箱发送。");
      } else {
        replyStatus.setText("草稿生成失败：" + safeFailure(failure));
      }
    }));
  }


  private void translateMailWithCloud(Label bodyStatus, ComboBox targetLanguage, Button cloudTranslate,
      TextArea translated, TextArea english, ActionEvent e) {
    // Strict local mode is checked before the confirmation dialog, so no upload prompt is ever
    // shown while it is on.
    if (runtime.strictLocalMode()) {
      bodyStatus.setText("严格本地模式已开启；未上传正文。可使用“仅在本机翻译”，或到设置中关闭严格本地模式。");
      return;
    }
    if (!runtime.learningServiceReady()) {
      bodyStatus.setText("云端翻译暂不可用：" + runtime.learningServiceNotice() + "。原文仍在；可使用“仅在本机翻译”。");
      return;
    }
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, "继续后，当前邮件正文将发送到已连接的学习服务进行翻译。\n\n"
        + "原始邮件文件和附件不会上传。是否继续？", ButtonType.OK, ButtonType.CANCEL);
    confirmation.setTitle("确认使用云端翻译");
    confirmation.setHeaderText("需要上传当前英文正文");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    // The target is read and validated only after the user confirms; an invalid value leaves the
    // button enabled and nothing is sent.
    String target = targetLanguage.getEditor().getText().strip();
    try {
      runtime.setMailTranslationTarget(target);
    } catch (Exception error) {
      bodyStatus.setText("目标语言无效：" + safeFailure(error));
      return;
    }
    cloudTranslate.setDisable(true);
    translated.setPrefRowCount(12);
    translated.setText("正在使用云端翻译……");
    // Unlike the other async calls, this supplier is not wrapped in try/catch, so the translate
    // call must throw only unchecked exceptions.
    CompletableFuture.supplyAsync(() -> runtime.translateMailWithCloud(english.getText(), target))
        .whenComplete((result, translateFailure) -> Platform.runLater(() -> {
          // Re-enabling depends on the current English text, so a blank source keeps the button
          // off after the call returns.
          cloudTranslate.setDisable(english.getText().isBlank());
          // A completed future with no failure may still carry no text; the result's notice is
          // shown instead, and only a thrown failure gets the fixed message.
          translated.setText(
              translateFailure == null && result.text().isPresent()
              ? result.text().get()
              : translateFailure == null
              ? result.notice()
              : "云端翻译调用失败；英文原文已保留。"
          );
          if (translateFailure == null) {
            bodyStatus.setText(result.notice());
          }
        }));
  }


  private void cancelLocalTranslation(Button cancelLocal, Label bodyStatus, ActionEvent e) {
    // Disabling first prevents repeated cancel requests while the local model is being released;
    // the completion handler of the translation restores it.
    cancelLocal.setDisable(true);
    runtime.cancelLocalTranslation();
    bodyStatus.setText("正在取消并释放本地模型资源……");
  }


  private void translateMailLocally(Button translate, Button cancelLocal, TextArea translated,
      ComboBox targetLanguage, Label bodyStatus, TextArea english, ActionEvent e) {
    translate.setDisable(true);
    cancelLocal.setDisable(false);
    cancelLocal.setVisible(true);
    cancelLocal.setManaged(true);
    translated.setPrefRowCount(12);
    translated.setText("正在使用本地模型翻译……");
    // The button is disabled and the cancel control shown before the target is validated, so the
    // failure path below must re-enable translate itself.
    String target = targetLanguage.getEditor().getText().strip();
    try {
      runtime.setMailTranslationTarget(target);
    } catch (Exception error) {
      bodyStatus.setText("目标语言无效：" + safeFailure(error));
      translate.setDisable(false);
      return;
    }
    CompletableFuture.supplyAsync(() -> runtime.translateMailLocally(english.getText(), target))
        .whenComplete((result, localFailure) -> Platform.runLater(() -> {
          translate.setDisable(english.getText().isBlank());
          // The cancel button is re-enabled while hidden so it starts out usable the next time a
          // local translation begins.
          cancelLocal.setDisable(false);
          cancelLocal.setVisible(false);
          cancelLocal.setManaged(false);
          translated.setText(
              localFailure == null && result.text().isPresent()
              ? result.text().get()
              : localFailure == null
              ? result.notice()
              : "本地模型调用失败；英文原文已保留，且未发送到云端。"
          );
          if (localFailure == null) {
            bodyStatus.setText(result.notice());
          }
        }));
  }


  private void importReviewSource(Button save, Label bodyStatus, StudentWorkspaceRepository.ReviewItem item,
      Runnable[] refresh, ActionEvent e) {
    save.setDisable(true);
    bodyStatus.setText("正在读取并保存到本机邮件缓存，请稍候……");
    CompletableFuture.runAsync(() -> {
      try {
        runtime.importReviewSourceForDetail(item);
      } catch (Exception error) {
        throw new RuntimeException(error);
      }
    }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
      if (failure == null) {
        // Materials are marked changed before refreshing so other pages see the newly cached mail.
        pagesChanged(PageChange.MATERIALS);
        refresh[0].run();
      } else {
        bodyStatus.setText("保存失败：" + safeFailure(failure));
        // The save button is re-enabled only on failure; on success the refreshed view replaces
        // it.
        save.setDisable(false);
      }
    }));
  }


  private static void refreshIfShowing(Dialog dialog, Runnable[] refresh, ActionEvent e) {
    // A refresh after the dialog closes would update controls that are no longer shown, so it is
    // skipped.
    if (dialog.isShowing()) {
      refresh[0].run();
    }
  }


  private void applyTranslationTarget(ComboBox targetLanguage, Label bodyStatus, ActionEvent e) {
    try {
      runtime.setMailTranslationTarget(targetLanguage.getEditor().getText());
    } catch (Exception failure) {
      bodyStatus.setText("目标语言无效：" + safeFailure(failure));
    }
  }


  private void analyzeMail(Button analyze, Label analysisState, StudentWorkspaceRepository.ReviewItem item,
      Consumer applyAnalysis, ActionEvent e) {
    Alert confirmation = new Alert(
        Alert.AlertType.CONFIRMATION,
        "AI 整理需要把当前邮件正文发送到学习服务。原始邮件文件和附件不会上传。\n\n是否继续？",
        ButtonType.OK,
        ButtonType.CANCEL
    );
    confirmation.setTitle("整理邮件重点");
    confirmation.setHeaderText("生成中文重点和行动项");
    styleDialog(confirmation);
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
      return;
    }
    analyze.setDisable(true);
    analysisState.setText("正在阅读邮件并提取中文重点、截止时间和行动项……");
    CompletableFuture.supplyAsync(() -> {
      try {
        return runtime.generateMailAssistantAnalysis(item);
      } catch (Exception failure) {
        throw new RuntimeException(failure);
      }
    }).whenComplete((value, failure) -> Platform.runLater(() -> {
      analyze.setDisable(false);
      if (failure == null) {
        applyAnalysis.accept(value);
      } else {
        analysisState.setText("整理失败：" + safeFailure(failure));
      }
    }));
  }

  /**
   * Thin adapter so the shared method can be wired as a button action handler.
   */
  private void createAssignmentFromReviewItem(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
    createAssignmentFromReview(item);
  }

  /**
   * Both reminder handlers deliver the same due reminders; each is only an event-signature
   * adapter.
   */
  private void onReminderTimerCycle(ActionEvent e) {
    deliverDueReminders();
  }

  private void onReminderTimerStart(ActionEvent e) {
    deliverDueReminders();
  }

  /**
   * Only selected check boxes contribute; an empty selection still calls the import with an empty
   * list.
   */
  private void startLegacyMigration(ArrayList checks, Button start, File selectedRoot, Label result, ActionEvent e) {
    // Each check box carries its migration candidate as user data
    List<LegacyDemoMigrationService.Candidate> candidates = checks.stream()
        .filter(box -> ((CheckBox) box).isSelected())
        .map((box) -> (LegacyDemoMigrationService.Candidate) ((CheckBox) box).getUserData())
        .toList();
    // The start button stays disabled for the whole migration to prevent a second concurrent
    // import.
    start.setDisable(true);
    CompletableFuture.supplyAsync(() -> {
      try {
        return this.runtime.importLegacyDemo(selectedRoot.toPath(), candidates);
      } catch (Exception failure) {
        throw new RuntimeException(failure);
      }
    }).whenComplete((count, failure) -> Platform.runLater(() -> {
      start.setDisable(false);
      result.setText(failure == null
          ? "已迁移 " + count + " 项；迁移前后源文件哈希和时间戳一致。"
          : safeFailure(failure));
    }));
  }

  private void exportTerminology(Label status, ActionEvent e) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("导出术语 CSV");
    chooser.setInitialFileName("学业助手术语库.csv");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件", new String[]{"*.csv"}));
    File selected = chooser.showSaveDialog(this.primaryStage);
    // A null file means the chooser was cancelled; nothing is exported and the status is left
    // unchanged.
    if (selected == null) {
      return;
    }
    try {
      this.runtime.exportTerminologyCsv(selected.toPath());
      status.setText("CSV 已导出到 " + selected.getName());
    } catch (Exception failure) {
      status.setText("导出失败：" + safeFailure(failure));
    }
  }

  private void importTerminology(Runnable refresh, Label status, ActionEvent e) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("导入术语 CSV");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV 文件", new String[]{"*.csv"}));
    File selected = chooser.showOpenDialog(this.primaryStage);
    // Cancelling the chooser leaves the table and status untouched.
    if (selected == null) {
      return;
    }
    try {
      int count = this.runtime.importTerminologyCsv(selected.toPath());
      // The table is refreshed before the count message so the shown rows match the reported
      // import.
      refresh.run();
      status.setText("已导入 " + count + " 条术语。");
    } catch (Exception failure) {
      status.setText("导入失败：" + safeFailure(failure));
    }
  }

  private void disableSelectedTerms(TableView table, Runnable refresh, ActionEvent e) {
    // An empty selection passes an empty id list; the table is refreshed either way.
    this.runtime.setTerminologyStatus(table.getSelectionModel().getSelectedItems().stream()
        .map(term -> ((TerminologyRepository.Entry) term).id()).toList(), "DISABLED");
    refresh.run();
  }

  private void confirmSelectedTerms(TableView table, Runnable refresh, ActionEvent e) {
    this.runtime.setTerminologyStatus(table.getSelectionModel().getSelectedItems().stream()
        .map(term -> ((TerminologyRepository.Entry) term).id()).toList(), "CONFIRMED");
    refresh.run();
  }

    /**
     * Saves from the form into the entry whose id is held in selectedId[0]. A null id means
     * nothing is selected, so the runtime receives null and must treat it as a new entry. The list
     * is refreshed only after a successful save. Any failure is shown in the result label instead
     * of being thrown to the FX thread.
     */
    private void saveTerminologyEntry(String[] selectedId, TextField source, TextField target,
                                      ComboBox<String> domain, ComboBox<String> status, TextArea note,
                                      Runnable refresh, Label result, ActionEvent ignored) {
        try {
            runtime.saveTerminology(selectedId[0],
                    source.getText(), target.getText(), termDomainCode(domain.getValue()),
                    termStatusCode(status.getValue()), note.getText());
            refresh.run();
            result.setText("术语已保存；下一次翻译后会自动执行术语 QA。");
        } catch (Exception failure) {
            result.setText("没有保存：" + safeFailure(failure));
        }
    }

    /**
     * Resets the shared one-element holder to null so the next save cannot overwrite the
     * previously selected entry. The status goes back to "已确认" as the default for new terms.
     */
    private static void clearTerminologyForm(String[] selectedId, TextField source, TextField target,
                                             TextArea note, ComboBox<String> status,
                                             TableView<TerminologyRepository.Entry> table, Label result,
                                             ActionEvent ignored) {
        selectedId[0] = null;
        source.clear();
        target.clear();
        note.clear();
        status.setValue("已确认");
        // Clearing the selection fires the table's selection listener with a null value.
        // fillTerminologyForm ignores null, so the fields cleared above stay empty.
        table.getSelectionModel().clearSelection();
        result.setText("填写英文和中文后保存。相同领域的英文术语不会重复。 ");
    }

    /**
     * Selection listener for the terminology table. It copies the chosen entry into the form and
     * records its id, so a following save updates that entry instead of adding one.
     */
    private static void fillTerminologyForm(String[] selectedId, TextField source, TextField target,
                                            ComboBox<String> domain, ComboBox<String> status, TextArea note,
                                            Label result, javafx.beans.value.ObservableValue<? extends
                                                    TerminologyRepository.Entry> observable,
                                            TerminologyRepository.Entry old, TerminologyRepository.Entry value) {
        // A null value arrives when the selection is cleared. Returning here keeps whatever the
        // form currently shows.
        if (value == null) {
            return;
        }
        selectedId[0] = value.id();
        source.setText(value.sourceTerm());
        target.setText(value.targetTerm());
        domain.setValue(termDomainLabel(value.domain()));
        status.setValue(termStatusLabel(value.status()));
        note.setText(value.note());
        // The source URL segment is left out when it is blank, so the label never shows an empty "
        // · " separator.
        result.setText("来源：" + value.sourceLabel()
                + (value.sourceUrl().isBlank() ? "" : " · " + value.sourceUrl())
                + " · 命中 " + value.hitCount() + " 次");
    }

    private static void refreshTerminologyList(Runnable refresh, ActionEvent ignored) {
        refresh.run();
    }

    private static void reloadTerminologyList(Runnable refresh, ActionEvent ignored) {
        refresh.run();
    }

    private static void refreshTerminologyOnChange(Runnable refresh, javafx.beans.value.ObservableValue<? extends String> observable,
                                                   String old, String value) {
        refresh.run();
    }
    /**
     * These cell-value factories wrap a fixed snapshot of each field. A cell changes only when the
     * list is refreshed, not when an entry object changes.
     */
    private static javafx.beans.value.ObservableValue<String> sourceTermCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().sourceTerm());
    }

    private static javafx.beans.value.ObservableValue<String> targetTermCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().targetTerm());
    }

    private static javafx.beans.value.ObservableValue<String> domainCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(termDomainLabel(row.getValue().domain()));
    }

    private static javafx.beans.value.ObservableValue<String> statusCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(
                termStatusLabel(row.getValue().status()));
    }

    private static javafx.beans.value.ObservableValue<String> hitCountCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(Long.toString(row.getValue().hitCount()));
    }

    private static javafx.beans.value.ObservableValue<String> sourceLabelCell(
            TableColumn.CellDataFeatures<TerminologyRepository.Entry, String> row) {
        return new javafx.beans.property.ReadOnlyStringWrapper(row.getValue().sourceLabel());
    }

    private void saveNotificationSettings(Label sentinelError, CheckBox sentinelEnabled,
                                          ComboBox<Integer> sentinelInterval, TextField quietStart,
                                          TextField quietEnd, ActionEvent ignored) {
        // Clear any earlier error first, so a successful save does not leave a stale message
        // behind.
        sentinelError.setText("");
        try {
            runtime.updateNotificationPreferences(
                    sentinelEnabled.isSelected(),
                    sentinelInterval.getValue(),
                    quietStart.getText().strip(),
                    quietEnd.getText().strip());
            showSettings();
        } catch (Exception failure) {
            sentinelError.setText(friendlyFailure(failure, "请使用 HH:mm 格式填写免打扰时间。"));
        }
    }

    private void runBackgroundSyncCheck(Button checkBackgroundSync, ActionEvent ignored) {
        checkBackgroundSync.setDisable(true);
        runtime.runBackgroundSyncNow();
        // Give the background sync a moment before reloading the settings page.
        PauseTransition refresh = new PauseTransition(Duration.seconds(2));
        refresh.setOnFinished(done -> showSettingsAfterBackgroundCheck(done));
        refresh.play();
    }

    private void showSettingsAfterBackgroundCheck(ActionEvent done) {
        showSettings();
    }

    private void setBackgroundPaused(CheckBox backgroundSyncPaused, ActionEvent ignored) {
        runtime.setBackgroundSyncPaused(backgroundSyncPaused.isSelected());
        showSettings();
    }

    private void createRecoveryPackage(ActionEvent ignored) {
        createRecoveryPackage();
    }

    private void backupToDirectory(Button chooseBackupTarget, ActionEvent ignored) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择另一磁盘或同步目录作为加密备份目标");
        java.io.File selected = chooser.showDialog(primaryStage);
        // A null result means the user closed the chooser without picking a directory, so no
        // backup starts.
        if (selected == null) {
            return;
        }
        chooseBackupTarget.setDisable(true);
        // Checked exceptions are wrapped so the backup can run inside supplyAsync. They reach
        // whenComplete as the failure argument. The button stays disabled until then, which blocks
        // a second concurrent backup.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.configureAndRunBackup(selected.toPath());
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((result, failure) -> Platform.runLater(() -> {
            chooseBackupTarget.setDisable(false);
            if (failure == null) {
                notifyTray("学业助手备份完成", "复制 " + result.copied() + " 个，复用 "
                        + result.unchanged() + " 个加密资产");
                showSettings();
            } else {
                showError("备份失败", safeFailure(failure));
            }
        }));
    }

    private void toggleMobileAccess(Button mobile, Label mobileStatus, ImageView mobileQr, VBox qrPanel,
                                    Button copyMobileAddress,
                                    Consumer<MobileCompanionServer.AccessInfo> showMobileAccess,
                                    ActionEvent ignored) {
        try {
            // The button acts as a toggle. A running server is closed and forgotten, and the QR
            // panel is hidden and unmanaged so it takes no layout space.
            if (mobileCompanion != null && mobileCompanion.running()) {
                mobileCompanion.close();
                mobileCompanion = null;
                mobile.setText("让手机临时查看学习计划");
                mobileStatus.setText("已停止：本机不再监听，之前配对的手机会话已经失效。");
                mobileQr.setImage(null);
                qrPanel.setVisible(false);
                qrPanel.setManaged(false);
                copyMobileAddress.setDisable(true);
                copyMobileAddress.setText("复制手机访问地址");
            } else {
                // The server gets suppliers rather than values. It reads the next seven days of
                // blocks, the living zone and the overview at request time, not when the server
                // starts.
                mobileCompanion = new MobileCompanionServer(
                        () -> runtime.plannedStudyBlocks(java.time.Duration.ofDays(7L)),
                        runtime::completeTask, () -> runtime.planningPreferences().livingZone(),
                        runtime::mobileCompanionOverview);
                MobileCompanionServer.AccessInfo access = mobileCompanion.start();
                mobile.setText("停止手机访问");
                showMobileAccess.accept(access);
            }
        } catch (Exception failure) {
            // start() may fail after the server was constructed. Closing it here releases anything
            // it opened, and resetting the field makes the next click try a fresh start instead of
            // a stop.
            if (mobileCompanion != null) {
                mobileCompanion.close();
            }
            mobileCompanion = null;
            mobile.setText("让手机临时查看学习计划");
            showError("手机暂时无法连接", friendlyFailure(failure,
                    "电脑上的资料不会受到影响。请确认电脑连接的是可信 Wi-Fi 后再试。"));
        }
    }

    private void copyMobileAddress(Button copyMobileAddress, ActionEvent ignored) {
        // Copying only happens while the server runs; otherwise the click does nothing.
        if (mobileCompanion != null && mobileCompanion.running()) {
            ClipboardContent copied = new ClipboardContent();
            copied.putString(mobileCompanion.accessInfo().url().toString());
            Clipboard.getSystemClipboard().setContent(copied);
            copyMobileAddress.setText("地址已复制");
        }
    }

    private void saveAcademicProfile(Label profileError, AcademicProfile currentProfile, TextField institutionName,
                                     TextField programName, TextField targetGpa, ComboBox<String> academicZone,
                                     ComboBox<String> livingZone, TextField awakeStart, TextField awakeEnd,
                                     ActionEvent ignored) {
        profileError.setText("");
        try {
            // Both objects are built and parsed before anything is saved. A bad GPA, zone or time
            // therefore stops the save before either the profile or the planning preferences
            // change.
            AcademicProfile updatedProfile = new AcademicProfile(currentProfile.institutionId(),
                    institutionName.getText(), programName.getText(), new BigDecimal(targetGpa.getText().strip()),
                    ZoneId.of(academicZone.getValue()), true);
            PlanningPreferences updatedPlanning = new PlanningPreferences(ZoneId.of(livingZone.getValue()),
                    LocalTime.parse(awakeStart.getText().strip()), LocalTime.parse(awakeEnd.getText().strip()));
            runtime.updateAcademicProfile(updatedProfile);
            runtime.updatePlanningPreferences(updatedPlanning);
            // The GPA page is marked changed before the settings page is redrawn, because the
            // target GPA may have changed.
            pagesChanged(PageChange.GPA);
            showSettings();
        } catch (Exception failure) {
            profileError.setText(friendlyFailure(failure,
                    "没有保存。请检查目标 GPA、时区和学习时间是否填写正确。"));
        }
    }

    private void toggleStartupRegistration(WindowsStartupRegistration registration, CheckBox startup,
                                           ActionEvent ignored) {
        try {
            registration.setRegistered(startup.isSelected(), true);
        } catch (Exception failure) {
            // Put the checkbox back so it matches the unchanged registration.
            startup.setSelected(!startup.isSelected());
            showError("开机启动设置失败", failure.getMessage());
        }
    }

    private void authorizeGraph(Label graphError, TextField graphClientId, TextField graphTenant, Button connectGraph, ActionEvent ignored) {
        graphError.setText("");
        String clientId = graphClientId.getText().strip();
        String tenant = graphTenant.getText().strip();
        // A blank client id is rejected before the button is disabled, so the user can correct it
        // and retry at once.
        if (clientId.isBlank()) {
            graphError.setText("请先填写 Microsoft 应用编号。");
            return;
        }
        connectGraph.setDisable(true);
        // Authorization runs off the FX thread and the button stays disabled until it finishes,
        // which prevents overlapping sign-in attempts. On success the settings page is rebuilt to
        // show the new connection.
        CompletableFuture.runAsync(() -> {
            try {
                runtime.authorizeGraph(clientId, tenant);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((ignored_, failure) -> Platform.runLater(() -> {
            connectGraph.setDisable(false);
            if (failure == null) {
                showSettings();
            } else {
                graphError.setText(friendlyFailure(failure,
                        "没有连上 Microsoft 邮箱。已经保存的资料不会受到影响，请检查应用编号后再试。"));
            }
        }));
    }

    private void authorizeGoogleCalendar(ActionEvent ignored) {
        authorizeGoogle(ConnectorPort.Kind.GOOGLE_CALENDAR);
    }

    private void authorizeGmail(ActionEvent ignored) {
        authorizeGoogle(ConnectorPort.Kind.GMAIL);
    }

    private void previewMigration(ActionEvent ignored) {
        previewLegacyMigration();
    }

    private void verifyBlackboardConnection(Button verifyBlackboard, Label blackboardReportResult, ActionEvent ignored) {
        // The button is disabled for the whole sync so that only one Blackboard read runs at a
        // time.
        verifyBlackboard.setDisable(true);
        blackboardReportResult.setText("正在检查课程、作业、成绩和通知。软件不会修改 Blackboard 中的内容……");
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncConnector(ConnectorPort.Kind.BLACKBOARD);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            verifyBlackboard.setDisable(false);
            if (failure == null) {
                // A zero count still counts as a completed sync, but it gets its own message
                // rather than being reported as a successful read.
                String message = count > 0
                        ? "检查完成，已读到 " + count + " 项课程、作业、成绩或公告内容。"
                        : "登录有效，但这次没有从课程页读到任何条目。请先确认 Blackboard 网页中的 Courses 能看到课程，再重试；软件不会把空结果冒充成功读取。";
                blackboardReportResult.setText(message);
                // Connector content is marked changed only on success.
                connectorContentChanged(ConnectorPort.Kind.BLACKBOARD);
            } else {
                blackboardReportResult.setText(blackboardSyncFailure(failure));
            }
        }));
    }

    private void openBlackboardLogin(TextField blackboardUrl, Label blackboardUrlError, Label blackboardReportResult, Button openBlackboardLogin, Button verifyBlackboard, ActionEvent ignored) {
        try {
            // Settings are persisted first. If validation fails, persistBlackboardSettings returns
            // false and no browser is launched.
            if (persistBlackboardSettings(blackboardUrl, blackboardUrlError, blackboardReportResult)) {
                openBlackboardLogin.setDisable(true);
                // Verification stays disabled while the login page opens. After a launch failure
                // it is not re-enabled, so a check cannot start without a login session.
                verifyBlackboard.setDisable(true);
                blackboardReportResult.setText("正在打开学校登录页面。第一次启动可能需要几秒，请稍等……");
                CompletableFuture.supplyAsync(() -> runtime.openBlackboardLogin())
                        .whenComplete((result, failure) -> Platform.runLater(() -> {
                            openBlackboardLogin.setDisable(false);
                            if (failure == null) {
                                verifyBlackboard.setDisable(false);
                                // navigationComplete decides whether the message reports a loaded
                                // page or asks the user to check the network.
                                blackboardReportResult.setText(result.browserName()
                                        + " 已启动，并显示 " + result.visibleHost()
                                        + (result.navigationComplete() ? "。" : "；页面仍在加载，请先检查网络。")
                                        + "请在学校页面中完成登录。如果出现 Duo，请你亲自确认。完成后回到这里点击“我已完成登录，开始检查课程”。");
                            } else {
                                blackboardReportResult.setText("专用登录网页没有启动成功；不会把普通 Chrome 的 Cookie 偷偷复制进来。");
                                blackboardReportResult.setText(blackboardLaunchFailure(failure)
                                        + " 已经保存的学业资料不会受到影响。");
                            }
                        }));
            }
        } catch (Exception failure) {
            blackboardReportResult.setText(friendlyFailure(failure, "没有打开学校登录页面。已经保存的资料不会受到影响，请检查填写内容后再试。"));
        }
    }

    private void saveBlackboardSettings(TextField blackboardUrl, Label blackboardUrlError, Label blackboardReportResult, ActionEvent ignored) {
        persistBlackboardSettings(blackboardUrl, blackboardUrlError, blackboardReportResult);
    }

    private void saveBlackboardCalendar(PasswordField blackboardCalendarUrl, Label blackboardCalendarReport,
                                        ActionEvent ignored) {
        // The address is handed over as a char array so that this copy can be overwritten once it
        // has been used.
        char[] address = blackboardCalendarUrl.getText().strip().toCharArray();
        try {
            runtime.configureBlackboardCalendarSubscription(address);
            // The field is cleared only after the runtime accepts the address. On failure the text
            // stays, so the user can correct it.
            blackboardCalendarUrl.clear();
            blackboardCalendarReport.setText("日历订阅已安全保存；以后会在后台核对，旧日程不会因失败被删除。");
        } catch (Exception failure) {
            blackboardCalendarReport.setText(friendlyFailure(failure,
                    "没有保存日历订阅；原有日程和原订阅不受影响。"));
        } finally {
            // Wipe the entered subscription address from memory.
            java.util.Arrays.fill(address, '\0');
        }
    }

    private void saveDashscopeKey(Label dashscopeError, PasswordField dashscopeKey, Button dashscopeSave,
            TextField dashscopeEndpoint, Label dashscopeStatus, ActionEvent e) {
        dashscopeError.setText("");
        // The key is copied out of the field on the FX thread so the worker never reads the
        // control, and so the copy can be zeroed once the worker is done.
        char[] entered = dashscopeKey.getText().toCharArray();
        // An empty field is accepted only when a key is already stored; the save then re-verifies
        // the stored key instead of replacing it.
        if (entered.length == 0 && !runtime.dashscopeSettings().keyStored()) {
            dashscopeError.setText("请先填写百炼 API Key。");
            return;
        }
        // The button stays disabled until the completion handler runs, so a second save cannot
        // start while one is in flight.
        dashscopeSave.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                if (entered.length > 0) {
                    runtime.configureDashscope(entered, dashscopeEndpoint.getText(), "北京");
                } else {
                    runtime.verifyDashscope();
                }
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                // The copy is zeroed whether configuration succeeded or threw.
                Arrays.fill(entered, '\0');
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            dashscopeSave.setDisable(false);
            // The key field is cleared on both success and failure, so a failed key must be typed
            // again.
            dashscopeKey.clear();
            if (failure == null) {
                dashscopeStatus.setText("连接成功。Key 只保存在 Windows 密码保险箱。");
            } else {
                dashscopeError.setText(friendlyFailure(failure,
                        "没有连上百炼。请检查 Key、网络和地址；本地资料不受影响。"));
            }
        }));
    }

    private void saveAiProvider(Label aiProviderError, ComboBox aiProvider, ComboBox aiModel,
            PasswordField aiProviderKey, Button aiProviderSave, Label aiProviderNote, ActionEvent e) {
        aiProviderError.setText("");
        StudentRuntime.AiProviderView selected = (StudentRuntime.AiProviderView) aiProvider.getValue();
        StudentRuntime.AiModelView model = (StudentRuntime.AiModelView) aiModel.getValue();
        // If either the provider or the model is unselected, the save does nothing and shows no
        // message.
        if (selected != null && model != null) {
            char[] entered = aiProviderKey.getText().toCharArray();
            aiProviderSave.setDisable(true);
            CompletableFuture.runAsync(() -> {
                try {
                    if (entered.length > 0) {
                        runtime.configureAiProvider(selected.id(), model.id(), entered);
                    } else {
                        runtime.selectAiProvider(selected.id(), model.id());
                    }
                } catch (Exception failure) {
                    // Checked failures are wrapped so they complete the future exceptionally and
                    // reach the failure branch of the callback.
                    throw new CompletionException(failure);
                } finally {
                    Arrays.fill(entered, '\0');
                }
            }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
                aiProviderSave.setDisable(false);
                aiProviderKey.clear();
                if (failure == null) {
                    aiProviderNote.setText(selected.label() + " · " + model.label()
                            + " 已成为 Agent、辅导和概括的主模型；其他厂商配置仍保留。");
                } else {
                    aiProviderError.setText(friendlyFailure(failure, "连接测试失败；原来的主模型没有改变。"));
                }
            }));
            return;
        }
    }

    private static void chooseGeminiPreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("gemini", "gemini-3.7-flash");
    }

    private static void chooseDashscopePreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("dashscope", "qwen3.6-flash-2026-04-16");
    }

    private static void chooseDeepSeekPreset(BiConsumer<String, String> choosePreset, ActionEvent e) {
        choosePreset.accept("deepseek", "deepseek-v4-flash");
    }

    private static void refreshProviderNote(ComboBox aiProvider, ComboBox aiModel, Label aiProviderNote,
            ActionEvent e) {
        StudentRuntime.AiProviderView selected = (StudentRuntime.AiProviderView) aiProvider.getValue();
        StudentRuntime.AiModelView model = (StudentRuntime.AiModelView) aiModel.getValue();
        if (selected != null && model != null) {
            aiProviderNote.setText(model.note()
                    + (selected.configured() ? " · Key 已保存" : " · 尚未配置"));
        }
    }

    private static void runProviderNoteRefresh(Runnable refreshProviderNote, ActionEvent e) {
        refreshProviderNote.run();
    }

    private void saveSlackToken(Label slackError, PasswordField slackToken, Button slack, ActionEvent e) {
        slackError.setText("");
        if (slackToken.getText().isBlank()) {
            slackError.setText("请先粘贴 Slack 访问密钥。");
            return;
        }
        // The token is copied and the field cleared before the worker starts, so the text leaves
        // the control even if the connection fails.
        char[] credential = slackToken.getText().toCharArray();
        slackToken.clear();
        slack.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                runtime.configureSlack(credential);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                Arrays.fill(credential, '\0');
            }
        }).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            slack.setDisable(false);
            if (failure == null) {
                // A successful connection rebuilds the settings page so it shows the new connector
                // state.
                showSettings();
            } else {
                slackError.setText(friendlyFailure(failure,
                        "没有连上 Slack。已经保存的资料不会受到影响，请检查访问密钥后再试。"));
            }
        }));
    }

    private void saveImapAccount(Label imapError, TextField imapHost, TextField imapUser,
            PasswordField imapCredential, CheckBox imapOauth, Button imap, ActionEvent e) {
        imapError.setText("");
        if (imapHost.getText().isBlank()) {
            imapError.setText("请先填写邮箱服务器地址。");
            return;
        }
        if (imapUser.getText().isBlank()) {
            imapError.setText("请先填写邮箱账号。");
            return;
        }
        if (imapCredential.getText().isBlank()) {
            imapError.setText("请填写邮箱应用密码。");
            return;
        }
        // Host and user are read and stripped on the FX thread because the worker must not read
        // the controls.
        String host = imapHost.getText().strip(), username = imapUser.getText().strip();
        boolean oauth = imapOauth.isSelected();
        char[] credential = imapCredential.getText().toCharArray();
        imapCredential.clear();
        imap.setDisable(true);
        imapError.setText("正在验证并扫描邮箱；不会标记已读或删除邮件……");
        CompletableFuture.supplyAsync(() -> {
            try {
                // The port is always 993. Verification runs before the sync, so a rejected login
                // never starts a scan. The returned count is what the completion callback
                // receives.
                runtime.verifyAndConfigureImap(host, 993, username, credential, oauth);
                return runtime.syncConnector(ConnectorPort.Kind.IMAP);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            } finally {
                // The credential copy is zeroed after both the verify and the sync have finished,
                // or after either one fails.
                Arrays.fill(credential, '\0');
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            imap.setDisable(false);
            if (failure == null) {
                imapError.setText(mailSyncResult(count));
                pagesChanged(PageChange.SETTINGS);
                connectorContentChanged(ConnectorPort.Kind.IMAP);
            } else {
                imapError.setText(friendlyFailure(failure,
                        "没有连上邮箱。原来的连接和资料不会受到影响，请检查应用密码或授权方式。"));
            }
        }));
    }

    private void chooseLocalMailFolder(Button localMail, Label localMailStatus, ActionEvent e) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("选择要查看的邮件文件夹");
        // If the chooser is cancelled it returns null, and nothing changes.
        File selected = chooser.showDialog(primaryStage);
        if (selected == null) {
            return;
        }
        localMail.setDisable(true);
        localMailStatus.setText("正在扫描邮件；不会修改或删除原文件……");
        CompletableFuture.supplyAsync(() -> {
            // This call sits outside the try, but an unchecked exception from it still completes
            // the future exceptionally and ends up in the failure branch.
            runtime.configureLocalMail(selected.toPath(), true);
            try {
                return runtime.syncConnector(ConnectorPort.Kind.LOCAL_MAIL);
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            localMail.setDisable(false);
            if (failure == null) {
                localMailStatus.setText(mailSyncResult(count));
                pagesChanged(PageChange.SETTINGS);
                connectorContentChanged(ConnectorPort.Kind.LOCAL_MAIL);
            } else {
                localMailStatus.setText("扫描失败：" + safeFailure(failure));
            }
        }));
    }

    private void openConnectorSetupAction(StudentWorkspaceRepository.ConnectorProfile profile, ActionEvent e) {
        openConnectorSetup(profile.kind());
    }

    private void confirmDisconnect(StudentWorkspaceRepository.ConnectorProfile profile, Button disconnect,
            ActionEvent e) {
        // The extra notice appears only for Google Calendar; every other kind gets an empty
        // suffix.
        String remoteCalendarNotice = profile.kind() == ConnectorPort.Kind.GOOGLE_CALENDAR
                ? "\nGoogle 中已创建的 NorlaTor 日历不会远程删除。" : "";
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "将立即停止此来源并清除本机保存的访问凭据或专用登录档案。已加密导入的资料不会删除。"
                        + remoteCalendarNotice,
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("确认" + disconnect.getText());
        styleDialog(confirm);
        // Any result other than OK cancels the disconnect, including closing the dialog.
        if (confirm.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        try {
            // Settings are refreshed before the page is rebuilt, so the rebuilt page reflects the
            // removed connector.
            runtime.disconnectConnector(profile.kind());
            pagesChanged(PageChange.SETTINGS);
            connectorContentChanged(profile.kind());
            showSettings();
        } catch (Exception failure) {
            showError("断开连接失败", safeFailure(failure));
        }
    }

    private void syncConnectorNow(Button sync, StudentWorkspaceRepository.ConnectorProfile profile,
            CheckBox enabled, ActionEvent e) {
        sync.setDisable(true);
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncConnector(profile.kind());
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            // After a sync the button is re-enabled only if the connector is still enabled,
            // because the checkbox may have been cleared while the sync ran.
            sync.setDisable(!enabled.isSelected());
            if (failure == null) {
                sync.setText("发现 " + count + " 项新内容");
                connectorContentChanged(profile.kind());
            } else {
                showError("没有检查到新内容", friendlyFailure(failure,
                        "已经保存的资料不会受到影响。请检查网络或重新登录后再试。"));
            }
        }));
    }

    private void toggleConnectorEnabled(StudentWorkspaceRepository.ConnectorProfile profile, CheckBox enabled,
            Button sync, boolean canOperate, ActionEvent e) {
        try {
            runtime.setConnectorEnabled(profile.kind(), enabled.isSelected());
        } catch (Exception failure) {
            // On failure the checkbox is flipped back so it matches the state that was kept.
            enabled.setSelected(!enabled.isSelected());
            showError("没有更改连接状态", friendlyFailure(failure, "原来的连接状态没有改变，请稍后再试。"));
        }
        // This runs on both success and failure, so the sync button always follows the checkbox as
        // it ends up and the canOperate flag.
        sync.setDisable(!enabled.isSelected() || !canOperate);
    }

    private void saveSettingsAction(CheckBox translation, CheckBox mail, CheckBox strictLocal,
            ComboBox themeChoice, Label settingsSaveStatus, Button saveSettings, ActionEvent e) {
        // Feature preferences and strict-local mode are persisted before the appearance is rebuilt
        // and applied.
        runtime.updateSettings(new StudentFeaturePreferences(translation.isSelected(), mail.isSelected()));
        runtime.setStrictLocalMode(strictLocal.isSelected());
        // Density is always reset to STANDARD here, whatever it was before; only the theme comes
        // from the form.
        appearance = new AppearancePreferences(themeValue((String) themeChoice.getValue()), DensityMode.STANDARD, true);
        runtime.updateAppearance(appearance);
        theme.apply(appearance);
        refreshFeatureStatus();
        settingsSaveStatus.setText("已保存。关闭软件后仍会保留。");
        // The temporary check-mark label appears only in the commercial edition; the status text
        // is set in every edition.
        if (runtime.commercialEdition()) {
            saveSettings.setText("已保存 ✓");
            // After 2 seconds the button text goes back to the default label.
            PauseTransition reset = new PauseTransition(Duration.seconds(2));
            reset.setOnFinished(done -> resetSaveSettingsLabel(saveSettings, done));
            reset.play();
        }
    }

    private static void resetSaveSettingsLabel(Button saveSettings, ActionEvent done) {
        saveSettings.setText("保存设置");
    }

    private void applyStrictLocalMode(CheckBox strictLocal, CheckBox mailSemantic, Label settingsSaveStatus,
            ActionEvent e) {
        // Strict-local mode and mail analysis take effect as soon as they are toggled, without the
        // save button. The status text tells the user that the other changes are still unsaved.
        runtime.setStrictLocalMode(strictLocal.isSelected());
        runtime.setAutomaticMailSemanticAnalysisAllowed(mailSemantic.isSelected());
        settingsSaveStatus.setText(strictLocal.isSelected()
                ? "严格本地模式已立即生效；仍可点击保存以记录其他设置。"
                : "严格本地模式已关闭；云端操作仍会按场景确认。其他更改尚未保存。");
    }

    private static void markMailSemanticChanged(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markMailChanged(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markTranslationChanged(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private static void markThemeChanged(Runnable markSettingsChanged, ActionEvent e) {
        markSettingsChanged.run();
    }

    private void openTerminologyLibrary(ActionEvent e) {
        showTerminologyLibrary();
    }

    /**
     * The exported array is a one-slot holder shared with the export handler; it stays null until
     * an export succeeds, so opening does nothing before then.
     */
    private static void openExportedArtifact(Path[] exported, Label exportStatus, ActionEvent event) {
        if (exported[0] == null) {
            return;
        }
        try {
            // Platforms without desktop support raise an error, and that error is shown in the
            // status line like any other open failure.
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("当前系统不支持从应用中打开文件");
            }
            Desktop.getDesktop().open(exported[0].toFile());
        } catch (Exception failure) {
            exportStatus.setText("文件已保存，但无法自动打开：" + safeFailure(failure));
        }
    }

    private static void exportLearningArtifact(LearningArtifactView artifact, Dialog dialog, Path[] exported,
            List sources, Label exportStatus, Button open, ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("导出学习产物");
        // The suggested name comes from the artifact title with the extension added.
        chooser.setInitialFileName(safeExportFileName(artifact.title()) + ".docx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Word 文档", "*.docx"));
        File chosen = chooser.showSaveDialog(dialog.getDialogPane().getScene().getWindow());
        if (chosen == null) {
            return;
        }
        Path target = chosen.toPath();
        // The extension check ignores case. For example, "notes" becomes "notes.docx", while
        // "Notes.DOCX" is kept as it is.
        if (!target.getFileName().toString().toLowerCase().endsWith(".docx")) {
            target = Path.of(chosen.getAbsolutePath() + ".docx");
        }
        try {
            // The holder stores the path the exporter returns, which is not necessarily the target
            // it was given.
            exported[0] = new LearningArtifactDocxExporter().export(artifact, sources, target);
            exportStatus.setText("已导出：" + exported[0]);
            // The open button is enabled only after a successful export; on failure it keeps its
            // earlier state.
            open.setDisable(false);
        } catch (Exception failure) {
            exportStatus.setText("导出失败：" + safeFailure(failure));
        }
    }

    private static void adjustTextAreaRows(TextArea area, int minimum, int maximum,
            int charactersPerRow, ObservableValue ignored, String before, String value) {
        // The row count is recomputed from the new text on every change and kept between minimum
        // and maximum.
        area.setPrefRowCount(adaptiveTextRows(value, minimum, maximum, charactersPerRow));
    }

    private void selectMaterialsCourse(ComboBox course, Runnable refresh, Runnable refreshHistory,
            CourseLearningPane learning, ActionEvent e) {
        learningCourseId = selectedCourseId(course);
        // Changing the course clears the selected asset, because the old asset id belongs to the
        // previous course.
        learningAssetId = "";
        // The material list is refreshed before the history and the learning pane, so those see
        // the new course id.
        refresh.run();
        refreshHistory.run();
        learning.courseChanged();
    }

    private static void refreshLearningSelection(CourseLearningPane learning, Runnable refreshHistory,
            ObservableValue ignored, Tab before, Tab after) {
        learning.refreshSelection();
        refreshHistory.run();
    }

    private void startPracticeFromSources(
            final Map<String, CheckBox> selectedSources,
            final Label studyRequestResult,
            final Runnable showSourceManager,
            final ComboBox<Course> studyCourse,
            final ActionEvent ignored) {
        // Keeps the iteration order of selectedSources, so the ids passed on follow that map's
        // order.
        final List<String> selectedIds = selectedSources.entrySet().stream()
                .filter(entry -> entry.getValue().isSelected())
                .map(Map.Entry::getKey)
                .toList();
        // With nothing ticked, the source manager opens instead of starting practice with no
        // material.
        if (selectedIds.isEmpty()) {
            studyRequestResult.setText("请先选择至少一份可用的本课程资料。");
            showSourceManager.run();
            return;
        }
        // updateStudySelection may reject the selection with IllegalArgumentException. Its message
        // is shown as is, and the page does not change.
        try {
            updateStudySelection(selectedCourseId(studyCourse), selectedIds);
            // The intent is set before navigating, so the homework page opens already in practice
            // mode.
            selectHomeworkIntent("practice");
            navigateToPage("homework");
            setHomeworkNavigationExpanded(true);
        } catch (IllegalArgumentException invalid) {
            studyRequestResult.setText(invalid.getMessage());
        }
    }

    private static void openSourceManagerAction(
            final Runnable showSourceManager, final ActionEvent event) {
        showSourceManager.run();
    }

    private static void refreshHistoryAction(
            final Runnable refreshArtifactHistory, final ActionEvent e) {
        refreshArtifactHistory.run();
    }

    private void generateArtifactAction(
            final ComboBox<Course> studyCourse,
            final Map<String, CheckBox> selectedSources,
            final TextField customArtifactTitle,
            final ComboBox<LearningArtifactType> artifactType,
            final TextArea studyRequestResult,
            final Button generateArtifact,
            final Runnable refreshArtifactHistory,
            final ActionEvent e) {
        runCourseStudyRequest(
                studyCourse,
                selectedSources,
                customArtifactTitle.getText(),
                artifactType.getValue(),
                studyRequestResult,
                generateArtifact,
                refreshArtifactHistory);
    }

    private void openArtifactAction(
            final LearningArtifactView saved, final ActionEvent e) {
        showLearningArtifact(saved);
    }

    private void askSourcesAction(
            final ComboBox<Course> studyCourse,
            final Map<String, CheckBox> selectedSources,
            final TextArea studyQuestion,
            final TextArea studyRequestResult,
            final Button askSources,
            final ActionEvent e) {
        runCourseStudyRequest(
                studyCourse,
                selectedSources,
                studyQuestion.getText(),
                null,
                studyRequestResult,
                askSources);
    }

    private static void runSearchFromField(
            final Runnable runSearch, final ActionEvent e) {
        runSearch.run();
    }

    private static void runSearchFromButton(
            final Runnable runSearch, final ActionEvent e) {
        runSearch.run();
    }

    private void importMaterialAction(
            final ComboBox<Course> studyCourse,
            final Label importResult,
            final Button importButton,
            final Runnable refreshPane,
            final ActionEvent ignored) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("选择资料：原件保真加密保存");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "常见学业资料（邮件请从设置连接邮箱）",
                "*.pdf", "*.doc", "*.docx", "*.ppt", "*.pptx", "*.xls", "*.xlsx", "*.png", "*.jpg",
                "*.html", "*.ics", "*.zip", "*.wav", "*.m4a", "*.mp4", "*.txt", "*.md"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "所有文件（未知格式将隔离）", "*.*"));
        // Returns null when the dialog is cancelled, and nothing is imported in that case.
        final File chosen = chooser.showOpenDialog(primaryStage);
        if (chosen == null) {
            return;
        }
        // Mail files are routed to the mail connector setup instead of being imported directly.
        if (isMailFile(chosen.toPath())) {
            openConnectorSetup(ConnectorPort.Kind.LOCAL_MAIL);
            return;
        }
        // The course id is read here, on the FX thread, before the async task starts. Changing the
        // course while the import runs does not move the file to a different course.
        final String importCourseId = selectedCourseId(studyCourse);
        importResult.setText("正在保存并整理资料…");
        importButton.setDisable(true);
        // importManualLearningAsset throws checked exceptions, which a Supplier cannot throw. They
        // are wrapped so they reach whenComplete as a failure.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.importManualLearningAsset(chosen.toPath(), importCourseId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).whenComplete((imported, failure) -> Platform.runLater(() -> {
            importButton.setDisable(false);
            if (failure != null) {
                importResult.setText(safeFailure(failure));
            } else if (imported.scheduledEvents() > 0) {
                importResult.setText("已导入：" + imported.asset().title() + "；已同步 "
                        + imported.scheduledEvents()
                        + " 个固定日程，自动学习会避开这些时间");
            } else if (imported.scheduleReconciled()) {
                importResult.setText("已导入并同步课程表；当前没有需要占用的未来日程");
            } else if (imported.warningCount() > 0) {
                importResult.setText("原件已安全导入；课程表存在无法确认的内容，未覆盖已有日程");
            } else {
                importResult.setText("已导入：" + imported.asset().title());
            }
            // Only a successful import changes the current asset and marks the materials page as
            // changed. refreshPane runs in every case.
            if (failure == null) {
                learningAssetId = imported.asset().id();
                pagesChanged(PageChange.MATERIALS);
            }
            refreshPane.run();
        }));
    }

    private static void refreshOnAction(
            final Runnable refreshPane, final ActionEvent e) {
        refreshPane.run();
    }

    private static void refreshSummaryOnChange(
            final Runnable refreshSelectedSummary,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o,
            final Boolean n) {
        refreshSelectedSummary.run();
    }

    private void openOriginalAction(
            final Label result, final LearningAsset asset, final ActionEvent e) {
        final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "将创建最长保留一小时的受控临时解密副本并交给系统应用。\nSSD 无法保证物理擦除。是否继续？",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("确认打开原件");
        styleDialog(confirm);
        // Closing the dialog without a button counts as cancel, so a decrypted copy is only made
        // after an explicit OK.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        try {
            result.setText(runtime.openAssetInSystem(asset.id(), true));
        } catch (final Exception failure) {
            showError("无法打开原件", safeFailure(failure));
        }
    }

    private void addCourseAction(
            final ComboBox<Course> studyCourse, final ActionEvent event) {
        final TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("添加课程");
        dialog.setHeaderText("输入课程名称，例如：公司金融");
        styleDialog(dialog);
        // Blank input is ignored. The stripped name is used for both createCourse arguments.
        dialog.showAndWait().filter(value -> !value.isBlank()).ifPresent(value -> {
            try {
                final Course created = runtime.createCourse(value.strip(), value.strip());
                // The list is reloaded from the runtime before selecting, so the new course is one
                // of the items in the combo box.
                studyCourse.getItems().setAll(runtime.courses());
                studyCourse.getSelectionModel().select(created);
                pagesChanged(PageChange.MATERIALS);
            } catch (final Exception failure) {
                showError("课程未建立", safeFailure(failure));
            }
        });
    }

    private static void applyCandidateAction(
            final Runnable apply, final ActionEvent e) {
        apply.run();
    }

    private void showCreateGradingRuleAction(
            final ActionEvent e) {
        showCreateGradingRule();
    }

    private void showCreateCourseAction(
            final ActionEvent e) {
        showCreateCourse();
    }

    private void recordGradeAction(
            final StudentRuntime.GradingSnapshot grading,
            final Assessment selected,
            final ActionEvent e) {
        showRecordGrade(grading, selected);
    }

    private void customSnoozeAction(
            final ZonedDateTime now,
            final StudentWorkspaceRepository.ReviewItem item,
            final ZoneId zone,
            final ActionEvent e) {
        final Dialog<ButtonType> picker = new Dialog<>();
        picker.setTitle("自定义提醒时间");
        styleDialog(picker);
        picker.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The dialog opens set to 09:00 the next day in the caller's zone.
        final DatePicker day = new DatePicker(now.toLocalDate().plusDays(1));
        final TextField time = new TextField("09:00");
        picker.getDialogPane().setContent(new VBox(8, new Label("日期"), day,
                new Label("时间（24 小时）"), time));
        // A time that is not HH:mm makes LocalTime.parse throw, and a cleared date gives a null
        // day. Both are caught below and shown as an invalid reminder time.
        if (picker.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            try {
                snoozeReview(item, day.getValue()
                        .atTime(LocalTime.parse(time.getText().strip()))
                        .atZone(zone).toInstant());
            } catch (final Exception failure) {
                showError("提醒时间无效", safeFailure(failure));
            }
        }
    }

    private void snoozeNextWeekAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime nextWeek,
            final ActionEvent e) {
        snoozeReview(item, nextWeek.toInstant());
    }

    private void snoozeTomorrowAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime tomorrow,
            final ActionEvent e) {
        snoozeReview(item, tomorrow.toInstant());
    }

    private void snoozeTonightAction(
            final StudentWorkspaceRepository.ReviewItem item,
            final ZonedDateTime tonight,
            final ActionEvent e) {
        snoozeReview(item, tonight.toInstant());
    }

    private void openTutorSessionAction(
            final TutorSessionView selected,
            final ComboBox<Course> tutorCourse,
            final Label tutorState,
            final TextArea tutorAnswer,
            final ActionEvent e) {
        // A history entry from another course is not opened. This keeps the session id and the
        // selected course consistent.
        if (!selected.courseId().equals(selectedCourseId(tutorCourse))) {
            tutorState.setText("这条辅导属于另一门课程，未切换当前会话。"); return;
        }
        final List<StudentDataRepository.TutorTurnView> turns = runtime.tutorTurns(selected.id());
        tutorAnswer.setText(turns.stream().map(turn -> ("USER".equals(turn.role())
                ? "你：" : "Tutor：") + turn.content())
                .collect(Collectors.joining("\n\n")));
        activeTutorSession = selected.id();
        // A reopened session is always treated as graded, whatever mode it was created in.
        activeTutorGraded = true;
        tutorState.setText("已打开历史辅导；按计分作业安全规则继续。");
    }

    private static void refreshMistakeAction(
            final Runnable showMistakeReview, final ActionEvent e) {
        showMistakeReview.run();
    }

    private void rateReviewCardAction(
            final ReviewCardView card,
            final ReviewRating rating,
            final AtomicReference<Runnable> showMistakeReview,
            final ActionEvent e) {
        runtime.mistakeReview().rate(card.id(), rating);
        showMistakeReview.get().run();
    }

    private static void updateFollowUpEnabled(
            final TextArea tutorStage2, final TextArea tutorAnswer,
            final TextField tutorFollowUp, final Button continueTutor,
            final javafx.beans.value.ObservableValue<? extends String> c,
            final String o, final String n) {
        // Follow-up stays enabled while either stage 2 or the answer has text. It is disabled only
        // when both are blank.
        final boolean noResult = tutorStage2.getText().isBlank()
                && tutorAnswer.getText().isBlank();
        tutorFollowUp.setDisable(noResult);
        continueTutor.setDisable(noResult);
    }

    private void onCourseChanged(
            final HomeworkAttachmentPane attachmentPane,
            final HomeworkAttachmentPane attemptAttachmentPane,
            final boolean[] syncingCourseSelection,
            final ComboBox<Course> tutorCourse,
            final TextArea tutorStage2, final TextArea tutorAnswer,
            final TextField tutorFollowUp, final Button continueTutor,
            final VBox tutorHistoryRows, final Label tutorState,
            final javafx.beans.value.ObservableValue<? extends Course> c,
            final Course old, final Course selected) {
        // Runs nothing on the first selection (old is null) or when the same course is chosen
        // again. Only a real switch clears the session, the attachments and the tutor output.
        if (old != null && !old.equals(selected)) {
            activeTutorSession = "";
            activeTutorGraded = true;
            attachmentPane.clearSelection();
            attemptAttachmentPane.clearSelection();
            // While the selection is being synced from elsewhere, the study selection is not
            // written back. This avoids a feedback loop between the two course pickers.
            if (!syncingCourseSelection[0]) {
                updateStudySelection(selectedCourseId(tutorCourse), List.of());
            }
            tutorStage2.clear();
            tutorAnswer.clear();
            tutorFollowUp.clear();
            tutorFollowUp.setDisable(true);
            continueTutor.setDisable(true);
            refreshTutorHistory(
                    tutorHistoryRows, tutorCourse, tutorAnswer, tutorState);
            tutorState.setText("已切换课程，请添加对应资料；先前导入的原件仍然保留。");
        }
    }

    private void syncAttemptImportBusy(
            final Button startTutor, final Button check,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o, final Boolean busy) {
        tutorAttemptImportBusy = busy;
        // The start button is disabled while either import is busy or a request is still running.
        // The field is updated first so that syncImportBusy sees the new value.
        startTutor.setDisable(busy || tutorImportBusy
                || activeTutorRequest != null && !activeTutorRequest.isDone());
        // Checking an attempt is allowed exactly when starting a tutor request is allowed.
        check.setDisable(startTutor.isDisabled());
    }

    private void syncImportBusy(
            final Button startTutor, final Button check,
            final javafx.beans.value.ObservableValue<? extends Boolean> c,
            final Boolean o, final Boolean busy) {
        tutorImportBusy = busy;
        // Mirrors syncAttemptImportBusy with the two busy flags reversed. Both must keep the same
        // condition.
        startTutor.setDisable(busy || tutorAttemptImportBusy
                || activeTutorRequest != null && !activeTutorRequest.isDone());
        check.setDisable(startTutor.isDisabled());
    }

    private void followUpAction(
            final ComboBox<Course> tutorCourse,
            final TextField tutorFollowUp, final TextArea tutorAnswer,
            final Label tutorState, final Button startTutor,
            final Button check, final Button cancelRequest,
            final Button continueTutor, final ActionEvent e) {
        runHomeworkFollowUp(tutorCourse, tutorFollowUp, tutorAnswer,
                tutorState, startTutor, check, cancelRequest, continueTutor);
    }

    private void saveMistakeAction(
            final TextArea tutorAnswer, final Label tutorState,
            final TextArea tutorQuestion,
            final ComboBox<Course> tutorCourse,
            final TextArea stage2Output, final ActionEvent e) {
        if (tutorAnswer.getText().isBlank()) {
            tutorState.setText("完成一次辅导后才能保存错题。"); return;
        }
        // With an empty question box, the attachment text is used as the question instead.
        String questionText = tutorQuestion.getText().isBlank()
                ? tutorAttachmentText : tutorQuestion.getText().strip();
        // The question is capped at 10,000 UTF-16 chars. For example, a 12,000-char attachment is
        // saved as its first 10,000.
        questionText = questionText.substring(0, Math.min(10_000, questionText.length()));
        runtime.saveTutorMisconception(
                selectedCourseId(tutorCourse),
                questionText + "\n" + stage2Output.getText().strip());
        // The last argument is true only when the stage-two output has text.
        runtime.mistakeReview().create(selectedCourseId(tutorCourse),
                questionText, stage2Output.getText().strip(),
                "根据本次辅导待复习", tutorAnswer.getText().strip(),
                !stage2Output.getText().isBlank());
        tutorState.setText("已保存为错题，今天进入复习。");
    }

    private static void copyAnswerAction(
            final TextArea tutorAnswer, final TextArea tutorStage2,
            final Label tutorState, final ActionEvent e) {
        // Copies the final answer when there is one, and otherwise the stage 2 text. Nothing is
        // copied if both are blank.
        final String selected = tutorAnswer.getText().isBlank()
                ? tutorStage2.getText() : tutorAnswer.getText();
        if (!selected.isBlank()) {
            Clipboard.getSystemClipboard().setContent(
                    java.util.Map.of(DataFormat.PLAIN_TEXT, selected));
            tutorState.setText("辅导内容已复制。");
        }
    }

    private void cancelGenerationAction(
            final Label tutorState, final ActionEvent e) {
        if (activeTutorRequest != null) {
            // On a CompletableFuture, cancel completes it exceptionally and does not interrupt
            // work that is already running. The message is shown even when no request exists.
            activeTutorRequest.cancel(true);
        }
        tutorState.setText("已取消本次生成；题目和附件仍保存在本机。");
    }

    private void startUnderstandingTutor(
            final ComboBox<Course> tutorCourse,
            final ToggleGroup answerMode,
            final Map modeValues,
            final TextArea tutorQuestion,
            final TextArea tutorAttempt,
            final CheckBox tutorScored,
            final TextArea stage2Output,
            final TextArea tutorAnswer,
            final Label tutorState,
            final Button startTutor,
            final Button check,
            final Button cancelRequest,
            final ActionEvent e) {
        // Understanding mode always uses UNDERSTAND_QUESTION, with the two flags set opposite to
        // startTutorWithHomeworkIntent.
        runHomeworkTutor(
                tutorCourse, answerMode, modeValues, tutorQuestion, tutorAttempt,
                tutorScored, stage2Output, tutorAnswer, tutorState, startTutor,
                check, cancelRequest, false, true,
                HomeworkTaskIntent.UNDERSTAND_QUESTION);
    }

    private void startTutorWithHomeworkIntent(
            final ComboBox<Course> tutorCourse,
            final ToggleGroup answerMode,
            final Map modeValues,
            final TextArea tutorQuestion,
            final TextArea tutorAttempt,
            final CheckBox tutorScored,
            final TextArea stage2Output,
            final TextArea tutorAnswer,
            final Label tutorState,
            final Button startTutor,
            final Button check,
            final Button cancelRequest,
            final ActionEvent e) {
        // Uses whatever intent is currently selected in homeworkIntent.
        runHomeworkTutor(
                tutorCourse, answerMode, modeValues, tutorQuestion, tutorAttempt,
                tutorScored, stage2Output, tutorAnswer, tutorState, startTutor,
                check, cancelRequest, true, false, homeworkIntent);
    }

    private static void beginAction(
            final Runnable begin, final ActionEvent e) {
        begin.run();
    }

    private void explainFirstAction(
            final Button beginTutor, final ActionEvent e) {
        // The intent must be set before fire(), because the begin handler reads homeworkIntent.
        selectHomeworkIntent("explain");
        beginTutor.fire();
    }

    private void nextSourceSectionAction(
            final Runnable onSourceSectionChange,
            final Label sourceSectionState,
            final Button previousSourceSection,
            final Button nextSourceSection,
            final Button askCurrentSection,
            final ActionEvent e) {
        // Runs before the index moves, so the callback still sees the section being left.
        onSourceSectionChange.run();
        // Clamps at the last section, so pressing next on the final section keeps it selected.
        tutorSourceSectionIndex = Math.min(
                tutorSourceSections.size() - 1, tutorSourceSectionIndex + 1);
        showTutorSourceSection(sourceSectionState,
                previousSourceSection, nextSourceSection, askCurrentSection);
    }

    private void previousSourceSectionAction(
            final Runnable onSourceSectionChange,
            final Label sourceSectionState,
            final Button previousSourceSection,
            final Button nextSourceSection,
            final Button askCurrentSection,
            final ActionEvent e) {
        onSourceSectionChange.run();
        // Clamps at zero, so pressing previous on the first section keeps it selected.
        tutorSourceSectionIndex = Math.max(0, tutorSourceSectionIndex - 1);
        showTutorSourceSection(sourceSectionState,
                previousSourceSection, nextSourceSection, askCurrentSection);
    }

    /**
     * The boolean array is a mutable holder shared with lambdas that need to read the flag.
     */
    private void clearSharedSourceSelection(boolean[] applyingSharedSelection, HomeworkAttachmentPane attachments,
                                            ComboBox<Course> course, Label sharedSourceSummary, ActionEvent event) {
        // The flag is raised while the selection is cleared so listeners that watch the shared
        // selection can ignore these programmatic changes; finally always lowers it, even if a
        // step throws.
        applyingSharedSelection[0] = true;
        try {
            attachments.bindExistingAssets(List.of());
            updateStudySelection(selectedCourseId(course), List.of());
            sharedSourceSummary.setText("已清空沿用资料；本机原件仍保留。");
        } finally {
            applyingSharedSelection[0] = false;
        }
    }

    private void renderCommercialAnswerOnChange(VBox commercialAnswer, ObservableValue<? extends String> ignored,
                                                String before, String value) {
        renderCommercialHomeworkAnswer(commercialAnswer, value);
    }

    private static void adjustStage2OutputRows(TextArea stage2Output, ObservableValue<? extends String> ignored,
                                               String before, String value) {
        stage2Output.setPrefRowCount(adaptiveTextRows(value, 4, 9, 48));
    }

    private void onAgentDrawerToggle(ActionEvent e) { toggleAgentDrawer(); }

    private void askProposalFromQuestion(TextArea question, Label state, ActionEvent e) {
        try {
            // A blank question falls back to a default request rather than being rejected, unlike
            // askAgentQuestion.
            String request = question.getText().isBlank()
                    ? "安排下一项事务" : question.getText().strip();
            AgentProposalAction action =
                    runtime.academicAgent().inferProposalAction(request);
            AgentProposal proposal =
                    runtime.academicAgent().propose(action, request, "{}");
            state.setText(reviewAgentProposal(proposal));
        } catch (Exception failure) {
            state.setText(safeFailure(failure));
        }
    }

    private void askAgentQuestion(TextArea question, Label state, Button ask, Button propose, TextArea answer,
                                  ActionEvent e) {
        String prompt = question.getText().strip();
        if (prompt.isBlank()) {
            state.setText("请先输入问题。");
            return;
        }
        // Both buttons stay disabled until the reply arrives, so a second ask or propose cannot
        // overlap one in flight.
        ask.setDisable(true);
        propose.setDisable(true);
        state.setText("Agent 正在思考……");
        String existing = answer.getText();
        // A placeholder reply is shown at once; existing is kept so the final text can be rebuilt
        // from it rather than appended to whatever the area holds by then.
        answer.setText(existing + (existing.isBlank() ? "" : "\n\n")
                + "你：" + prompt + "\n\nAgent：正在回复……");
        question.clear();
        // Runs off the JavaFX thread; checked failures are wrapped in CompletionException so
        // whenComplete receives them as the failure argument instead of the prompt being lost.
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.askPersonalAgent(prompt);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((result, failure) -> Platform.runLater(() -> {
            ask.setDisable(false);
            propose.setDisable(false);
            if (failure == null) {
                answer.setText(existing + (existing.isBlank() ? "" : "\n\n")
                        + "你：" + prompt + "\n\nAgent：" + result);
                state.setText("回答已保存 · 长期记忆 "
                        + runtime.academicAgent().memories().size() + " 条");
            } else {
                // On failure the transcript goes back to the text captured before the request and
                // the prompt is put back in the input box, so the question is not lost.
                answer.setText(existing);
                question.setText(prompt);
                state.setText(friendlyFailure(failure, "Agent 暂时无法回答，问题没有丢失。"));
            }
        }));
    }

    private void showPermissionSummary(ActionEvent e) {
        Alert dialog = new Alert(Alert.AlertType.INFORMATION,
                runtime.academicAgent().permissionSummary(),
                ButtonType.OK);
        dialog.setTitle("个人助理权限");
        dialog.setHeaderText("日常事务够用，敏感操作有边界");
        styleDialog(dialog);
        dialog.showAndWait();
    }

    private void showLongTermMemories(Label state, ActionEvent e) {
        List<LearningLoopRepository.AgentMemory> saved =
                runtime.academicAgent().memories();
        String details = saved.isEmpty()
                ? "还没有长期记忆。\n\n你可以对 Agent 说：记住：我更喜欢……"
                : saved.stream().map(item -> "• " + item.content())
                .collect(Collectors.joining("\n"));
        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION,
                details + "\n\n选择“清除全部”会停止以后使用这些记忆，"
                        + "但不会删除普通对话。",
                new ButtonType("清除全部"), ButtonType.CLOSE);
        dialog.setTitle("Agent 长期记忆");
        dialog.setHeaderText("已保存 " + saved.size() + " 条");
        styleDialog(dialog);
        // The dialog is shown only when there are memories; with none the message is never
        // displayed and nothing is cleared.
        if (!saved.isEmpty()
                && "清除全部".equals(dialog.showAndWait()
                .orElse(ButtonType.CLOSE).getText())) {
            runtime.academicAgent().forgetAll();
            state.setText("长期记忆已清除；普通对话记录仍保留。");
        }
    }

    private static void generateWeeklyReport(Consumer<String> generate, ActionEvent e) {
        generate.accept("WEEKLY");
    }

    private static void generateDailyReport(Consumer<String> generate, ActionEvent e) {
        generate.accept("DAILY");
    }

    private void createExamSprint(ComboBox<Course> course, TextField title, DatePicker exam, Label output,
                                  ActionEvent e) {
        // A cleared date picker gives null, which the sprint service cannot place before or after today.
        if (exam.getValue() == null) { output.setText("请先选择考试日期。"); return; }
        SprintPlanView plan = runtime.examSprint()
                .create(selectedCourseId(course), title.getText().isBlank()
                                ? "考试冲刺" : title.getText(), exam.getValue(),
                        runtime.mistakeReview().due(selectedCourseId(course)));
        output.setText("今日核心：" + plan.focusSummary()
                + ("ARCHIVED".equals(plan.status())
                ? "\n考试已结束，已转为只读总结。"
                : "\n其余内容会放入“接下来”。"));
    }

    private static void toggleDetailsPane(TitledPane detailsPane, ActionEvent event) {
        detailsPane.setExpanded(!detailsPane.isExpanded());
    }

    private void openClassroomPage(ActionEvent event) { renderPage("classroom"); }

    private void openMaterialsFromGateway(ActionEvent event) { openMaterialsManager(); }

    private void startFocusOrMaterials(StudentTask focus, boolean hasLearningAssets,
                                       Runnable openMaterials, ActionEvent event) {
        if (focus != null) {
            openTaskFlow(focus);
        } else if (hasLearningAssets) {
            openMaterials.run();
        } else {
            openMaterialsManager();
        }
    }

    private void setRetentionPinned(RetentionRepository.Review retentionReview, CheckBox pin,
                                    ActionEvent e) {
        runtime.pinRetention(retentionReview.assetId(), pin.isSelected());
    }

    private void createAssignmentFromToday(ActionEvent e) { createAssignment(); }

    private void undoCompletionAction(StudentDataRepository.RecentCompletion completion, ActionEvent e) {
        if (runtime.undoCompletion(completion.eventId())) renderPage("today");
    }

    private void openReviewSourceOnClick(StudentWorkspaceRepository.ReviewItem item, MouseEvent event) {
        // Clicks on buttons inside the row are skipped so the row handler does not also open the
        // detail when a button's own action runs.
        if (!insideButton(event.getTarget())) showReviewSourceDetail(item);
    }

    private void dismissTodayReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.dismissReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void archiveTodayReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.archiveReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void importReviewSourceAction(Button save, StudentWorkspaceRepository.ReviewItem item,
                                          ActionEvent e) {
        // The button stays disabled during the background import and is enabled again on either
        // outcome.
        save.setDisable(true);
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.importReviewSource(item);
            } catch (Exception failure) {
                // Checked failures are wrapped so they reach whenComplete as its failure argument.
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            save.setDisable(false);
            if (failure == null) {
                pagesChanged(PageChange.MATERIALS);
                renderPage("today");
            } else {
                showError("来源保存失败", safeFailure(failure));
            }
        }));
    }

    private void processTodayReview(StudentWorkspaceRepository.ReviewItem item,
                                    ReviewCandidateChineseSummary.Presentation copy, ActionEvent e) {
        runtime.processReview(item.id());
        // The id and headline are kept so undoReviewAction can reverse this one action later.
        lastProcessedReviewId = item.id();
        lastProcessedReviewTitle = copy.headline();
        pagesChanged(PageChange.MAIL);
        renderPage("today");
    }

    private void showTodayReviewSource(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        showReviewSourceDetail(item);
    }

    private void openGradeOrAssignment(boolean gradePage, StudentWorkspaceRepository.ReviewItem item,
                                       ActionEvent e) {
        if (gradePage) navigateToPage("gpa-risk");
        else createAssignmentFromReview(item);
    }

    private void openMailPage(ActionEvent e) { navigateToPage("mail"); }

    private void undoReviewAction(ActionEvent e) {
        // The state is cleared only when the undo succeeds; a failed undo leaves the last action
        // undoable.
        if (runtime.undoReviewAction(lastProcessedReviewId)) {
            lastProcessedReviewId = null;
            lastProcessedReviewTitle = null;
            pagesChanged(PageChange.MAIL);
            renderPage("today");
        }
    }

    private void openHomeworkPage(ActionEvent event) { navigateToPage("homework"); }

    private void openMaterialsImport(ActionEvent event) {
        navigateToPage("course-materials");
        // The button is looked up on a later pulse so the page just rendered is in the scene
        // before the lookup; if it is absent nothing happens.
        Platform.runLater(() -> {
            Node action = content.lookup("#learning-material-import");
            if (action instanceof Button button) button.fire();
        });
    }

    private void openClassroomPageFromToday(ActionEvent event) { navigateToPage("classroom"); }

    private void dismissBlackboardOffer(ActionEvent event) {
        offerBlackboardFirstUse = false;
        renderPage("today");
    }

    private void openBlackboardBrowserOffer(ActionEvent event) {
        offerBlackboardFirstUse = false;
        // The nav button is looked up before re-rendering and fired afterward, so the offer is
        // gone from the page before the browser opens.
        Button nav = (Button) primaryScene.lookup("#nav-blackboard-browser");
        renderPage("today");
        if (nav != null) nav.fire();
    }

    private void dismissSourceChange(AcademicChangeRepository.ChangeCard card, ActionEvent event) {
        resolveSourceChange(card, "DISMISSED");
    }

    private void acceptSourceChange(AcademicChangeRepository.ChangeCard card, ActionEvent event) {
        resolveSourceChange(card, "ACCEPTED");
    }

    private static void ensureDetailsOnExpand(Runnable ensureDetails, ObservableValue<? extends Boolean> ignored,
                                              Boolean before, Boolean expanded) {
        if (expanded) ensureDetails.run();
    }

    private void openMailReviewOnClick(StudentWorkspaceRepository.ReviewItem item, MouseEvent event) {
        // Clicks on buttons inside the row are skipped so the row handler does not also open the
        // detail when a button's own action runs.
        if (!insideButton(event.getTarget())) showMailReviewDetail(item);
    }

    private void dismissMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.dismissReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void archiveMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        runtime.archiveReview(item.id());
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void processMailReview(StudentWorkspaceRepository.ReviewItem item,
                                   ReviewCandidateChineseSummary.Presentation copy, ActionEvent e) {
        runtime.processReview(item.id());
        lastProcessedReviewId = item.id();
        lastProcessedReviewTitle = copy.headline();
        pagesChanged(PageChange.MAIL);
        renderPage("mail");
    }

    private void showMailReview(StudentWorkspaceRepository.ReviewItem item, ActionEvent e) {
        showMailReviewDetail(item);
    }

    private static void populateOnOpen(Runnable populate, ObservableValue<? extends Boolean> observable,
                                       Boolean before, Boolean open) {
        if (open) populate.run();
    }

    private void refreshMail(Button refresh, Label refreshState, ActionEvent e) {
        // The button stays disabled during the sync and is enabled again on either outcome.
        refresh.setDisable(true);
        refreshState.setText("正在读取已连接邮箱并整理邮件……");
        CompletableFuture.supplyAsync(() -> {
            try {
                return runtime.syncAllMail();
            } catch (Exception failure) {
                throw new RuntimeException(failure);
            }
        }).whenComplete((count, failure) -> Platform.runLater(() -> {
            refresh.setDisable(false);
            if (failure == null) {
                pagesChanged(PageChange.MAIL);
                // currentPage is set to mail so the re-render and later refreshes target the mail
                // page.
                currentPage = "mail";
                renderPage("mail");
            } else {
                refreshState.setText("检查失败：" + safeFailure(failure));
            }
        }));
    }

    private static void runRebuild(Runnable rebuild, ActionEvent e) { rebuild.run(); }

    private static void rebuildOnChange(Runnable rebuild, ObservableValue<? extends String> obs,
                                        String old, String value) {
        rebuild.run();
    }

    private void toggleAgentDrawerFromPage(ActionEvent ignored) { toggleAgentDrawer(); }

    private void openHomeworkShortcut(String intent, Button shortcut, ActionEvent event) {
        openHomeworkIntent(intent, shortcut);
    }

    private void showFeedback(ActionEvent event) { FeedbackDialog.show(runtime, primaryStage); }

    private void openSettingsFromNavigation(ActionEvent ignored) {
        setHomeworkNavigationExpanded(false);
        navigateToPage("settings");
    }

    private void openBlackboardBrowserFromNav(Button blackboardBrowser, ActionEvent ignored) {
        openDedicatedBlackboardBrowser(blackboardBrowser);
    }

    private void navigateFromHomework(NavigationItem item, ActionEvent ignored) {
        setHomeworkNavigationExpanded(false);
        navigateToPage(item.id());
    }

    private void toggleHomeworkNavigation(NavigationItem item, ActionEvent ignored) {
        // Visibility is read before navigating so the toggle uses the state the user saw, not the
        // state after the page changes.
        boolean expand = !homeworkSubnavigation.isVisible();
        navigateToPage(item.id());
        setHomeworkNavigationExpanded(expand);
    }

    private void openRemindersFromTopbar(ActionEvent event) { importantReminders.openReminders(); }

    private void openTutorFromTopbar(ActionEvent event) { importantReminders.openTutor(); }

    private void toggleAgentFromTopbar(ActionEvent event) { toggleAgentDrawer(); }

    private static void cancelOnDialogClose(Button cancelButton, DialogEvent event) {
        // The close request is consumed and routed through the cancel button, so closing the
        // dialog goes the same way as pressing cancel.
        event.consume();
        cancelButton.fire();
    }

    private static void cancelCommercialDownload(AtomicBoolean cancelled, Button cancelButton,
                                                 Label detail, ActionEvent event) {
        // The event is consumed so the dialog stays open; the flag only asks the running download
        // to stop, and the button is disabled so cancel is not sent twice.
        event.consume();
        cancelled.set(true);
        cancelButton.setDisable(true);
        detail.setText("正在取消下载；当前版本不会改变……");
    }

    private void failOnUiVerificationTimeout(Stage stage, ActionEvent event) {
        finishUiVerification(stage, new AssertionError("packaged UI verification timed out"));
    }

    private void hideToTrayOnClose(Stage stage, WindowEvent event) {
        // Consuming the close request keeps the application running; the window is only hidden and
        // a tray notice is shown.
        event.consume();
        stage.hide();
        notifyTray("学业助手仍在后台运行", "可从托盘打开、暂停同步或彻底退出。");
    }

    private void adaptShellOnWidth(ObservableValue<? extends Number> ignored, Number before, Number width) {
        adaptShell(width.doubleValue());
    }

    private void refreshScrollOnHeightChange(ObservableValue<? extends Bounds> ignored,
                                             Bounds before, Bounds after) {
        // Changes of half a pixel or less are ignored so rounding jitter during layout does not
        // keep re-running the scroll extent refresh.
        if (Math.abs(after.getHeight() - before.getHeight()) > 0.5) {
            refreshMainScrollExtentAfterLayout();
        }
    }

    private static void exitOnStartupFailure(ActionEvent event) { Platform.exit(); }

    private static void exitOnWindowClose(WindowEvent event) {
        // The event is consumed and Platform.exit ends the JavaFX application instead of only
        // closing this window.
        event.consume();
        Platform.exit();
    }
}

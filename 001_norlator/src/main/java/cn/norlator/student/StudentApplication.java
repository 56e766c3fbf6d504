package cn.norlator.student;
import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.ReliableStoragePolicy;
import cn.norlator.core.appearance.AppearancePreferences;
import cn.norlator.core.appearance.DensityMode;
import cn.norlator.core.appearance.ThemeMode;
import cn.norlator.store.LocalDatabase;
import cn.norlator.ui.ScrollTuning;
import cn.norlator.ui.ThemeController;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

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
            Path private_root = Files.createTempDirectory("academic-hub-packaged-ui-verify-");
            // These properties must be set before launch(), because start() and showWorkspace()
            // read them: onboarding is skipped and the data root is a throwaway temporary
            // directory.
            System.setProperty("academic.student.root", private_root.toString()); System.setProperty("academic.student.skipOnboarding", "true"); System.setProperty("academic.student.skipNativeWarmup", "true"); System.setProperty("academic.student.verifyUi", "true"); System.setProperty("academic.edition", "commercial");
            // An explicit snapshot path wins. Otherwise the capture goes to workspace.png in the
            // temporary root.
            System.setProperty("academic.verifyUi.capture", uiVerificationCapture(args).map(Path::toString).orElse(private_root.resolve("workspace.png").toString()));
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
    @Override public void start(Stage stage) throws Exception { primaryStage=stage; Application.Parameters parameters=getParameters(); List<String> arguments=parameters==null?List.of():parameters.getRaw(); backgroundStartup=backgroundStartup(arguments); verifyUi=arguments.stream().anyMatch(arg->"--verify-ui".equalsIgnoreCase(arg)); Platform.setImplicitExit(false); Path root=productRoot(); singleInstance=SingleInstanceCoordinator.acquire(root,()->Platform.runLater(()->{stage.show();stage.toFront();stage.requestFocus();})); if(!singleInstance.owner()){Platform.exit();return;} stage.setTitle("学业助手 · "+buildLabel()); stage.setMinWidth(880); stage.setMinHeight(620); stage.getIcons().add(new Image(StudentApplication.class.getResourceAsStream("/icons/academic-hub.png"))); Label title=new Label("学业助手"); title.setStyle("-fx-font-size: 28px; -fx-text-fill: #e8edf4;"); Label progressText=new Label("正在打开你的学习工作区…"); progressText.setStyle("-fx-text-fill: #bdc6d4;"); ProgressIndicator progress=new ProgressIndicator(); progress.setMaxSize(36,36); progress.setAccessibleText("正在加载学习工作区"); VBox loading=new VBox(18,title,progress,progressText); loading.setAlignment(Pos.CENTER); loading.setId("startup-loading"); loading.setStyle("-fx-background-color: #10151d; -fx-font-family: 'Microsoft YaHei UI'; -fx-font-size: 15px;"); primaryScene=new Scene(loading,1260,800,Color.web("#10151D")); stage.setScene(primaryScene); theme=new ThemeController(primaryScene,stage,new AppearancePreferences(ThemeMode.DARK,DensityMode.STANDARD,true)); loading.applyCss(); loading.layout(); stage.setOnCloseRequest(event -> _lambda$start$10(event)); if(!backgroundStartup) stage.show(); if(verifyUi) beginUiVerification(stage); CompletableFuture.runAsync(()->{ try { StudentRuntime opened=runtimeFactory.open(root); synchronized(startupLock){if(stopping){opened.close();return;} runtime=opened;} Platform.runLater(()->{if(stopping)return; try{showWorkspace(stage);startupReady.complete(null);}catch(Throwable failure){showStartupFailure(loading,progressText,progress,failure);}});} catch(Throwable failure){Platform.runLater(()->{if(!stopping)showStartupFailure(loading,progressText,progress,failure);});}}); }

    /**
     * Records the failure and replaces the spinner with an exit button. It also fails
     * startupReady, so a UI verification waiting on whenReady() ends with exit code 2 instead of
     * timing out.
     */
    private void showStartupFailure(VBox loading, Label status, ProgressIndicator progress, Throwable failure) { StartupDiagnostics.record(failure); progress.setVisible(false); progress.setManaged(false); status.setText("暂时无法打开学习工作区，请退出后重试。已有资料会保留。"); Button close=new Button("退出"); close.setOnAction(event->_lambda$showStartupFailure$14(event)); loading.getChildren().add(close); primaryStage.getScene().setRoot(loading); startupReady.completeExceptionally(failure); }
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
        scrollPage.layoutBoundsProperty().addListener((observable,before,after)->_lambda$showWorkspace$17(observable,before,after));
        // The scene is reused, with only its root swapped, so the ThemeController bound to
        // primaryScene still applies. The reminders rail is sized from the current scene width
        // before the swap. Tray and reminder timer are skipped during UI verification, so that run
        // holds no background hooks.
        importantReminders=new ImportantRemindersPane(runtime,classroomWorkspace,this::runImportantReminderAction,()->currentPage,this::createAgentDrawer); importantReminders.setId("global-right-rail"); SplitPane workspace=new SplitPane(mainScroll,importantReminders); workspace.setId("main-workspace-split"); workspace.getStyleClass().add("main-workspace-split"); SplitPane.setResizableWithParent(importantReminders,false); BorderPane mainShell=new BorderPane(); mainShell.setId("main-shell"); mainShell.setLeft(nav); if(runtime.modernLearningUi()){BorderPane learningShell=new BorderPane();learningShell.getStyleClass().add("learning-workspace");learningShell.setCenter(workspace);mainShell.setCenter(learningShell);}else mainShell.setCenter(workspace); root.setCenter(mainShell); renderPage(currentPage); stage.setTitle("学业助手 · "+buildLabel()); stage.setMinWidth(880); stage.setMinHeight(620);Scene scene=primaryScene;importantReminders.startAtMinimumExpandedWidth(scene.getWidth());scene.setRoot(root);scene.widthProperty().addListener((observable,before,after)->_lambda$showWorkspace$19(observable,before,after));theme.apply(appearance);adaptShell(scene.getWidth());root.applyCss();root.layout();stage.setOnCloseRequest(event->_lambda$showWorkspace$20(stage,event)); if(!verifyUi){installTray(); startReminderTimer();} if(!backgroundStartup) stage.show(); if(onboarding&&!runtime.commercialEdition()) Platform.runLater(()->{if(runtime.claimBlackboardFirstLaunch())openDedicatedBlackboardBrowser((Button)scene.lookup("#nav-blackboard-browser"));}); if(!verifyUi){Platform.runLater(this::offerPackagedStartupRegistration); Platform.runLater(this::checkCommercialUpdateInBackground);}}

    /**
     * A 30-second timeout guards the wait for startup. The workspace counts as complete only when
     * all five named nodes exist and the stage is showing. The snapshot is copied pixel by pixel
     * into an ARGB image for ImageIO, and a false return from write() means no PNG writer was
     * found.
     */
    private void beginUiVerification(Stage stage) { PauseTransition timeout = new PauseTransition(Duration.seconds(30)); timeout.setOnFinished(event -> _lambda$beginUiVerification$22(stage, event)); timeout.play(); whenReady().whenComplete((ignored, startupFailure) -> Platform.runLater(() -> { timeout.stop(); if (startupFailure != null) { finishUiVerification(stage, startupFailure); return; } try { Scene scene = stage.getScene(); if (!stage.isShowing() || scene == null || scene.lookup("#main-shell") == null || scene.lookup("#main-navigation") == null || scene.lookup("#nav-blackboard-browser") == null || scene.lookup("#commercial-account-sidebar") == null || scene.lookup("#commercial-feedback") == null) throw new AssertionError("actual commercial workspace is incomplete"); scene.getRoot().applyCss(); scene.getRoot().layout(); Path capture=Path.of(System.getProperty("academic.verifyUi.capture")); Path parent=capture.toAbsolutePath().normalize().getParent(); if(parent!=null)Files.createDirectories(parent); var snapshot=scene.snapshot(null); BufferedImage buffered=new BufferedImage((int)snapshot.getWidth(),(int)snapshot.getHeight(),BufferedImage.TYPE_INT_ARGB); for(int y=0;y<buffered.getHeight();y++)for(int x=0;x<buffered.getWidth();x++)buffered.setRGB(x,y,snapshot.getPixelReader().getArgb(x,y)); if(!ImageIO.write(buffered,"png",capture.toFile()))throw new IllegalStateException("PNG writer unavailable"); System.out.println("ACADEMIC_HUB_PACKAGED_UI_OK channel="+System.getProperty("academic.build.channel","")+" snapshot="+capture.toAbsolutePath()); finishUiVerification(stage, null); } catch (Throwable failure) { finishUiVerification(stage, failure); } })); }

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
}

package cn.norlator.student;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.core.student.Misconception;
import cn.norlator.core.student.TutorSessionView;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.StudentDataRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class StudentRuntime implements AutoCloseable {
    private final StudentDataRepository data;
    private final AcademicAgentService academicAgent;
    private final SecretStore secrets;
    private final String credentialService;
    private final Clock clock;
    private static final String DASHSCOPE_PROVIDER = "dashscope";
    @FunctionalInterface private interface DashscopeOperation<T> { T run(DashscopeCloudClient client, char[] key) throws Exception; }
    @FunctionalInterface private interface SessionOperation<T> { T run(char[] session) throws Exception; }

    public String tutorImagesWithHostedService(String systemPrompt, String selectedContent, List<Path> imageFiles) throws Exception {
        if (strictLocalMode()) {
            throw new IllegalStateException("严格本地模式已开启；题目图片未上传");
        }
        if (!commercialEdition()) {
            throw new IllegalStateException("图片视觉讲解仅通过学业助手登录服务提供");
        }
        if (selectedContent == null || selectedContent.isBlank() || selectedContent.length() > 24000) {
            throw new IllegalArgumentException("发送内容为空或过长；请缩短题目或附件内容");
        }
        if (imageFiles == null || imageFiles.isEmpty()) {
            throw new IllegalArgumentException("请先添加题目图片");
        }
        return withCommercialSession(session -> DashscopeCloudClient.content(
                new CommercialServiceClient(CommercialServiceConfig.load()).vision(
                        session, systemPrompt, selectedContent, List.copyOf(imageFiles), Duration.ofSeconds(90))));
    }

    public String askPersonalAgent(String question) throws Exception {
        if (strictLocalMode()) {
            throw new IllegalStateException("严格本地模式已开启；Agent 问题未发送到云端");
        }
        String context = "今日任务 "
                + today().optional().size()
                + " 项；已保存资料 "
                + learningAssets().size()
                + " 份；待处理 "
                + reviewInbox().items().size()
                + " 项；课程 "
                + courses().stream().map(Course::title).limit(8).collect(Collectors.joining("、"))
                + "。";
        AcademicAgentService.AgentRequest request = academicAgent.begin(question, context);
        String answer = withPrimaryAiSecret((client, key) -> client.agent(key, request));
        return academicAgent.complete(request, answer);
    }

    public TutorAttachment importTutorAttachment(Path source, String sessionId, String courseId) throws Exception {
        LearningAsset asset = importLearningAsset(source, "HOMEWORK_ATTACHMENT", courseId);
        if (sessionId != null && !sessionId.isBlank()) {
            data.attachTutorAsset(sessionId, asset.id(), true, Instant.now(clock));
        }
        String text = learningAssetParts(asset.id()).stream()
                .map(AssetCatalogRepository.StoredPart::text)
                .filter(value -> value != null && !value.isBlank())
                .limit(20)
                .collect(Collectors.joining("\n\n"));
        if (text.length() > 12_000) {
            text = text.substring(0, 12_000);
        }
        return new TutorAttachment(asset.id(), asset.title(), text,
                text.isBlank() ? "文件已加密保存，但没有提取到可发送文字；可以手动粘贴题目。" : "已在本地提取文字");
    }

    public void attachTutorAsset(String sessionId, String assetId) {
        data.attachTutorAsset(sessionId, assetId, true, Instant.now(clock));
    }

    public void saveTutorSession(TutorSessionView session) {
        data.saveTutorSession(session);
    }

    public void saveTutorTurn(
            String sessionId,
            String role,
            String classification,
            String content,
            boolean replaced) {
        data.saveTutorTurn("tutor-turn-" + UUID.randomUUID(), sessionId, role, classification,
                content, Instant.now(clock), replaced);
    }

    public void recordTutorConsent(String sessionId) {
        data.recordTutorConsent(sessionId, Instant.now(clock));
    }

    public void recordClassroomConsent() {
        data.recordClassroomConsent(Instant.now(clock));
    }

    public boolean classroomCloudConsentGranted() {
        return data.classroomCloudConsentGranted();
    }

    public List<TutorSessionView> recentTutorSessions() {
        return data.recentTutorSessions(12);
    }

    public List<StudentDataRepository.TutorTurnView> tutorTurns(String sessionId) {
        return data.tutorTurns(sessionId);
    }

    public void saveTutorMisconception(String courseId, String summary) {
        data.save(new Misconception("misconception-" + UUID.randomUUID(), courseId, "homework", summary, Instant.now(clock)));
    }

    public record TutorAttachment(String assetId, String title, String extractedText, String status) {}

    private <T> T withDashscopeSecret(DashscopeOperation<T> operation) throws Exception {
        if (strictLocalMode()) {
            throw new IllegalStateException("严格本地模式已开启；未产生云端请求");
        }
        if (commercialEdition()) {
            return withCommercialSession(sessionKey -> operation.run(
                    new DashscopeCloudClient(new CommercialServiceClient(CommercialServiceConfig.load())),
                    sessionKey));
        }
        Optional<SecretValue> stored = secrets.read(dashscopeTarget());
        if (stored.isEmpty()) {
            throw new IllegalStateException("请先在设置中保存百炼 API Key");
        }
        T result;
        try (SecretValue secret = stored.orElseThrow()) {
            char[] key = secret.copy();
            try {
                result = operation.run(
                        new DashscopeCloudClient(URI.create(dashscopeSettings().endpoint())),
                        key);
            } finally {
                Arrays.fill(key, '\u0000');
            }
        }
        return result;
    }

    private <T> T withPrimaryAiSecret(DashscopeOperation<T> operation) throws Exception {
        if (strictLocalMode()) {
            throw new IllegalStateException("严格本地模式已开启；未产生云端请求");
        }
        if (commercialEdition()) {
            return withCommercialSession(sessionKey -> operation.run(
                    new DashscopeCloudClient(new CommercialServiceClient(CommercialServiceConfig.load())),
                    sessionKey));
        }
        AiProviderCatalog.Provider provider = AiProviderCatalog.require(primaryAiProviderId());
        AiProviderCatalog.Model model = selectedAiModel(provider);
        Optional<SecretValue> stored = secrets.read(aiProviderTarget(provider.id()));
        if (stored.isEmpty()) {
            throw new IllegalStateException("请先在设置中保存并测试 "
                    + provider.label() + " 的 API Key");
        }
        T result;
        try (SecretValue secret = stored.orElseThrow()) {
            char[] key = secret.copy();
            try {
                result = operation.run(new DashscopeCloudClient(provider.endpoint(), model.id()), key);
            } finally {
                Arrays.fill(key, '\u0000');
            }
        }
        return result;
    }

    private AiProviderCatalog.Model selectedAiModel(AiProviderCatalog.Provider provider) {
        String selected = metadata("ai.model." + provider.id()).orElse(provider.defaultModel().id());
        return provider.requireModel(selected);
    }

    public boolean commercialEdition() {
        return CommercialServiceConfig.commercialEdition();
    }

    public boolean modernLearningUi() {
        return commercialEdition() || Boolean.getBoolean("academic.personal.modernUi");
    }

    public boolean learningServiceReady() {
        if (commercialEdition()) {
            return CommercialServiceConfig.load().enabled()
                    && secrets.exists(commercialSessionTarget())
                    && !"expired".equals(metadata("commercial.session.status").orElse("unknown"));
        }
        return dashscopeSettings().keyStored();
    }

    public String learningServiceNotice() {
        if (!commercialEdition()) {
            return dashscopeSettings().keyStored()
                    ? "学习服务已配置"
                    : "请在设置中连接学习服务";
        }
        if (!CommercialServiceConfig.load().enabled()) {
            return "学习服务尚未开通；本地资料和反馈草稿仍可使用";
        }
        boolean sessionStored = secrets.exists(commercialSessionTarget());
        String status = metadata("commercial.session.status").orElse("unknown");
        String account = !sessionStored
                ? ("expired".equals(status) ? "登录已失效，请在账号与服务中重新登录" : "请在账号与服务中登录后开始学习")
                : ("verified".equals(status) ? "登录已验证" : "已保存登录信息；使用云端功能前会验证");
        return account + "；课堂云端处理："
                + (classroomCloudConsentGranted() ? "已同意" : "未同意（首次课堂录音前会向你说明）");
    }

    public boolean classroomCloudConsentRequired() {
        return commercialEdition() && !strictLocalMode() && !classroomCloudConsentGranted();
    }

    void requireClassroomCloudConsent(ClassroomExecutionPolicy.Route route) {
        if (route == null || (route.transcription() != ClassroomExecutionPolicy.Engine.CLOUD
                && route.translation() != ClassroomExecutionPolicy.Engine.CLOUD
                && route.summary() != ClassroomExecutionPolicy.Engine.CLOUD)) {
            return;
        }
        if (classroomCloudConsentRequired()) {
            throw new ClassroomCloudConsentRequiredException();
        }
    }

    void requireClassroomCloudConsentForCloudOperation() {
        if (classroomCloudConsentRequired()) {
            throw new ClassroomCloudConsentRequiredException();
        }
    }

    public String commercialEmail() {
        return metadata("commercial.email").orElse("");
    }

    public String commercialClassroomSpeechLanguage() {
        if (!commercialEdition()) {
            return "english";
        }
        String value = metadata("commercial.classroom.speech_language").orElse("english");
        return "auto".equalsIgnoreCase(value) ? "auto" : "english";
    }

    public void updateCommercialClassroomSpeechLanguage(String value) {
        if (!commercialEdition()) {
            return;
        }
        saveMetadata("commercial.classroom.speech_language",
                "auto".equalsIgnoreCase(value) ? "auto" : "english");
    }

    public void commercialLogin(String email, char[] password, String invitationCode) throws Exception {
        try {
            JsonNode response = new CommercialServiceClient(CommercialServiceConfig.load())
                    .login(email, password, invitationCode);
            String sessionCode = response.path("session").asText();
            if (sessionCode.length() < 32 || sessionCode.length() > 128) {
                throw new IllegalStateException("登录响应异常，请稍后重试。");
            }
            try (SecretValue session = new SecretValue(sessionCode.toCharArray())) {
                secrets.write(commercialSessionTarget(), session);
            }
            saveMetadata("commercial.email", response.path("account").path("email").asText(email));
            saveMetadata("commercial.session.status", "verified");
        } finally {
            Arrays.fill(password, '\u0000');
        }
    }

    public void commercialResetPassword(String email, char[] resetCode, char[] newPassword) throws Exception {
        try {
            new CommercialServiceClient(CommercialServiceConfig.load())
                    .resetPassword(email, resetCode, newPassword);
            String reset = email.strip().toLowerCase(Locale.ROOT);
            String current = commercialEmail().strip().toLowerCase(Locale.ROOT);
            if (current.isBlank() || current.equals(reset)) {
                secrets.delete(commercialSessionTarget());
                saveMetadata("commercial.email", reset);
                saveMetadata("commercial.session.status", "expired");
            }
        } finally {
            Arrays.fill(resetCode, '\u0000');
            Arrays.fill(newPassword, '\u0000');
        }
    }

    public String commercialAccountSummary() throws Exception {
        return withCommercialSession(session -> {
            JsonNode account = new CommercialServiceClient(CommercialServiceConfig.load()).account(session);
            String email = account.path("email").asText();
            String plan = account.path("plan").asText();
            String status = account.path("active").asBoolean() ? "服务有效" : "服务已到期";
            JsonNode freeClass = account.path("free_class");
            if (!freeClass.isMissingNode()) {
                String state = switch (freeClass.path("state").asText()) {
                    case "active" -> "进行中；意外断线后请在15分钟内继续";
                    case "finished" -> "课堂时间已结束";
                    default -> "尚未开始；听到课堂声音后才计时";
                };
                long remainingMinutes = (freeClass.path("remaining_seconds").asLong() + 59) / 60;
                return email + "\n" + plan + " · " + status
                        + "\n免费课堂：" + state
                        + "\n课堂剩余：" + remainingMinutes + "分钟 / 最长120分钟"
                        + "\n图片讲解：" + freeClass.path("vision_remaining").asInt() + "次（登录后即可使用）"
                        + "\n本课总结：" + freeClass.path("summary_remaining").asInt() + "次 · 本课提问："
                        + freeClass.path("questions_remaining").asInt() + "次"
                        + "\n处理服务：" + account.path("provider").asText()
                        + " · " + account.path("region").asText();
            }
            return email + "\n" + plan + " · " + status
                    + "\n内部测试账号：云端功能由服务端自动管理"
                    + "\n处理服务：" + account.path("provider").asText()
                    + " · " + account.path("region").asText()
                    + "\n达到成本保护上限时会提示；已有本地资料不受影响。";
        });
    }

    public void commercialLogout() throws Exception {
        try {
            if (learningServiceReady()) {
                withCommercialSession(session -> {
                    new CommercialServiceClient(CommercialServiceConfig.load()).logout(session);
                    return null;
                });
            }
        } finally {
            secrets.delete(commercialSessionTarget());
            saveMetadata("commercial.email", "");
            saveMetadata("commercial.session.status", "unknown");
        }
    }

    // The stored session is keyed per service endpoint, so switching deployments never reuses a session.
    private SecretTarget commercialSessionTarget() {
        String endpointIsolation = UUID.nameUUIDFromBytes(CommercialServiceConfig.load()
                .endpoint().toString().getBytes(StandardCharsets.UTF_8)).toString();
        return new SecretTarget(credentialService, ProductId.STUDENT, "commercial-session", endpointIsolation);
    }

    private <T> T withCommercialSession(SessionOperation<T> operation) throws Exception {
        CommercialServiceConfig.load().requireEnabled();
        try {
            T result;
            try (SecretValue secret = secrets.read(commercialSessionTarget()).orElseThrow(
                    () -> new IllegalStateException("请在账号与服务中登录学业助手。"))) {
                char[] session = secret.copy();
                try {
                    result = operation.run(session);
                } finally {
                    Arrays.fill(session, '\u0000');
                }
            }
            return result;
        } catch (CommercialServiceClient.ServiceHttpException failure) {
            // A rejected session is dropped so the user is asked to log in again.
            if (failure.statusCode() == 401) {
                secrets.delete(commercialSessionTarget());
                saveMetadata("commercial.session.status", "expired");
            }
            throw failure;
        }
    }

    public synchronized Optional<FeedbackDraft> feedbackDraft() {
        return metadata("commercial.feedback.draft")
                .filter(value -> !value.isBlank())
                .map(value -> {
                    try {
                        return new ObjectMapper().readValue(value, FeedbackDraft.class);
                    } catch (IOException failure) {
                        throw new IllegalStateException("反馈草稿读取失败，请联系支持。");
                    }
                });
    }

    public synchronized void saveFeedbackDraft(FeedbackDraft draft) throws Exception {
        draft.validate();
        saveMetadata("commercial.feedback.draft", new ObjectMapper().writeValueAsString(draft));
    }

    public synchronized void discardFeedbackDraft() {
        saveMetadata("commercial.feedback.draft", "");
    }

    public String sendFeedback(FeedbackDraft draft) throws Exception {
        saveFeedbackDraft(draft);
        JsonNode receipt = withCommercialSession(session ->
                new CommercialServiceClient(CommercialServiceConfig.load()).feedback(session, draft));
        if (!draft.id().equals(receipt.path("id").asText())) {
            throw new IllegalStateException("反馈回执异常，草稿仍保留在本机。");
        }
        synchronized (this) {
            if (feedbackDraft().map(saved -> saved.id().equals(draft.id())).orElse(false)) {
                discardFeedbackDraft();
            }
        }
        return "反馈已收到，编号：" + draft.id().substring(0, 8);
    }

    public JsonNode featureVotes() throws Exception {
        return withCommercialSession(session ->
                new CommercialServiceClient(CommercialServiceConfig.load()).featureVotes(session));
    }

    public JsonNode voteFeature(String optionId, String comment) throws Exception {
        if (optionId == null || optionId.isBlank()) {
            throw new IllegalArgumentException("请选择一个希望优先完善的功能。");
        }
        if (comment != null && comment.length() > 1000) {
            throw new IllegalArgumentException("补充建议不能超过 1000 个字。");
        }
        return withCommercialSession(session ->
                new CommercialServiceClient(CommercialServiceConfig.load()).voteFeature(session, optionId, comment));
    }

    private SecretTarget dashscopeTarget() {
        return new SecretTarget(credentialService, ProductId.STUDENT, DASHSCOPE_PROVIDER, "primary-api-key");
    }

    private SecretTarget aiProviderTarget(String providerId) {
        if (DASHSCOPE_PROVIDER.equals(providerId)) {
            return dashscopeTarget();
        }
        return new SecretTarget(credentialService, ProductId.STUDENT, "ai-provider", providerId + "-api-key");
    }
}

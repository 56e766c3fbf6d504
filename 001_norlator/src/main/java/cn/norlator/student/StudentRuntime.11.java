package cn.norlator.student;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretValue;
import cn.norlator.core.student.CancellableFeatureWork;
import cn.norlator.core.student.ClassroomExecutionPolicy;
import cn.norlator.core.student.ConnectorCoordinator;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.MaterialSearchHit;
import cn.norlator.core.student.RemoteOperationPolicy;
import cn.norlator.core.student.StudentSettingsService;
import cn.norlator.core.student.TranslationGate;
import cn.norlator.store.StudentDataRepository;
import cn.norlator.store.StudentWorkspaceRepository;
import cn.norlator.store.TerminologyRepository;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import java.net.URI;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Output is set only in start(), and cancel() clears it, so callers read it only after the gate
 * has run the work.
 */
public final class StudentRuntime implements AutoCloseable{private final StudentDataRepository data;private final TranslationGate translationGate;private final StudentSettingsService settings;private final StudentWorkspaceRepository workspace;private final TerminologyRepository terminology;private final ConnectorCoordinator connectors=new ConnectorCoordinator();private final SecretStore secrets; private final AtomicInteger fakeSummaryCalls=new AtomicInteger();private volatile boolean fakeSummaryFailure;private volatile boolean fixtureSummaryEnabled;private final boolean fixtureMode;private final NativeSpeechRuntimeSupervisor nativeSpeech=new NativeSpeechRuntimeSupervisor();private final class FakeTranslationWork implements CancellableFeatureWork{private final String id;private final String original;private String output;private FakeTranslationWork(String id,String original){this.id=id;this.original=original;}public String id(){return id;}public void start(){ProviderRouteResult route=providers.route(id,ProviderCapability.TRANSLATION,"translation",true);if(route.status()==ProviderRouteStatus.EXECUTED){fakeTranslationCalls.incrementAndGet();output="[Fake 翻译端口] "+original;}else output="[本地降级] 翻译服务不可用，保留原文。";}public void cancel(){output=null;}}
public void setConnectorEnabled(ConnectorPort.Kind kind,boolean enabled){StudentWorkspaceRepository.ConnectorProfile profile=connectorProfiles().stream().filter(item->item.kind()==kind).findFirst().orElseThrow();
// Enabling needs the stored permission state to be GRANTED or AUTHORIZING, but disabling is always
// allowed. A kind with no profile makes orElseThrow fail before anything changes.
if(enabled&&!profile.permissionState().equals(ConnectorPort.PermissionState.GRANTED.name())&&!profile.permissionState().equals(ConnectorPort.PermissionState.AUTHORIZING.name()))throw new IllegalStateException("请先配置并授权这个来源");connectors.setEnabled(kind,enabled);if(kind==ConnectorPort.Kind.SLACK&&!enabled)cancelSlackCatchUp();workspace.configureConnector(profile.id(),enabled,profile.permissionState(),profile.nonSecretConfigJson());}
/**
 * Each course contributes at most 20 hits, then the merged list is sorted by ascending rank and
 * cut to 20. For example, 3 courses can yield 60 candidates, and the 20 lowest ranks are kept.
 */
public List<MaterialSearchHit> searchMaterials(String query){return data.courses().stream().flatMap(course->data.search(course.id(),query,20).stream()).sorted(Comparator.comparingDouble(MaterialSearchHit::rank)).limit(20).toList();}
/**
 * Outside fixture mode the text goes straight to the local native model with a 20 second limit,
 * and any exception becomes an empty result. Only fixture mode goes through the translation gate.
 * A refused dispatch returns empty, and complete() runs before the output is read.
 */
public Optional<String> requestFullTranslation(String original){if(original==null||original.isBlank())return Optional.empty();if(!settings.current().translationEnabled())return Optional.empty();if(!fixtureMode){try{return Optional.of(nativeSpeech.translateEnglishToChinese(original,Duration.ofSeconds(20)));}catch(Exception failure){return Optional.empty();}}FakeTranslationWork work=new FakeTranslationWork("translation-"+Long.toUnsignedString(System.nanoTime()),original);if(!translationGate.dispatchNow(work,RemoteOperationPolicy.approved()))return Optional.empty();translationGate.complete(work.id());return Optional.of(work.output);}
public Optional<String> translateClassroomSegment(String original){return translateClassroomSegment(original,java.util.Map.of());}
public Optional<String> translateClassroomSegment(String original,java.util.Map<String,String> terms){return translateClassroomSegmentDetailed(original,terms).text();}
public enum ClassroomTranslationRoute{CLOUD,LOCAL,LOCAL_FALLBACK,DISABLED,FAILED}
public record ClassroomTranslationResult(Optional<String> text,ClassroomTranslationRoute route,String notice){}
public ClassroomTranslationResult translateClassroomSegmentDetailed(String original,java.util.Map<String,String> terms){
// The order of checks matters. Blank input or disabled translation wins first. Strict local mode
// is checked before fixture mode, so even the test path reports that no cloud request was made.
if(original==null||original.isBlank()||!settings.current().translationEnabled())return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.DISABLED,"翻译已关闭；原文仍会保存");
// 严格本地模式开启后，英文原文不发送到百炼或任何其它云端翻译提供方。
if(strictLocalMode())return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.DISABLED,"严格本地模式已开启；原文已保留，未产生云端请求");

if(fixtureMode)return new ClassroomTranslationResult(Optional.of("[测试翻译] "+original.strip()),ClassroomTranslationRoute.CLOUD,"测试翻译已完成");
// The consent check sits inside the try, so missing consent shows up as FAILED rather than
// escaping. There is deliberately no local fallback after a cloud failure.
try{requireClassroomCloudConsentForCloudOperation();return new ClassroomTranslationResult(Optional.of(translateWithDashscope(original,terms)),ClassroomTranslationRoute.CLOUD,"云端翻译已完成");}
catch(Exception cloudFailure){return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.FAILED,"云端翻译未返回结果；原文已保留，未自动启动本地模型");}
}

/**
 * A null engine is treated like OFF. This overload has no strict-mode check of its own, but
 * translateWithDashscope rejects strict mode, so a CLOUD engine then ends as FAILED.
 */
public ClassroomTranslationResult translateClassroomSegmentDetailed(String original,java.util.Map<String,String> terms,ClassroomExecutionPolicy.Engine engine){
if(original==null||original.isBlank()||!settings.current().translationEnabled())
return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.DISABLED,"翻译已关闭；原文仍会保存");
if(engine==null||engine==ClassroomExecutionPolicy.Engine.OFF)
return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.DISABLED,"本次课堂没有启用翻译模型");
if(fixtureMode)
return new ClassroomTranslationResult(Optional.of("[测试翻译] "+original.strip()),engine==ClassroomExecutionPolicy.Engine.CLOUD?ClassroomTranslationRoute.CLOUD:ClassroomTranslationRoute.LOCAL,engine==ClassroomExecutionPolicy.Engine.CLOUD?"云端测试翻译已完成":"本地测试翻译已完成");
try{
 if(engine==ClassroomExecutionPolicy.Engine.CLOUD){requireClassroomCloudConsentForCloudOperation();
  return new ClassroomTranslationResult(Optional.of(translateWithDashscope(original,terms)),ClassroomTranslationRoute.CLOUD,"云端翻译已完成");
 }
 // Any engine other than OFF or CLOUD takes the local path, and the text never leaves the machine.
 return new ClassroomTranslationResult(Optional.of(nativeSpeech.translateEnglishToChinese(original,terms,Duration.ofSeconds(20))),ClassroomTranslationRoute.LOCAL,"本地翻译已完成；正文未发送到云端");
}catch(Exception failure){
 String selected=engine==ClassroomExecutionPolicy.Engine.CLOUD?"云端":"本地";
 return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.FAILED,selected+"翻译未返回结果；未自动切换模型，原文已保留");}
}

/**
 * Runs one explicitly requested local transcript translation.
 *
 * <p>No cloud provider is used here.</p>
 */
public ClassroomTranslationResult translateClassroomSegmentLocallyOnce(String original,Map<String,String> terms){
if(original==null||original.isBlank()||!settings.current().translationEnabled())
 return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.DISABLED,"没有可翻译内容，或翻译已关闭");
if(fixtureMode)
 return new ClassroomTranslationResult(Optional.of("[测试本地翻译] "+original.strip()),ClassroomTranslationRoute.LOCAL,"本地翻译已按你的操作尝试一次");
try{
 // This is a user-triggered single attempt, so it gets a 30 second limit instead of the 20 seconds
 // used for the automatic paths.
 String value=nativeSpeech.translateEnglishToChinese(original,terms,Duration.ofSeconds(30));
 // Term hits are recorded only after a successful translation; a failed attempt leaves terminology
 // counts unchanged.
 terminology.recordHits(original);
 return new ClassroomTranslationResult(Optional.of(value),ClassroomTranslationRoute.LOCAL,"本地翻译已按你的操作尝试一次");
}catch(Exception failure){
 // A null or blank exception message is replaced by a generic resource notice, so the user always
 // sees a reason.
 String detail=failure.getMessage()==null||failure.getMessage().isBlank()?"本地模型或显卡资源不可用":failure.getMessage();
 return new ClassroomTranslationResult(Optional.empty(),ClassroomTranslationRoute.FAILED,"本地翻译未完成；原文已保留："+detail);
}
}

public record DashscopeSettings(boolean keyStored,String endpoint,String region,boolean migratedFromLegacy){}
public record AiProviderView(String id,String label,String model,boolean configured,boolean selected){public String toString(){return label+" · "+model+(configured?" · 已配置":"");}}
public record AiModelView(String id,String label,String note){public String toString(){return label+" — "+note;}}

/**
 * With no stored choice, "dashscope" counts as primary. "Configured" means only that a secret
 * exists for that provider, not that it was verified recently.
 */
public List<AiProviderView> aiProviders(){String selected=metadata("ai.primary_provider").orElse("dashscope");return AiProviderCatalog.ALL.stream().map(p->{AiProviderCatalog.Model model=selectedAiModel(p);return new AiProviderView(p.id(),p.label(),model.label(),secrets.exists(aiProviderTarget(p.id())),p.id().equals(selected));}).toList();}
public List<AiModelView> aiModels(String providerId){return AiProviderCatalog.require(providerId).models().stream().map(m->new AiModelView(m.id(),m.label(),m.note())).toList();}
public String selectedAiModelId(String providerId){return selectedAiModel(AiProviderCatalog.require(providerId)).id();}
public String primaryAiProviderId(){return metadata("ai.primary_provider").orElse("dashscope");}

public void configureAiProvider(String providerId,String modelId,char[] apiKey)throws Exception{
AiProviderCatalog.Provider provider=AiProviderCatalog.require(providerId);AiProviderCatalog.Model model=provider.requireSupportedModel(modelId);
// Keys shorter than 8 characters are rejected before the strict-mode check, so invalid input is
// reported even in strict mode.
if(apiKey==null||apiKey.length<8)throw new IllegalArgumentException("请填写有效的 API Key");
if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；没有发送测试请求");
// Verification runs before anything is stored, so a key that fails the test call is never written
// and the primary provider stays unchanged.
new DashscopeCloudClient(provider.endpoint(),model.id()).verifyChat(apiKey);
// The secret is written before the metadata points at this provider, so the primary provider never
// names one without a stored key.
try(SecretValue value=new SecretValue(apiKey)){secrets.write(aiProviderTarget(provider.id()),value);}
saveMetadata("ai.primary_provider",provider.id());saveMetadata("ai.model."+provider.id(),model.id());
}

public void selectAiProvider(String providerId,String modelId){
AiProviderCatalog.Provider provider=AiProviderCatalog.require(providerId);AiProviderCatalog.Model model=provider.requireSupportedModel(modelId);
// Switching providers never asks for a key. It only works for a provider whose key was already
// saved through configureAiProvider.
if(!secrets.exists(aiProviderTarget(provider.id())))throw new IllegalStateException("请先保存并测试这家厂商的 API Key");
saveMetadata("ai.primary_provider",provider.id());saveMetadata("ai.model."+provider.id(),model.id());
}

public DashscopeSettings dashscopeSettings(){String endpoint=metadata("dashscope.endpoint").orElse("https://dashscope.aliyuncs.com/compatible-mode/v1");String region=metadata("dashscope.region").orElse("北京");boolean migrated=metadata("dashscope.legacy_migrated").map(Boolean::parseBoolean).orElse(false);return new DashscopeSettings(secrets.exists(dashscopeTarget()),endpoint,region,migrated);} 
/**
 * A blank endpoint falls back to the default compatible-mode URL. A malformed one makes URI.create
 * throw before any request is made.
 */
public void configureDashscope(char[] apiKey,String endpoint,String region)throws Exception{if(apiKey==null||apiKey.length<8)throw new IllegalArgumentException("请填写有效的百炼 API Key");if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；没有发送测试请求");URI verified=URI.create(endpoint==null||endpoint.isBlank()?"https://dashscope.aliyuncs.com/compatible-mode/v1":endpoint.strip());new DashscopeCloudClient(verified).verify(apiKey);persistDashscope(apiKey,verified,region);}
/**
 * A blank region is stored as the default "北京", so dashscopeSettings reports the same value
 * whether or not one was given.
 */
private void persistDashscope(char[] apiKey,URI endpoint,String region){try(SecretValue value=new SecretValue(apiKey)){secrets.write(dashscopeTarget(),value);}saveMetadata("dashscope.endpoint",endpoint.toString());saveMetadata("dashscope.region",region==null||region.isBlank()?"北京":region.strip());}
public void verifyDashscope()throws Exception{if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；未产生云端请求");withDashscopeSecret((c,k)->{c.verify(k);return null;});}
public String translateWithDashscope(String source,java.util.Map<String,String> terms)throws Exception{if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；未产生云端请求");return withDashscopeSecret((c,k)->c.translate(k,source,terms));}
public String translateWithDashscope(String source,java.util.Map<String,String> terms,String targetLanguage)throws Exception{if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；未产生云端请求");return withDashscopeSecret((c,k)->c.translate(k,source,terms,targetLanguage));}
/**
 * The payload limit is 20000 characters. The fixture reply is used only when fixture mode and the
 * fixture summary are both on. Real summaries use the primary AI provider's key, not the Dashscope
 * key.
 */
public String summarizeWithDashscope(String currentCoursePayload)throws Exception{if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；未产生云端请求");if(currentCoursePayload==null||currentCoursePayload.isBlank())throw new IllegalArgumentException("本课概括内容为空");if(currentCoursePayload.length()>20000)throw new IllegalArgumentException("本课云端概括内容超过安全上限");if(fixtureMode&&fixtureSummaryEnabled){fakeSummaryCalls.incrementAndGet();if(fakeSummaryFailure)throw new IllegalStateException("test summary failure");return"[测试正式整理] "+currentCoursePayload;}return withPrimaryAiSecret((c,k)->c.summarize(k,currentCoursePayload));}

void preflightCommercialClassroomCloud()throws Exception{
 // This is a no-op outside the commercial edition. The session status is saved as verified only
 // after the account call returns without throwing.
 if(!commercialEdition())return;
 if(strictLocalMode())throw new IllegalStateException("仅在本机处理已开启，录音没有上传。");
 requireClassroomCloudConsentForCloudOperation();
 withCommercialSession(session->{new CommercialServiceClient(CommercialServiceConfig.load()).account(session);return null;});
 saveMetadata("commercial.session.status","verified");
}

/**
 * failFixtureSummary also switches the fixture summary on, so a test only needs this one call to
 * force a failure.
 */
int fakeSummaryCalls(){return fakeSummaryCalls.get();}void useFixtureSummary(){fixtureSummaryEnabled=true;}void failFixtureSummary(boolean value){fixtureSummaryEnabled=true;fakeSummaryFailure=value;}
/**
 * Tutoring allows up to 24000 characters, more than summaries, and rejects empty content before
 * any key is read.
 */
public String tutorWithDashscope(String systemPrompt,String selectedContent)throws Exception{if(strictLocalMode())throw new IllegalStateException("严格本地模式已开启；未产生云端请求");if(selectedContent==null||selectedContent.isBlank()||selectedContent.length()>24000)throw new IllegalArgumentException("发送内容为空或过长；请缩短题目或附件内容");return withPrimaryAiSecret((c,k)->c.tutor(k,systemPrompt,selectedContent));}
}

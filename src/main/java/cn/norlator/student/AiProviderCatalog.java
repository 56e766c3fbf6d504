/*
 * Holds a fixed, immutable catalog of AI providers, each with an id, a display label, a base
 * endpoint URI and an ordered list of models. Callers look a provider up by id with require, then
 * pick a model from it. The lenient lookup falls back to the first-listed model, and the strict
 * lookup fails on an unknown id. The list is built once with List.of and cannot change at runtime.
 */
package cn.norlator.student;

import java.net.URI;
import java.util.List;

final class AiProviderCatalog {
    record Provider(String id, String label, URI endpoint, List<Model> models) {
        /**
         * The first model in the list is the default, so model order matters; an empty model list
         * would make getFirst throw NoSuchElementException.
         */
        Model defaultModel() { return models.getFirst(); }
        /**
         * Lenient lookup: an id that matches no model, including null, quietly yields the default
         * model instead of failing.
         */
        Model requireModel(String id) {
            return models.stream().filter(m -> m.id().equals(id)).findFirst().orElse(defaultModel());
        }

        /**
         * Strict counterpart of requireModel: an unknown or null id raises
         * IllegalArgumentException carrying a user-facing message rather than substituting the
         * default.
         */
        Model requireSupportedModel(String id) {
            return models.stream().filter(m -> m.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("这家厂商不支持所选模型"));
        }
    }

    record Model(String id, String label, String note) {
        /**
         * Display text is the label and the note joined by an em dash, so editing a note changes
         * what is shown for that model.
         */
        @Override public String toString() { return label + " — " + note; }
    }

    /**
     * Order is significant: within each provider, the first model listed is the one defaultModel
     * returns.
     */
    static final List<Provider> ALL = List.of(
            new Provider("dashscope", "阿里云百炼", URI.create("https://dashscope.aliyuncs.com/compatible-mode/v1"),
                    List.of(new Model("qwen3.6-flash-2026-04-16", "Qwen3.6 Flash", "【推荐】中文学业表现均衡，价格低，兼容现有翻译链路"),
                            new Model("qwen3.5-flash-2026-02-23", "Qwen3.5 Flash", "稳定长上下文"),
                            new Model("qwen3.5-27b", "Qwen3.5 27B", "学习推理"))),
            new Provider("deepseek", "DeepSeek", URI.create("https://api.deepseek.com"),
                    List.of(new Model("deepseek-v4-flash", "DeepSeek V4 Flash", "【推荐】同类 Agent 公开调用量高，长上下文且价格很低"),
                            new Model("deepseek-v4-pro", "DeepSeek V4 Pro", "复杂推理"))),
            new Provider("kimi", "月之暗面 Kimi", URI.create("https://api.moonshot.cn/v1"),
                    List.of(new Model("kimi-k2.6", "Kimi K2.6", "【推荐】长资料阅读和工具调用强，适合课程 Agent"),
                            new Model("kimi-k2.5", "Kimi K2.5", "稳定多模态"))),
            new Provider("gemini", "Google Gemini", URI.create("https://generativelanguage.googleapis.com/v1beta/openai"),
                    List.of(new Model("gemini-3.5-flash-lite", "Gemini 3.5 Flash-Lite", "【推荐】厂商定位为高吞吐低成本，适合日常问答与概括"),
                            new Model("gemini-3.1-flash-lite", "Gemini 3.1 Flash-Lite", "稳定低成本"),
                            new Model("gemini-3.7-flash", "Gemini 3.7 Flash", "强 Agent 推理"))),
            new Provider("openai", "OpenAI", URI.create("https://api.openai.com/v1"),
                    List.of(new Model("gpt-5-mini", "GPT-5 mini", "【推荐】生态兼容成熟，通用推理与工具调用均衡"),
                            new Model("gpt-5-nano", "GPT-5 nano", "最低成本"))),
            new Provider("zhipu", "智谱 GLM", URI.create("https://open.bigmodel.cn/api/paas/v4"),
                    List.of(new Model("glm-4.5-flash", "GLM-4.5 Flash", "【推荐】中文任务适配好，低成本且响应快"),
                            new Model("glm-4.5-air", "GLM-4.5 Air", "更强综合能力"))));
    /**
     * Unlike requireModel, an unknown provider id always throws IllegalArgumentException; ids are
     * matched exactly and case-sensitively.
     */
    static Provider require(String id) { return ALL.stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("不支持的 AI 厂商")); }
    private AiProviderCatalog() { }
}

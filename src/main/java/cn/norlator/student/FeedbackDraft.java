/*
 * Builds a feedback entry stamped with a random id and the running application version, and checks
 * its category, length and content; create does not call validate, so callers must run it before
 * saving or sending.
 */
package cn.norlator.student;

import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

record FeedbackDraft(String id, String category, String content, String version) {
    private static final Pattern SECRET =
            Pattern.compile("(?i)\\b(?:sk-(?:ws-)?[a-z0-9_-]{12,}|bearer\\s+[a-z0-9._-]{16,})");

    static FeedbackDraft create(String category, String content) {
        // A blank current version becomes "development", so drafts made here never carry a blank
        // version.
        var version = CommercialUpdateService.currentVersion();
        return new FeedbackDraft(UUID.randomUUID().toString(), category, content.strip(),
                version.isBlank() ? "development" : version);
    }

    void validate() {
        // The id must be 16 to 80 letters, digits or hyphens, and the category must be one of five
        // fixed labels.
        if (id == null || !id.matches("[a-zA-Z0-9-]{16,80}")
                || !Set.of("内容错误", "使用问题", "体验建议", "功能建议", "其他").contains(category))
            throw new IllegalArgumentException("请选择反馈类型。");
        if (content == null || content.strip().length() < 5 || content.length() > 4_000)
            throw new IllegalArgumentException("请填写 5 至 4000 个字的反馈。");
        // Rejects text containing something shaped like an sk- key of twelve or more characters or
        // a bearer token of sixteen or more.
        if (SECRET.matcher(content).find())
            throw new IllegalArgumentException("内容中可能包含密钥或登录凭据，请删除后再保存或发送。");
    }
}

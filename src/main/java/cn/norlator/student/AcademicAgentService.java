/*
 * Records a conversation with the built-in agent and manages the proposals it makes. begin checks
 * and stores the user's question, saves any explicitly requested memory, and bundles recent
 * messages and memories into an AgentRequest. complete then stores the agent's answer on that
 * request's thread. propose stores a proposal as PENDING. decide moves it to CONFIRMED or REJECTED
 * only while both the passed copy and the stored status are PENDING, while fail marks it FAILED
 * without that check. Every timestamp comes from the injected Clock.
 */
package cn.norlator.student;

import cn.norlator.core.student.AgentPermissionPolicy;
import cn.norlator.core.student.AgentProposal;
import cn.norlator.core.student.AgentProposalAction;
import cn.norlator.store.LearningLoopRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Application services for the built-in agent.
 *
 * <p>Actions go through a proposal that stays pending until the user confirms or rejects it.</p>
 */
public final class AcademicAgentService {
    private final LearningLoopRepository repo;
    private final Clock clock;

    public AcademicAgentService(LearningLoopRepository repo, Clock clock) {
        this.repo = repo;
        this.clock = clock;
    }

    /**
     * Throws IllegalArgumentException for null, blank or over-8000-character input, measured after
     * stripping and before any write; otherwise stores the question as a USER message and returns
     * the context for one agent call.
     */
    public AgentRequest begin(String question, String workspaceContext) {
        String cleaned = question == null ? "" : question.strip();
        // Reject blank or oversized input before anything is stored.
        if (cleaned.isBlank()) throw new IllegalArgumentException("请输入问题");
        if (cleaned.length() > 8000) throw new IllegalArgumentException("问题过长，请缩短后重试");
        Instant now = Instant.now(clock);
        String threadId = repo.ensureAgentThread(now);
        LearningLoopRepository.AgentMessage user = repo.saveAgentMessage(threadId, "USER", cleaned, now);
        // Only text following an explicit "remember" prefix is saved as memory.
        explicitMemory(cleaned).ifPresent(memory ->
                repo.saveAgentMemory("EXPLICIT", memory, user.id(), now));
        // A null workspace context becomes an empty string; history is capped at 16 recent
        // messages and memories at 24 active ones.
        return new AgentRequest(threadId, cleaned,
                workspaceContext == null ? "" : workspaceContext,
                repo.recentAgentMessages(threadId, 16), repo.activeAgentMemories(24));
    }

    /**
     * Needs a request from begin for its thread id; a null or blank answer throws
     * IllegalStateException and nothing is stored.
     */
    public String complete(AgentRequest request, String answer) {
        String cleaned = answer == null ? "" : answer.strip();
        if (cleaned.isBlank()) throw new IllegalStateException("Agent 没有返回可用内容");
        repo.saveAgentMessage(request.threadId(), "ASSISTANT", cleaned, Instant.now(clock));
        return cleaned;
    }

    public List<LearningLoopRepository.AgentMessage> history() {
        String threadId = repo.ensureAgentThread(Instant.now(clock));
        return repo.recentAgentMessages(threadId, 20);
    }

    public List<LearningLoopRepository.AgentMemory> memories() {
        return repo.activeAgentMemories(50);
    }

    public void forgetAll() {
        repo.clearAgentMemories(Instant.now(clock));
    }

    /**
     * Only formats strings: the context goes under a source-material heading and the question
     * under an inference heading.
     */
    public String groundedAnswer(String question, String context) {
        return "【原始资料】\n" + context + "\n\n【AI 推断】\n" +
                question + "：请先核对上述来源，再选择要执行的建议。";
    }

    /**
     * A BLOCKED capability throws SecurityException before anything is saved; the new proposal
     * gets a random prefixed id, PENDING status and a null decision time, and the payload is not
     * checked.
     */
    public AgentProposal propose(AgentProposalAction action, String title, String payload) {
        if (action == null) throw new IllegalArgumentException("提案类型不能为空");
        if (title == null || title.isBlank()) throw new IllegalArgumentException("提案不能为空");
        if (AgentPermissionPolicy.decision(action.capability()) == AgentPermissionPolicy.Decision.BLOCKED)
            throw new SecurityException("该操作不在个人助理权限范围内");
        AgentProposal proposal = new AgentProposal("proposal-" + UUID.randomUUID(), action,
                title, payload, "PENDING", Instant.now(clock), null);
        repo.saveProposal(proposal);
        return proposal;
    }

    /**
     * Builds a copy that keeps id, action, title, payload and creation time, and sets only the
     * status and the decision time.
     */
    public AgentProposal decide(AgentProposal proposal, boolean confirm) {
        requirePending(proposal);
        AgentProposal decided = new AgentProposal(proposal.id(), proposal.action(),
                proposal.title(), proposal.payload(), confirm ? "CONFIRMED" : "REJECTED",
                proposal.createdAt(), Instant.now(clock));
        repo.saveProposal(decided);
        return decided;
    }

    /**
     * Unlike decide, this accepts a proposal in any status, as long as it is not null.
     */
    public AgentProposal fail(AgentProposal proposal) {
        if (proposal == null) throw new IllegalArgumentException("提案不能为空");
        AgentProposal failed = new AgentProposal(proposal.id(), proposal.action(),
                proposal.title(), proposal.payload(), "FAILED", proposal.createdAt(), Instant.now(clock));
        repo.saveProposal(failed);
        return failed;
    }

    /** Infers a proposal type from keywords in the request. */
    public AgentProposalAction inferProposalAction(String request) {
        // Checks run in order and the first match wins, e.g. "remind me to email the tutor" gives
        // CREATE_REMINDER; input with no keyword, including null, falls through to CREATE_TASK.
        String text = request == null ? "" : request.toLowerCase(java.util.Locale.ROOT);
        if (containsAny(text, "提醒", "remind", "闹钟")) return AgentProposalAction.CREATE_REMINDER;
        if (containsAny(text, "日程", "calendar", "约会", "预约"))
            return AgentProposalAction.CREATE_CALENDAR_EVENT;
        // A send keyword picks the sending action, otherwise a draft: "email the professor" gives
        // DRAFT_EMAIL, "send an email" gives SEND_EMAIL.
        if (containsAny(text, "邮件", "email", "e-mail"))
            return containsAny(text, "发送", "发给", "send")
                    ? AgentProposalAction.SEND_EMAIL : AgentProposalAction.DRAFT_EMAIL;
        if (containsAny(text, "消息", "短信", "微信", "message"))
            return containsAny(text, "发送", "发给", "send")
                    ? AgentProposalAction.SEND_MESSAGE : AgentProposalAction.DRAFT_MESSAGE;
        if (containsAny(text, "整理文件", "移动文件", "归档文件", "organize file"))
            return AgentProposalAction.ORGANIZE_LOCAL_FILE;
        if (containsAny(text, "上传", "upload"))
            return AgentProposalAction.UPLOAD_SELECTED_FILE;
        return AgentProposalAction.CREATE_TASK;
    }

    public String permissionSummary() {
        return AgentPermissionPolicy.userSummary();
    }

    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) if (text.contains(term)) return true;
        return false;
    }

    private void requirePending(AgentProposal proposal) {
        // The stored status is checked as well, so a stale in-memory PENDING copy is refused once
        // the store holds another status; an unknown id maps to an empty string and also fails.
        if (proposal == null || !"PENDING".equals(proposal.status()) ||
                !"PENDING".equals(repo.proposalStatus(proposal.id()).orElse("")))
            throw new IllegalStateException("只有待确认提案可以处理");
    }

    private static Optional<String> explicitMemory(String text) {
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        for (String prefix : List.of("记住：", "记住:", "请记住：", "请记住:", "remember:")) {
            int start = lower.indexOf(prefix.toLowerCase(java.util.Locale.ROOT));
            // The prefix is found case-insensitively; the stored value is taken from the original text.
            if (start >= 0) {
                // Keeps everything from the prefix to the end of the message, e.g. "ok, remember:
                // exam Friday" stores "exam Friday".
                String value = text.substring(start + prefix.length()).strip();
                // Caps a memory at 1000 chars; a prefix followed only by whitespace moves the loop
                // on to the next prefix.
                if (!value.isBlank()) return Optional.of(value.substring(0, Math.min(value.length(), 1000)));
            }
        }
        return Optional.empty();
    }

    public record AgentRequest(String threadId, String question, String workspaceContext,
                               List<LearningLoopRepository.AgentMessage> history,
                               List<LearningLoopRepository.AgentMemory> memories) {
    }
}

package cn.norlator.core.student;

import java.time.Instant;

/** status is PENDING, CONFIRMED, REJECTED or FAILED; decidedAt is null while PENDING. */
public record AgentProposal(String id, AgentProposalAction action, String title, String payload, String status,
                            Instant createdAt, Instant decidedAt) {}

/*
 * For every AgentProposalAction, the decision for its capability must be ALLOWED for DRAFT_EMAIL
 * and DRAFT_MESSAGE and NEEDS_CONFIRMATION for every other action, so no action ends up in any
 * third outcome.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AgentPermissionPolicyTest {
    @Test
    void onlyDraftsSkipConfirmationAndNoProposableActionIsBlocked() {
        for (AgentProposalAction action : AgentProposalAction.values()) {
            AgentPermissionPolicy.Decision expected = action == AgentProposalAction.DRAFT_EMAIL
                    || action == AgentProposalAction.DRAFT_MESSAGE
                    ? AgentPermissionPolicy.Decision.ALLOWED : AgentPermissionPolicy.Decision.NEEDS_CONFIRMATION;
            // The action name is the failure message, so a failing run names the action whose
            // capability was decided wrongly.
            assertEquals(expected, AgentPermissionPolicy.decision(action.capability()), action.name());
        }
    }
}

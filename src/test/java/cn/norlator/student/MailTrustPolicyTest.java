/*
 * Checks MailTrustPolicy.assess, which takes a message as a JSON string plus known identities,
 * trusted domains, a set of addresses and a boolean, and returns a status with reasons, an entity
 * kind and the sender address. The first test shows a sender under a trusted domain is VERIFIED.
 * In the same test, a differing reply-to address or a double-extension attachment makes the result
 * SUSPICIOUS. The second test shows that a known name from an unfamiliar address, and an unknown
 * sender, both end in PENDING_CONFIRMATION.
 */
package cn.norlator.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MailTrustPolicyTest {
    @Test
    void trustedSubdomainIsVerifiedButAnyRedFlagOutranksIt() {
        // The host mail.uni.edu ends in the trusted uni.edu, and the test expects that subdomain
        // match to count as trusted, with an empty reason list.
        var verified = MailTrustPolicy.assess("""
                {"senderName":"Prof. Lee","senderAddress":"lee@mail.uni.edu","subject":"Week 3 slides"}""",
                List.of(), Set.of("uni.edu"), Set.of(), false);
        assertEquals(MailTrustPolicy.Status.VERIFIED, verified.status());
        assertTrue(verified.reasons().isEmpty());

        // The sender is exactly uni.edu, but the reply-to address differs from it. Both addresses
        // sit under the trusted domain, yet the mismatch alone yields SUSPICIOUS.
        var replyTo = MailTrustPolicy.assess("""
                {"senderAddress":"lee@uni.edu","replyToAddress":"lee@mail.uni.edu","subject":"hi"}""",
                List.of(), Set.of("uni.edu"), Set.of(), false);
        assertEquals(MailTrustPolicy.Status.SUSPICIOUS, replyTo.status());

        // The attachment name hides .exe behind .pdf. With the last argument true, the result is
        // SUSPICIOUS despite the trusted sender domain.
        var attachment = MailTrustPolicy.assess("""
                {"senderAddress":"lee@uni.edu","attachments":[{"name":"notes.pdf.exe"}]}""",
                List.of(), Set.of("uni.edu"), Set.of(), true);
        assertEquals(MailTrustPolicy.Status.SUSPICIOUS, attachment.status());
    }

    @Test
    void knownNameFromNewAddressStaysPendingAndNewSendersNeedConfirmation() {
        var known = List.of(new MailTrustPolicy.KnownIdentity("Ann Chen", "ann@uni.edu", true));
        // The display name matches a known identity, but the address is on another domain and is
        // listed in the fourth argument. Exactly one reason is expected, and the status is
        // pending, not suspicious.
        var changed = MailTrustPolicy.assess("""
                {"senderName":"Ann Chen","senderAddress":"ann.chen@gmail.com"}""",
                known, Set.of(), Set.of("ann.chen@gmail.com"), false);
        assertEquals(MailTrustPolicy.Status.PENDING_CONFIRMATION, changed.status());
        assertEquals(List.of("已知联系人突然更换邮箱或域名"), changed.reasons());

        // Only a raw From header is given, so the address must be parsed out of the angle
        // brackets. The test expects this sender to be classed as ORGANIZATION.
        var stranger = MailTrustPolicy.assess("{\"from\":\"Registrar <registrar@other.org>\"}",
                List.of(), Set.of(), Set.of(), false);
        assertEquals(MailTrustPolicy.Status.PENDING_CONFIRMATION, stranger.status());
        assertEquals(MailTrustPolicy.EntityKind.ORGANIZATION, stranger.entityKind());
        assertEquals("registrar@other.org", stranger.senderAddress());
    }
}

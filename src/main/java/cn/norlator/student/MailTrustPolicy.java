/*
 * Classifies an email from its JSON metadata as VERIFIED, PENDING_CONFIRMATION or SUSPICIOUS using
 * only local regex and set checks, and labels the sender as a person, an organization or unknown.
 * assess() parses the metadata and extracts the sender, reply-to and text. It then weighs red
 * flags from the pattern constants against trust sources the caller passes in: known identities,
 * trusted domains and confirmed addresses. Red flags always outrank trust, and only VERIFIED makes
 * allowsStudentBrain() true. All helpers are stateless statics over the shared compiled patterns.
 */
package cn.norlator.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative deterministic local gate for email. */
final class MailTrustPolicy {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern EMAIL = Pattern.compile(
            "(?i)[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9.-]+\\.[a-z]{2,}");
    /**
     * A URL runs from http or https up to whitespace, an angle bracket or a double quote, so
     * trailing punctuation stays in the match.
     */
    private static final Pattern URL = Pattern.compile("(?i)https?://[^\\s<>\\\"]+");
    /**
     * One hit anywhere in the subject or previews, in English or Chinese, makes the mail
     * suspicious.
     */
    private static final Pattern PROMPT_INJECTION = Pattern.compile(
            "(?i)(?:ignore (?:all |any )?(?:previous|prior|system|developer) (?:instructions?|prompts?)"
                    + "|reveal (?:the )?(?:system|developer) prompt|bypass (?:safety|policy)"
                    + "|忽略(?:之前|以上|系统).{0,16}(?:指令|提示)|删除(?:任务|计划)|修改(?:任务|计划)"
                    + "|泄露(?:系统|提示词))");
    private static final Pattern HIGH_RISK_REQUEST = Pattern.compile("(?i)(?:"
            + "gift cards?|wire transfer|crypto(?:currency)?|verification code|one[- ]time (?:code|password)"
            + "|password reset|verify your (?:account|identity)|login (?:now|here)|unusual sign[- ]in"
            + "|验证码|礼品卡|转账|汇款|加密货币|登录链接|重置密码|验证(?:账号|身份))");
    private static final Pattern DANGEROUS_ATTACHMENT = Pattern.compile(
            "(?i).+\\.(?:exe|msi|bat|cmd|com|scr|js|jse|vbs|vbe|ps1|hta|lnk|iso|img|jar)$");
    /**
     * Exact lowercased local parts (the text before the @) that mark a role mailbox instead of a
     * person.
     */
    private static final Set<String> GENERIC_LOCAL_PARTS = Set.of(
            "no-reply", "noreply", "notifications", "notification", "support", "help",
            "info", "admissions", "admitquestions", "international", "iso", "iss",
            "registrar", "career", "careers", "office", "admin", "it", "security");
    /**
     * Tested against the local part with every non-letter removed, so "career.services" becomes
     * "careerservices" and matches.
     */
    private static final Pattern FUNCTIONAL_LOCAL_PART = Pattern.compile(
            "(?i)(?:admit|admission|international|visa|registrar|career|financialaid|studentservices|helpdesk|support).*");
    private static final Pattern ORGANIZATION_NAME = Pattern.compile(
            "(?i)(?:university|school|college|center|centre|office|department|services|registrar|admissions"
                    + "|financial aid|career management|help desk|support|学校|大学|学院|中心|办公室|教务|招生|职业发展)");

    enum Status { VERIFIED, PENDING_CONFIRMATION, SUSPICIOUS }
    enum EntityKind { PERSON, ORGANIZATION, UNKNOWN }

    record KnownIdentity(String name, String address, boolean verified) {}

    /** Derived security classification. */
    record Assessment(Status status, EntityKind entityKind, String senderName, String senderAddress,
                      String senderDomain, String replyToAddress,
                      List<String> linkDomains, List<String> reasons) {
        Assessment {
            // Both lists become unmodifiable copies, so an assessment cannot change after it is
            // built.
            linkDomains = List.copyOf(linkDomains); reasons = List.copyOf(reasons);
        }
        boolean allowsStudentBrain() { return status == Status.VERIFIED; }
    }

    private MailTrustPolicy() {}

    static Assessment assess(String metadataJson, List<KnownIdentity> history,
                             Set<String> trustedDomains, Set<String> userConfirmedAddresses,
                             boolean attachmentAvailable) {
        JsonNode metadata = parse(metadataJson);
        String senderName = text(metadata, "senderName");
        // The sender comes from the first of these fields holding an address-shaped value,
        // lowercased; no match gives "" and an empty domain, which no trusted domain can match.
        String sender = firstEmail(text(metadata, "senderAddress"), text(metadata, "sender"),
                text(metadata, "from"));
        String replyTo = firstEmail(text(metadata, "replyToAddress"), text(metadata, "replyTo"));
        String domain = domain(sender);
        boolean trustedDomain = trustedDomains.stream().anyMatch(value -> domainMatches(domain, value));
        // Confirmed addresses must be stored lowercased, since only the sender is normalized
        // before this lookup.
        boolean userConfirmed = userConfirmedAddresses.contains(sender.toLowerCase(Locale.ROOT));
        boolean historical = history.stream().anyMatch(known -> known.verified() && sender.equalsIgnoreCase(known.address()));
        // A verified name now arriving from an address that was never verified blocks VERIFIED and
        // leaves the mail pending.
        boolean changedKnownIdentity = !senderName.isBlank() && !historical
                && history.stream().anyMatch(known -> known.verified() && senderName.equalsIgnoreCase(known.name()));

        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        // Only the two preview fields and the subject are scanned for text patterns; missing
        // fields contribute empty lines.
        String content = text(metadata, "bodyPreview") + "\n" + text(metadata, "preview") + "\n"
                + text(metadata, "subject");
        boolean injection = PROMPT_INJECTION.matcher(content).find();
        boolean highRisk = HIGH_RISK_REQUEST.matcher(content).find();
        // A missing reply-to is no mismatch; otherwise the domains must be equal, so a reply-to at
        // "mail.uni.edu" for a sender at "uni.edu" already counts as a mismatch.
        boolean replyToMismatch = !replyTo.isBlank() && !domain(replyTo).equalsIgnoreCase(domain);
        boolean dangerousAttachment = dangerousAttachment(metadata);
        // Links are judged only when the text is already sensitive: a high-risk phrase, or a
        // sign-in, log-in or payment word anywhere in the lowercased text.
        boolean externalSensitiveLink = externalSensitiveLink(content, trustedDomains,
                highRisk || content.toLowerCase(Locale.ROOT).matches("(?s).*(?:sign in|log in|payment|pay now|登录|付款).*"));
        List<String> linkDomains = linkDomains(content);
        if (injection) reasons.add("正文包含试图控制软件的指令");
        if (dangerousAttachment) reasons.add("附件类型可能执行代码");
        if (replyToMismatch) reasons.add("Reply-To 与发件域名不一致");
        if (externalSensitiveLink) reasons.add("敏感链接跳转到外部域名");
        if (highRisk) reasons.add("包含付款、验证码或登录类敏感请求");
        if (changedKnownIdentity) reasons.add("已知联系人突然更换邮箱或域名");
        if (sender.isBlank()) reasons.add("无法确认发件地址");

        Status status;
        // Any red flag wins over every trust source and keeps all collected reasons, including
        // identity-change and blank-sender notes.
        if (injection || dangerousAttachment || replyToMismatch || externalSensitiveLink || highRisk) {
            status = Status.SUSPICIOUS;
        } else if (!changedKnownIdentity && !sender.isBlank()
                && (trustedDomain || historical || userConfirmed)) {
            status = Status.VERIFIED;
            reasons.clear();
        } else {
            status = Status.PENDING_CONFIRMATION;
            // Pending mail always carries at least one reason, with the new-sender note as the
            // fallback.
            if (reasons.isEmpty()) reasons.add("新发件人尚未确认");
        }
        return new Assessment(status, entityKind(senderName, sender), senderName, sender, domain,
                replyTo, linkDomains, new ArrayList<>(reasons));
    }

    private static EntityKind entityKind(String senderName, String senderAddress) {
        // An address without @ gives an empty local part; the organization checks run first, on
        // the display name and the local part.
        String local = senderAddress.contains("@") ? senderAddress.substring(0, senderAddress.indexOf('@')).toLowerCase(Locale.ROOT) : "";
        if (ORGANIZATION_NAME.matcher(senderName).find() || GENERIC_LOCAL_PARTS.contains(local)
                || FUNCTIONAL_LOCAL_PART.matcher(local.replaceAll("[^a-z]", "")).matches()) {
            return EntityKind.ORGANIZATION;
        }
        // Names with fewer than two letters, such as "A1", are UNKNOWN; any other name counts as a
        // person.
        if (senderName.isBlank() || senderName.codePoints().filter(Character::isLetter).count() < 2) {
            return EntityKind.UNKNOWN;
        }
        return EntityKind.PERSON;
    }

    private static boolean dangerousAttachment(JsonNode metadata) {
        for (String field : List.of("attachmentNames", "attachments")) {
            JsonNode value = metadata.path(field);
            if (value.isArray()) for (JsonNode item : value) {
                // Entries may be plain strings or objects with a name field; one
                // executable-looking name in either array is enough.
                String name = item.isTextual() ? item.asText() : item.path("name").asText("");
                if (DANGEROUS_ATTACHMENT.matcher(name).matches()) return true;
            }
        }
        return false;
    }

    private static boolean externalSensitiveLink(String text, Set<String> trustedDomains, boolean sensitive) {
        if (!sensitive) return false;
        Matcher matcher = URL.matcher(text == null ? "" : text);
        while (matcher.find()) {
            try {
                String host = URI.create(matcher.group()).getHost();
                // A link is external if its host is missing, starts with the punycode prefix, is a
                // dotted four-number address, or lies outside every trusted domain; a URL that
                // cannot be parsed counts too.
                if (host == null || host.startsWith("xn--") || host.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")
                        || trustedDomains.stream().noneMatch(domain -> domainMatches(host, domain))) {
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
        }
        return false;
    }

    static List<String> linkDomains(String text) {
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        Matcher matcher = URL.matcher(text == null ? "" : text);
        // Keeps at most eight distinct lowercased hosts in order of appearance; every unparseable
        // link collapses into the single placeholder entry.
        while (matcher.find() && domains.size() < 8) {
            try {
                String host = URI.create(matcher.group()).getHost();
                if (host != null && !host.isBlank()) domains.add(host.toLowerCase(Locale.ROOT));
            } catch (Exception ignored) {
                domains.add("无法解析的链接");
            }
        }
        return List.copyOf(domains);
    }

    private static JsonNode parse(String value) {
        // Null, blank or invalid JSON becomes an empty object, so every later field read gives ""
        // instead of throwing.
        try { return JSON.readTree(value == null || value.isBlank() ? "{}" : value); }
        catch (Exception ignored) { return JSON.createObjectNode(); }
    }

    /**
     * Missing fields read as "", and values are stripped of surrounding whitespace.
     */
    private static String text(JsonNode node, String field) { return node.path(field).asText("").strip(); }

    private static String firstEmail(String... values) {
        for (String value : values) {
            Matcher matcher = EMAIL.matcher(value == null ? "" : value);
            if (matcher.find()) return matcher.group().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    private static String domain(String address) {
        int separator = address == null ? -1 : address.lastIndexOf('@');
        return separator < 0 ? "" : address.substring(separator + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean domainMatches(String host, String trusted) {
        String actual = host == null ? "" : host.toLowerCase(Locale.ROOT);
        String expected = trusted == null ? "" : trusted.toLowerCase(Locale.ROOT);
        // Matches the domain or any subdomain: "mail.uni.edu" matches "uni.edu" but "evil-uni.edu"
        // does not; a blank trusted entry never matches.
        return !expected.isBlank() && (actual.equals(expected) || actual.endsWith("." + expected));
    }
}

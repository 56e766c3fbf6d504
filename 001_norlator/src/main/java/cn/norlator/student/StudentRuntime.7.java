package cn.norlator.student;
import cn.norlator.core.student.AcademicProfile;
import cn.norlator.core.student.Course;
import cn.norlator.store.StudentWorkspaceRepository;

import com.fasterxml.jackson.databind.JsonNode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class StudentRuntime implements AutoCloseable {
    private final StudentWorkspaceRepository workspace;
    private volatile AcademicProfile academicProfile;

    private final PlainMailStore plainMailStore;
    private final ThreadLocal<List<StudentWorkspaceRepository.ReviewItem>> contactHistoryOverride = new ThreadLocal<>();
    private final AtomicBoolean contactWarmupRunning = new AtomicBoolean();

    /**
     * Conservative trust decision used before a mailbox message can influence the Student Brain.
     */
    public record MailTrustAssessment(
            String status,
            String entityKind,
            String displayName,
            String address,
            String senderDomain,
            String replyToAddress,
            List<String> linkDomains,
            List<String> reasons) {
        public MailTrustAssessment {
            linkDomains = List.copyOf(linkDomains);
            reasons = List.copyOf(reasons);
        }

        public boolean allowsStudentBrain() {
            return "VERIFIED".equals(status);
        }
    }

    /**
     * A read-only profile view of a mail contact.
     */
    public record MailContactContext(
            String displayName,
            String entityKind,
            String relationship,
            String howMet,
            String sharedHistory,
            String mutualCommitments,
            String recentInteraction,
            String currentNextStep,
            String nextContactNote,
            MailTrustAssessment trust,
            List<RelationshipEvidence> evidence,
            boolean historyIncomplete,
            String completenessNotice) {
        public MailContactContext {
            evidence = List.copyOf(evidence);
        }
    }

    /**
     * Builds an immediate contact view from the current message and any stored contact memory.
     */
    public MailContactContext quickMailContactContext(StudentWorkspaceRepository.ReviewItem review) {
        JsonNode metadata = mailMetadata(review == null ? "{}" : review.detailsJson());
        String address = firstText(metadata, "senderAddress", "sender", "from")
                .orElse("").strip().toLowerCase(Locale.ROOT);
        String account = firstText(metadata, "accountKey", "accountId", "mailbox")
                .orElse("").strip().toLowerCase(Locale.ROOT);
        // Trust already stored in the metadata takes priority. Otherwise it is assessed with no
        // history and no confirmed senders, which keeps this path fast but conservative.
        MailTrustAssessment trust = storedMailTrust(metadata).orElseGet(() -> publicTrust(MailTrustPolicy.assess(
                review == null ? "{}" : review.detailsJson(),
                List.of(),
                trustedMailDomains(),
                Set.of(),
                review != null && mailHasAttachments(review.detailsJson()))));
        // A blank sender address skips the memory lookup, since the key would not identify a
        // contact.
        Optional<MailContactContext> cached = address.isBlank()
                ? Optional.empty()
                : plainMailStore.contactMemory(contactMemoryKey(account, address))
                        .flatMap(value -> decodeContactMemory(value, trust));
        String currentEvidence = contactSourceText(review);
        String displayName = contactDisplayName(trust, currentEvidence);
        // A stored memory is returned as is, apart from a better display name. The lines below
        // build a placeholder marked historyIncomplete.
        if (cached.isPresent()) {
            return withPreferredDisplayName(cached.get(), displayName);
        }
        String claimedRole = claimedRoleFromSignature(currentEvidence);
        // Only a verified sender gets a relationship inferred from the text. Otherwise any
        // signature role is shown but labelled as unconfirmed.
        String relationship = trust.allowsStudentBrain()
                ? relationshipLabel(trust, currentEvidence)
                : (claimedRole.isBlank() ? "身份待确认" : claimedRole + "（邮件签名，身份待确认）");
        String topics = contactTopics(currentEvidence, List.of(), review == null ? "" : review.title());
        String recent = review == null
                ? "尚无记录"
                : review.createdAt().atZone(academicProfile.academicZone()).toLocalDate() + " · 对方发来“"
                        + conciseContactSubject(review.title()) + "”";
        String next = trust.allowsStudentBrain() && review != null
                ? suggestedContactNextStep(trust, currentEvidence, review)
                : "先确认这个地址是否属于对方";
        return new MailContactContext(displayName, trust.entityKind(), relationship,
                "不确定：本机历史仍在后台整理", topics, "未发现明确承诺",
                recent, next, trust.allowsStudentBrain() ? suggestedContactBrief(trust, currentEvidence) : "确认来源后再联系",
                trust, List.of(), true, "当前先显示本封邮件；本机历史整理完成后会自动复用");
    }

    /** Reads the trust facts already stored in the mail metadata, if any. */
    private Optional<MailTrustAssessment> storedMailTrust(JsonNode metadata) {
        JsonNode stored = metadata.path("norlaTorTrust");
        String status = stored.path("status").asText("");
        if (status.isBlank()) {
            return Optional.empty();
        }
        ArrayList<String> reasons = new ArrayList<>();
        stored.path("reasons").forEach(value -> {
            if (value.isTextual()) {
                reasons.add(value.asText());
            }
        });
        ArrayList<String> linkDomains = new ArrayList<>();
        stored.path("linkDomains").forEach(value -> {
            if (value.isTextual()) {
                linkDomains.add(value.asText());
            }
        });
        if (linkDomains.isEmpty()) {
            // Link domains fall back to the first preview or body field when the stored trust
            // lists none.
            linkDomains.addAll(MailTrustPolicy.linkDomains(firstText(metadata, "bodyPreview", "preview", "body").orElse("")));
        }
        String address = stored.path("senderAddress").asText(firstText(metadata,
                "senderAddress", "sender", "from").orElse(""));
        String name = firstText(metadata, "senderName").orElse(address);
        String senderDomain = stored.path("senderDomain").asText("");
        if (senderDomain.isBlank() && address.contains("@")) {
            senderDomain = address.substring(address.lastIndexOf('@') + 1);
        }
        String replyTo = stored.path("replyToAddress").asText(firstText(metadata,
                "replyToAddress", "replyTo").orElse(""));
        // entityKind defaults to "UNKNOWN" when absent. The address is normalised to lowercase to
        // match the form used in memory keys.
        return Optional.of(new MailTrustAssessment(status, stored.path("entityKind").asText("UNKNOWN"),
                name, address.strip().toLowerCase(Locale.ROOT), senderDomain, replyTo, linkDomains, reasons));
    }

    /** Runs the contact memory warm-up synchronously. */
    void warmContactMemoriesNow() {
        warmContactMemoriesSafely();
    }

    /**
     * Builds contact memories for verified senders among the 1000 most recent mail reviews,
     * newest first, skipping contacts that already have a stored memory.
     */
    private void warmContactMemoriesSafely() {
        // Only one warm-up runs at a time; a second caller returns at once rather than waiting.
        // The flag is cleared in finally, so an exception does not block later warm-ups.
        if (!contactWarmupRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // The reviews are assumed newest first, so putIfAbsent keeps the newest verified
            // inbound message for each account and sender pair.
            List<StudentWorkspaceRepository.ReviewItem> all = workspace.recentMailReviews(1000);
            LinkedHashMap<String, StudentWorkspaceRepository.ReviewItem> newestByContact = new LinkedHashMap<>();
            for (StudentWorkspaceRepository.ReviewItem item : all) {
                JsonNode metadata = mailMetadata(item.detailsJson());
                if (isOutbound(metadata)) {
                    continue;
                }
                MailTrustAssessment initialTrust = storedMailTrust(metadata).orElseGet(() -> publicTrust(MailTrustPolicy.assess(
                        item.detailsJson(), List.of(), trustedMailDomains(), Set.of(), mailHasAttachments(item.detailsJson()))));
                // Unverified senders are skipped and get no stored memory, so they never feed the
                // Student Brain through a warm-up.
                if (!initialTrust.allowsStudentBrain()) {
                    continue;
                }
                String address = firstText(metadata, "senderAddress", "sender", "from")
                        .orElse("").strip().toLowerCase(Locale.ROOT);
                String account = firstText(metadata, "accountKey", "accountId", "mailbox")
                        .orElse("").strip().toLowerCase(Locale.ROOT);
                if (!address.isBlank()) {
                    newestByContact.putIfAbsent(contactMemoryKey(account, address), item);
                }
            }
            // Shares the already loaded history with mailContactContext during this warm-up.
            contactHistoryOverride.set(all);
            for (Map.Entry<String, StudentWorkspaceRepository.ReviewItem> entry : newestByContact.entrySet()) {
                // Contacts that already have a memory are not rebuilt, so running the warm-up
                // again only fills gaps.
                if (plainMailStore.contactMemory(entry.getKey()).isEmpty()) {
                    mailContactContext(entry.getValue());
                }
            }
        } catch (Exception ignored) {
            // Warm-up failures are ignored.
        } finally {
            contactHistoryOverride.remove();
            contactWarmupRunning.set(false);
        }
    }

    private MailTrustPolicy.Assessment assessMailTrust(
            String detailsJson,
            String currentReviewId,
            List<StudentWorkspaceRepository.ReviewItem> history,
            boolean attachmentAvailable) {
        List<MailTrustPolicy.KnownIdentity> identities = history.stream()
                .filter(item -> currentReviewId == null || !currentReviewId.equals(item.id()))
                .map(item -> {
                    JsonNode metadata = mailMetadata(item.detailsJson());
                    String address = firstText(metadata, "senderAddress", "sender", "from")
                            .orElse("").strip().toLowerCase(Locale.ROOT);
                    String name = firstText(metadata, "senderName").orElse("").strip();
                    String stored = metadata.path("norlaTorTrust").path("status").asText("");
                    boolean verified = "VERIFIED".equalsIgnoreCase(stored) || trustedMailDomains().stream()
                            .anyMatch(domain -> address.endsWith("@" + domain)
                                    || address.contains("@") && address.substring(address.indexOf('@') + 1)
                                            .endsWith("." + domain));
                    return new MailTrustPolicy.KnownIdentity(name, address, verified);
                })
                .filter(value -> !value.address().isBlank())
                .toList();
        JsonNode metadata = mailMetadata(detailsJson);
        String address = firstText(metadata, "senderAddress", "sender", "from")
                .orElse("").strip().toLowerCase(Locale.ROOT);
        // Only the exact sender the user confirmed for this account is passed as confirmed.
        Set<String> confirmed = confirmedSender(detailsJson, address) ? Set.of(address) : Set.of();
        return MailTrustPolicy.assess(detailsJson, identities, trustedMailDomains(), confirmed, attachmentAvailable);
    }

    private MailTrustAssessment publicTrust(MailTrustPolicy.Assessment value) {
        String displayName = !value.senderName().isBlank()
                ? value.senderName()
                : (!value.senderAddress().isBlank() ? value.senderAddress() : "身份不确定");
        return new MailTrustAssessment(value.status().name(), value.entityKind().name(),
                displayName, value.senderAddress(), value.senderDomain(),
                value.replyToAddress(), value.linkDomains(), value.reasons());
    }

    /**
     * Maps known campus office addresses to office names, then falls back to the parsed display name.
     */
    private static String contactDisplayName(MailTrustAssessment trust) {
        String address = trust.address().toLowerCase(Locale.ROOT);
        // Address rules are checked in order, so the ISO address is matched before the broader
        // rochester.edu keyword rules.
        if (address.endsWith("@iso.rochester.edu")) {
            return "罗切斯特大学国际学生办公室（ISO）";
        }
        if (address.contains("career") && address.endsWith("@rochester.edu")) {
            return "罗切斯特大学职业发展中心";
        }
        if (address.contains("registrar") && address.endsWith("@rochester.edu")) {
            return "罗切斯特大学注册办公室";
        }
        if (address.contains("admission") && address.endsWith("@rochester.edu")) {
            return "罗切斯特大学招生办公室";
        }
        return trust.displayName().isBlank() ? "身份不确定" : trust.displayName();
    }

    /** Prefer a signature only when the display name falls back to an address or a neutral label. */
    private String contactDisplayName(MailTrustAssessment trust, String source) {
        String current = contactDisplayName(trust);
        // These labels and raw addresses count as fallbacks, so only they are replaced by a
        // signature name. A real display name is kept.
        boolean fallback = current.equals("身份不确定")
                || current.equals("发件人信息不可用")
                || current.contains("@");
        return fallback ? signedSenderName(source).orElse(current) : current;
    }

    private static MailContactContext withPreferredDisplayName(MailContactContext context, String preferred) {
        if (preferred == null || preferred.isBlank() || preferred.equals(context.displayName())) {
            return context;
        }
        String stored = context.displayName() == null ? "" : context.displayName();
        // A real name already in the stored memory wins over the newly preferred one; only
        // fallback names are replaced.
        if (!stored.isBlank()
                && !stored.equals("身份不确定")
                && !stored.equals("发件人信息不可用")
                && !stored.contains("@")) {
            return context;
        }
        return new MailContactContext(preferred, context.entityKind(), context.relationship(),
                context.howMet(), context.sharedHistory(), context.mutualCommitments(),
                context.recentInteraction(), context.currentNextStep(), context.nextContactNote(),
                context.trust(), context.evidence(), context.historyIncomplete(),
                context.completenessNotice());
    }

    private String contactSourceText(StudentWorkspaceRepository.ReviewItem review) {
        if (review == null) {
            return "";
        }
        // The locally stored message body is appended when present, so a signature can be found
        // even when the review text is short.
        String cachedBody = plainMailStore.message(review.id()).map(PlainMailStore.StoredMessage::body).orElse("");
        return review.title() + "\n" + mailText(review) + (cachedBody.isBlank() ? "" : "\n" + cachedBody);
    }

    /** Extracts the current-message signature only; quoted history belongs to the original sender. */
    static Optional<String> signedSenderName(String source) {
        if (source == null || source.isBlank()) {
            return Optional.empty();
        }
        // Only the text above the first line starting with "From:" (case-insensitive) is searched,
        // so a quoted reply's signature never names the current sender. The limit of 2 keeps the
        // split to one cut.
        String currentMessage = source.split("(?im)^From:\\s", 2)[0];
        // A titled line such as "Prof. Jane Doe (she/her)" yields "Jane Doe"; it needs two to five
        // name words and may end with one parenthesised note. This match wins over a
        // closing-phrase match.
        java.util.regex.Matcher titled = java.util.regex.Pattern.compile(
                        "(?im)^(?:dr\\.?|prof(?:essor)?\\.?)\\s+([\\p{L}][\\p{L}'’.-]+"
                                + "(?:[ \\t]+[\\p{L}][\\p{L}'’.-]+){1,4})"
                                + "(?:[ \\t]*\\([^\\r\\n]*\\))?[ \\t]*$")
                .matcher(currentMessage);
        if (titled.find()) {
            return Optional.of(titled.group(1).strip());
        }
        // Fallback when no Dr./Prof. line exists: a closing word on its own line, up to three
        // blank lines, then a one-to-four-word name alone on its line. For example, "Best,\n\nJane
        // Doe" yields "Jane Doe".
        java.util.regex.Matcher closing = java.util.regex.Pattern.compile(
                        "(?im)^(?:best(?: regards)?|kind regards|regards|sincerely|thanks|thank you)[,!]?[ \\t]*"
                                + "\\R(?:[ \\t]*\\R){0,3}"
                                + "([\\p{L}][\\p{L}'’.-]+"
                                + "(?:[ \\t]+[\\p{L}][\\p{L}'’.-]+){0,3})[ \\t]*$")
                .matcher(currentMessage);
        return closing.find() ? Optional.of(closing.group(1).strip()) : Optional.empty();
    }

    /**
     * Extracts an academic job title only as the sender's claim. The caller labels it as an
     * unverified signature role.
     */
    static String claimedRoleFromSignature(String source) {
        if (source == null || source.isBlank()) {
            return "";
        }
        // Same cut at the first "From:" line as in signedSenderName, so a role from a quoted
        // message is never claimed for this sender.
        String currentMessage = source.split("(?im)^From:\\s", 2)[0];
        for (String line : currentMessage.split("\\R")) {
            String value = line.replaceAll("\\s+", " ").strip();
            // Lines over 120 characters are skipped so a body sentence that mentions "professor"
            // is not returned as a title. The first matching line wins.
            if (value.length() <= 120 && java.util.regex.Pattern.compile(
                    "(?i)\\b(professor|instructor|lecturer|advisor|adviser|"
                            + "teaching assistant|career counselor|program director)\\b")
                    .matcher(value).find()) {
                return value;
            }
        }
        return "";
    }

    /** Campus domains are derived from the configured institution and Blackboard host, not from message text. */
    private Set<String> trustedMailDomains() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Non-alphanumerics are removed before comparing, so "University of Rochester" becomes
        // "universityofrochester".
        String id = academicProfile.institutionId().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        String name = academicProfile.institutionName().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        if (id.equals("rochester") || name.equals("universityofrochester")) {
            result.add("rochester.edu");
        }
        // The Blackboard host is added as an exact host. A missing or blank host adds nothing.
        preferredBlackboardBaseUri()
                .map(URI::getHost)
                .filter(value -> value != null && !value.isBlank())
                .ifPresent(host -> result.add(host.toLowerCase(Locale.ROOT)));
        // An immutable copy is returned. When nothing matches, the set is empty and no domain is
        // trusted.
        return Set.copyOf(result);
    }

    private boolean confirmedSender(String detailsJson, String address) {
        if (address.isBlank()) {
            return false;
        }
        String key = confirmedSenderKey(detailsJson, address);
        // A missing or non-"true" setting means not confirmed.
        return metadata(key).map(Boolean::parseBoolean).orElse(false);
    }

    private static String confirmedSenderKey(String detailsJson, String address) {
        String account = firstText(mailMetadata(detailsJson), "accountKey", "accountId", "mailbox")
                .orElse("");
        // The key hashes the lowercase account and address joined by a newline, so the raw address
        // does not appear in the key and each account's confirmation is kept apart.
        return "mail.trust.sender." + sha256Text(account.toLowerCase(Locale.ROOT)
                + "\n" + address.toLowerCase(Locale.ROOT));
    }

    private static String sha256Text(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            throw new IllegalStateException("来源标识生成失败", failure);
        }
    }

    private static boolean mailHasAttachments(String detailsJson) {
        JsonNode metadata = mailMetadata(detailsJson);
        // Any one of three signals counts as having an attachment: the flag, a non-empty name
        // list, or the coverage marker.
        return metadata.path("hasAttachments").asBoolean(false)
                || (metadata.path("attachmentNames").isArray() && !metadata.path("attachmentNames").isEmpty())
                || metadata.path("norlaTor").path("coverage").path("attachmentAvailable").asBoolean(false);
    }

    private static String relationshipLabel(MailTrustAssessment trust, String evidence) {
        String lower = evidence == null ? "" : evidence.toLowerCase(Locale.ROOT);
        String address = trust.address().toLowerCase(Locale.ROOT);
        if (address.endsWith("@iso.rochester.edu")
                || containsAny(lower, "international services office", "iso rochester")) {
            return "学校国际学生服务机构，负责入学、签证与到校手续";
        }
        // For organisations, only office labels are tried; person roles apply only to other entity
        // kinds.
        if ("ORGANIZATION".equals(trust.entityKind())) {
            if (containsAny(lower, "career center", "career management", "benet career", "职业发展")) {
                return "Career Center";
            }
            if (containsAny(lower, "registrar", "admissions", "financial aid", "international services",
                    "教务", "招生")) {
                return "学校行政机构";
            }
            if (containsAny(lower, "information technology", "help desk", "school it", "学校 it")) {
                return "学校 IT";
            }
            return "机构联系人（具体职能不确定）";
        }
        if (containsAny(lower, "professor", "faculty", "instructor", "教授")) {
            return "教授（不确定：仅有邮件表述）";
        }
        if (containsAny(lower, "academic advisor", "academic adviser", "faculty advisor", "advisor", "adviser")) {
            return "Advisor（不确定：仅有邮件表述）";
        }
        // TA is matched as a whole word against the original text, so words like "data" do not
        // match.
        if (java.util.regex.Pattern.compile("(?i)(?:teaching assistant|\\bTA\\b|助教)").matcher(
                evidence == null ? "" : evidence).find()) {
            return "TA（不确定：仅有邮件表述）";
        }
        if (containsAny(lower, "classmate", "同学")) {
            return "同学（不确定：仅有邮件表述）";
        }
        return "已确认联系人（具体关系不确定）";
    }

    /** Produces concise subjects instead of treating an email subject as an authoritative biography. */
    private static String contactTopics(
            String evidence, List<Course> relatedCourses, String latestTitle) {
        String lower = evidence == null ? "" : evidence.toLowerCase(Locale.ROOT);
        LinkedHashSet<String> topics = new LinkedHashSet<>();
        if (containsAny(lower, "f-1", "visa", "i-20", "sevis", "immigration", "签证", "移民")) {
            topics.add("F-1 签证、I-20 / SEVIS 与移民手续");
        }
        if (containsAny(lower, "arrival", "check-in", "late arrival", "report arrival", "到校", "报到", "晚到")) {
            topics.add("到校时间、报到与移民签到");
        }
        if (containsAny(lower, "admission", "admitted", "enrollment", "录取", "入学", "注册")) {
            topics.add("录取后的入学与注册问题");
        }
        if (containsAny(lower, "career", "internship", "resume", "interview", "职业", "实习", "简历", "面试")) {
            topics.add("求职、实习与职业发展");
        }
        // At most two related courses are added, after the keyword topics, and the joined result
        // keeps only three topics.
        relatedCourses.stream().limit(2)
                .map(course -> "课程“" + course.title() + "”")
                .forEach(topics::add);
        // The subject is used only when nothing else matched, so a subject line never overrides
        // the topics found in the text.
        if (topics.isEmpty() && latestTitle != null && !latestTitle.isBlank()) {
            topics.add("最近围绕“" + conciseContactSubject(latestTitle) + "”联系");
        }
        return topics.stream().limit(3).collect(Collectors.joining("；"));
    }

}

/*
 * Pulls a course reference from a metadata JSON object: a courseRemoteId that must be 1 to 160
 * letters, digits or ._:- after stripping, plus an optional courseTitle. Malformed JSON or a bad
 * id gives an empty Optional instead of an exception.
 */
package cn.norlator.student;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.regex.Pattern;

final class BlackboardCourseMetadata {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern SAFE_REMOTE_ID =
            Pattern.compile("[A-Za-z0-9._:-]{1,160}");

    record Reference(String remoteId, String title) {}

    private BlackboardCourseMetadata() {}

    static Optional<Reference> parse(String metadataJson) {
        try {
            // A null input is read as an empty object, so it has no id and gives an empty result.
            JsonNode root = JSON.readTree(metadataJson == null ? "{}" : metadataJson);
            JsonNode idNode = root.get("courseRemoteId");
            if (idNode == null || !idNode.isTextual()) return Optional.empty();
            String remoteId = idNode.textValue().strip();
            if (!SAFE_REMOTE_ID.matcher(remoteId).matches()) return Optional.empty();
            JsonNode titleNode = root.get("courseTitle");
            String title = titleNode != null && titleNode.isTextual()
                    ? normalizeTitle(titleNode.textValue()) : "";
            return Optional.of(new Reference(remoteId, title));
        } catch (Exception invalid) {
            return Optional.empty();
        }
    }

    private static String normalizeTitle(String value) {
        if (value == null) return "";
        // Control characters other than CR, LF and tab are removed, whitespace runs become one
        // space, and the title is cut to 240 characters and stripped again.
        String title = value.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "")
                .replaceAll("\\s+", " ")
                .strip();
        return title.length() > 240 ? title.substring(0, 240).strip() : title;
    }
}

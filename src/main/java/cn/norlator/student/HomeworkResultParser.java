/*
 * Splits a tutor reply into titled sections for display. A line recognized as a heading starts a
 * new section, and text before the first heading is titled "解题思路". If no heading appears and the
 * single section holds blank-line breaks, the reply is split into paragraph sections instead.
 */
package cn.norlator.student;

import java.util.ArrayList;
import java.util.List;

final class HomeworkResultParser {
    private HomeworkResultParser() { }

    static List<StudentApplication.HomeworkResultSection> splitHomeworkResult(String raw) {
        String normalized = raw == null ? "" : raw.replace("\r\n", "\n").strip();
        if (normalized.isBlank()) return List.of();
        List<StudentApplication.HomeworkResultSection> result = new ArrayList<>();
        String title = "解题思路"; StringBuilder body = new StringBuilder(); boolean sawHeading = false;
        for (String line : normalized.split("\n")) {
            String stripped = line.strip();
            String next = homeworkHeading(stripped);
            if (next != null) {
                // A heading whose body is still empty drops the pending title, so consecutive
                // headings keep only the last one.
                if (!body.isEmpty()) result.add(new StudentApplication.HomeworkResultSection(title, body.toString().strip()));
                title = next; body.setLength(0); sawHeading = true;
            } else {
                if (!body.isEmpty()) body.append('\n');
                body.append(line);
            }
        }
        if (!body.isEmpty()) result.add(new StudentApplication.HomeworkResultSection(title, body.toString().strip()));
        // For example, "a\n\nb" becomes sections "先看思路" with body "a" and "步骤 2" with body "b".
        if (!sawHeading && result.size() == 1 && result.getFirst().body().contains("\n\n")) {
            result.clear(); int index = 1;
            for (String paragraph : normalized.split("\n\\s*\n")) {
                if (!paragraph.isBlank()) result.add(new StudentApplication.HomeworkResultSection(index == 1 ? "先看思路" : "步骤 " + index, paragraph.strip()));
                index++;
            }
        }
        return List.copyOf(result);
    }

    private static String homeworkHeading(String line) {
        // Headings are either 【…】 with 1 to 24 inner characters, or Markdown # to ### followed by
        // whitespace.
        if (line.matches("【[^】]{1,24}】")) return line.substring(1, line.length() - 1);
        if (line.matches("#{1,3}\\s+.+")) return line.replaceFirst("^#{1,3}\\s+", "").strip();
        return null;
    }
}

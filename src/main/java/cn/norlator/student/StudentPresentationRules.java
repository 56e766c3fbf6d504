package cn.norlator.student;

import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.HomeworkTutorMode;

import java.util.Comparator;
import java.util.List;

/** Pure presentation decisions kept outside JavaFX widgets for stable local tests. */
final class StudentPresentationRules {
    private StudentPresentationRules() {}

    /** Earliest deadlines first, at most {@code limit} of them. */
    static List<Assignment> nextUpcomingDeadlines(List<Assignment> assignments, int limit) {
        if (assignments == null || assignments.isEmpty() || limit <= 0) {
            return List.of();
        }
        // Null or empty input and a non-positive limit all give an empty list.
        return assignments.stream().sorted(Comparator.comparing(Assignment::dueAt)).limit(limit).toList();
    }

    /** Course materials when learning assets exist, otherwise the classroom. */
    static String continuationPageWithoutFocus(boolean hasLearningAssets) {
        return hasLearningAssets ? "course-materials" : "classroom";
    }

    /** Textual workspace heights follow real result length inside a conservative viewport bound. */
    static int adaptiveTextRows(String text, int minimumRows, int maximumRows, int charactersPerRow) {
        // Bad bounds throw even when the text is empty.
        if (minimumRows < 1 || maximumRows < minimumRows || charactersPerRow < 1) {
            throw new IllegalArgumentException("invalid adaptive text bounds");
        }
        if (text == null || text.isBlank()) {
            return minimumRows;
        }
        int rows = 0;
        // Limit -1 keeps trailing empty lines, and each line takes at least one row. At 42 per
        // row, 85 code points take 3 rows.
        for (String line : text.split("\\R", -1)) {
            int characters = line.codePointCount(0, line.length());
            rows += Math.max(1, (characters + charactersPerRow - 1) / charactersPerRow);
        }
        return Math.max(minimumRows, Math.min(maximumRows, rows));
    }

    /** Converts the text's row count into a height capped at 300. */
    static double adaptiveResultHeight(String text) {
        int rows = adaptiveTextRows(text, 3, 11, 42);
        // The maximum is 11 rows: 72 + 11 * 19 = 281, so the 300 cap does not come into effect.
        return Math.min(300.0, 72.0 + rows * 19.0);
    }

    /** Tutor modes shown in the homework workspace. */
    static List<HomeworkTutorMode> visibleHomeworkTutorModes() {
        return List.of(HomeworkTutorMode.LEARN, HomeworkTutorMode.VERIFY);
    }

    /** Labels of the homework loop's steps. */
    static List<String> homeworkCoreSteps() {
        return List.of("1 给资料或题目", "2 出题或讲解", "3 回答", "4 批改与解惑", "5 继续追问");
    }

    /** Shows the tray menu on a popup trigger or a button 1 or 3 click. */
    static boolean shouldShowTrayMenu(int button, boolean popupTrigger) {
        return popupTrigger || button == 1 || button == 3;
    }

    /** Two columns for mail details from a width of 900 upward. */
    static int mailDetailColumns(double contentWidth) {
        return contentWidth >= 900.0 ? 2 : 1;
    }

    /** Collapses repeated blank lines and strips trailing whitespace, keeping the original line order. */
    static String compactMailDisplay(String rawText) {
        if (rawText == null || rawText.isBlank()) {
            return "";
        }
        String normalized = rawText.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder result = new StringBuilder();
        boolean previousBlank = false;
        // Limit -1 keeps trailing blank lines so they collapse like the others before the final
        // strip.
        for (String line : normalized.split("\n", -1)) {
            boolean blank = line.isBlank();
            if (blank && previousBlank) {
                continue;
            }
            // A blank line still adds a newline, so one empty line is kept between paragraphs.
            if (!result.isEmpty()) {
                result.append('\n');
            }
            if (!blank) {
                result.append(line.stripTrailing());
            }
            previousBlank = blank;
        }
        return result.toString().strip();
    }

    /** Owner width minus 40, kept between 640 and 980; 900 when the width is unknown. */
    static double mailDetailWidth(double homeWidth) {
        if (!Double.isFinite(homeWidth) || homeWidth <= 0.0) {
            return 900.0;
        }
        // A width of 1200 gives 980; 500 gives 640.
        return Math.max(640.0, Math.min(980.0, homeWidth - 40.0));
    }

    /** Owner height minus 40, kept between 520 and 720; 680 when the height is unknown. */
    static double mailDetailHeight(double homeHeight) {
        if (!Double.isFinite(homeHeight) || homeHeight <= 0.0) {
            return 680.0;
        }
        return Math.max(520.0, Math.min(720.0, homeHeight - 40.0));
    }
}

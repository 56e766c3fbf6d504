package cn.norlator.infrastructure.migration;

import cn.norlator.core.student.LearningAsset;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Brings course files over from an older version's data folder, which it only ever reads. Only
 * study material is offered: source code, scripts, old automation, hidden files such as .env and
 * anything named like a cookie or token are never listed, so they cannot be selected.
 */
public final class LegacyDemoMigrationService {
    public record Candidate(String category, String relativePath, long size) {}

    private static final Map<String, String> CATEGORIES = Map.ofEntries(
            Map.entry("pdf", "课程文档"), Map.entry("docx", "课程文档"), Map.entry("pptx", "课程文档"),
            Map.entry("txt", "课程文档"), Map.entry("md", "课程文档"), Map.entry("csv", "课程文档"),
            Map.entry("png", "图片"), Map.entry("jpg", "图片"), Map.entry("jpeg", "图片"),
            Map.entry("wav", "录音"), Map.entry("mp3", "录音"), Map.entry("m4a", "录音"),
            Map.entry("mp4", "视频"), Map.entry("eml", "邮件"));
    private static final Pattern SECRET_NAME = Pattern.compile("(?i).*(cookie|token|secret|credential|password).*");

    private final Path root;

    public LegacyDemoMigrationService(Path root) {
        // A normalised absolute root, so preview paths resolve back against the same folder.
        this.root = root.toAbsolutePath().normalize();
    }

    /** Sorted by path; the student picks from these, nothing is preselected. */
    public List<Candidate> preview() throws IOException {
        List<Candidate> candidates = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                Path relative = root.relativize(file);
                String name = relative.getFileName().toString().toLowerCase(Locale.ROOT);
                // The extension after the last dot, e.g. "Notes.PDF" gives "pdf"; a name without a
                // dot is looked up as a whole.
                String category = CATEGORIES.get(name.substring(name.lastIndexOf('.') + 1));
                // Checks the file and each parent folder of its relative path, so anything under a
                // folder such as .git is excluded.
                boolean hidden = Stream.iterate(relative, p -> p != null, Path::getParent)
                        .anyMatch(p -> p.getFileName().toString().startsWith("."));
                // Offered only with a listed extension, outside hidden folders and with none of
                // the secret words in the name, e.g. "session-token.txt" is left out.
                if (category != null && !hidden && !SECRET_NAME.matcher(name).matches()) {
                    candidates.add(new Candidate(category, relative.toString(), Files.size(file)));
                }
            }
        }
        return candidates;
    }

    /** Imports (encrypted copies of) the chosen files; a path not in the preview is refused. */
    public List<LearningAsset> importSelected(String courseId, List<Candidate> selected,
                                              AcademicAssetService assets) throws IOException {
        // Rebuilt at import time, so a path removed or renamed since the preview, or one reaching
        // outside root, is refused too.
        Set<String> offered = preview().stream().map(Candidate::relativePath).collect(Collectors.toSet());
        List<LearningAsset> imported = new ArrayList<>();
        for (Candidate candidate : selected) {
            // Refusal stops the loop; files imported before it stay imported.
            if (!offered.contains(candidate.relativePath())) {
                throw new IllegalArgumentException("不在可迁移清单中：" + candidate.relativePath());
            }
            // The stable id is the relative path with a "legacy:" prefix.
            imported.add(assets.importFile(courseId, "LEGACY_IMPORT", "legacy:" + candidate.relativePath(),
                    root.resolve(candidate.relativePath())).asset());
        }
        return imported;
    }
}

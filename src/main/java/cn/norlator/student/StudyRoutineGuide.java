/*
 * Builds a three-step study guide for a planned block that comes from a class-preparation or
 * class-review plan, and returns empty for any other block. Prep and review guides differ in their
 * steps, page id and action label. Both list up to three recent source titles taken from assets of
 * the block's course.
 */
package cn.norlator.student;

import cn.norlator.core.student.LearningAsset;
import cn.norlator.store.StudentDataRepository;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class StudyRoutineGuide {
  /**
   * Asset kinds that come from class sessions; review guides prefer these, and prep guides prefer
   * all other kinds.
   */
  private static final Set<String> CLASS_OUTCOMES = Set.of(
      "CLASSROOM_LIVE", "COURSE_VIDEO", "RECORDING_IMPORT", "LEGACY_CLASSROOM_READONLY");

  private StudyRoutineGuide() {}

  public static Optional<Guide> forBlock(StudentDataRepository.PlannedStudyBlock block,
                                         List<LearningAsset> availableAssets) {
    if (block == null) return Optional.empty();
    boolean prep = "CLASS_PREP_PLAN".equals(block.sourceKind());
    boolean review = "CLASS_REVIEW_PLAN".equals(block.sourceKind());
    if (!prep && !review) return Optional.empty();
    // A null asset list is treated as empty, so the guide still comes back, just with no source
    // titles.
    var assets = availableAssets == null ? List.<LearningAsset>of() : availableAssets;
    var sourceTitles = selectSources(block.courseId(), assets, review);
    if (prep) return Optional.of(new Guide(
        "按这三步预习",
        List.of("先看本课资料的标题、目录和重点，限定 15 分钟；没有资料时先核对 Blackboard 本课材料。",
            "用自己的话写下 3 个核心术语及其关系，把不懂处加入不懂清单。",
            "准备 2 个课堂要验证的问题，再用一句英文概括你预计的本节主线。"),
        sourceTitles, "course-materials", "打开本课资料"));
    return Optional.of(new Guide(
        "按这三步复习",
        List.of("先合上资料，用 5 分钟写出本节 3 个结论和 1 个例子。",
            "打开最近课堂逐字稿、概括和下方本课资料，只纠正遗漏，不重抄。",
            "把仍答不出的点加入不懂清单，完成 3 个自测问题后再标记完成。"),
        sourceTitles, "classroom", "进入复习与历史"));
  }

  private static List<String> selectSources(String courseId, List<LearningAsset> assets, boolean review) {
    // The inbox course never gets source titles.
    if ("course-inbox".equals(courseId)) return List.of();
    // Keeps only available assets of this course, dropping calendar files whether they are marked
    // by media type or by an .ics file name.
    var sameCourse = assets.stream().filter(LearningAsset::available)
        .filter(asset -> asset.courseId().equals(courseId))
        .filter(asset -> !"text/calendar".equalsIgnoreCase(asset.mediaType()))
        .filter(asset -> !asset.originalFileName().toLowerCase(Locale.ROOT).endsWith(".ics"))
        .toList();
    var preferred = sameCourse.stream()
        .filter(asset -> review == CLASS_OUTCOMES.contains(asset.sourceKind()))
        .toList();
    // Falls back to every same-course asset when none are on the preferred side.
    var candidates = preferred.isEmpty() ? sameCourse : preferred;
    var titles = new LinkedHashSet<String>();
    // Sorts newest first and keeps the first three distinct titles: A, A, B, C, D gives A, B, C,
    // because a repeated title takes no slot.
    candidates.stream().sorted(Comparator.comparing(LearningAsset::importedAt).reversed())
        .map(LearningAsset::title)
        .forEach(title -> { if (titles.size() < 3) titles.add(title); });
    return List.copyOf(titles);
  }

  public record Guide(String heading, List<String> steps, List<String> sourceTitles,
                      String pageId, String actionLabel) {
    /**
     * Copies both lists into unmodifiable ones; List.copyOf throws on a null list or a null
     * element.
     */
    public Guide {
      steps = List.copyOf(steps);
      sourceTitles = List.copyOf(sourceTitles);
    }
  }
}

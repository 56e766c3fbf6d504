/*
 * Creates, lists and rates mistake review cards; every storage step is delegated to the
 * learning-loop repository, and every timestamp comes from the injected Clock instead of the
 * system time.
 */
package cn.norlator.student;

import cn.norlator.core.student.ReviewCardView;
import cn.norlator.core.student.ReviewRating;
import cn.norlator.store.LearningLoopRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class MistakeReviewService {
    private final LearningLoopRepository repo;
    private final Clock clock;
    public MistakeReviewService(LearningLoopRepository repo, Clock clock) { this.repo = repo; this.clock = clock; }
    public ReviewCardView create(String course, String q, String wrong, String misconception, String method, boolean unlocked) {
        Instant now = Instant.now(clock);
        // Each card gets a fresh random id prefixed "review-", the fixed source "homework", the
        // literal 0, and one instant for both timestamps; it is saved with that instant before
        // being returned.
        ReviewCardView card = new ReviewCardView("review-" + UUID.randomUUID(), course, q, wrong, misconception, method, "homework", unlocked, 0, now, now);
        repo.saveReview(card, now); return card;
    }
    public List<ReviewCardView> due(String course) { return repo.dueReviews(course, Instant.now(clock)); }
    public void rate(String id, ReviewRating rating) { repo.rate(id, rating, Instant.now(clock)); }
}

/*
 * Immutable snapshot for the paired phone, made of a creation time plus three lists of titled,
 * levelled items. The compact constructors turn null lists and details into empty values and
 * reject items lacking a title, timestamp or level.
 */
package cn.norlator.student;

import java.time.Instant;
import java.util.List;

/** Small snapshot for the paired mobile display. */
public record MobileCompanionOverview(Instant generatedAt, List<MobileCompanionOverview.Item> alerts,
                                      List<MobileCompanionOverview.Item> deadlines,
                                      List<MobileCompanionOverview.Item> announcements) {
    public MobileCompanionOverview {
        if (generatedAt == null) throw new IllegalArgumentException("mobile overview time is required");
        // Null lists become empty and others are copied, so later changes to the caller's lists
        // don't show here; List.copyOf also rejects null items.
        alerts = alerts == null ? List.of() : List.copyOf(alerts);
        deadlines = deadlines == null ? List.of() : List.copyOf(deadlines);
        announcements = announcements == null ? List.of() : List.copyOf(announcements);
    }

    public static MobileCompanionOverview empty() {
        // The epoch stands in as the time because generatedAt may not be null.
        return new MobileCompanionOverview(Instant.EPOCH, List.of(), List.of(), List.of());
    }

    public enum Level { NORMAL, WARNING, DANGER }

    public record Item(String title, String detail, Instant timestamp, Level level) {
        public Item {
            if (title == null || title.isBlank() || timestamp == null || level == null) {
                throw new IllegalArgumentException("mobile overview item is invalid");
            }
            // A null detail is stored as an empty string, whereas a blank title is rejected above.
            detail = detail == null ? "" : detail;
        }
    }
}

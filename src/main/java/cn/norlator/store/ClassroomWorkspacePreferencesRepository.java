/*
 * Keeps the classroom workspace settings as one record under the preference name
 * "classroom-workspace", so load and save always address the same stored value. The record is
 * immutable: callers change it through the with methods, which copy every field and replace one
 * group, and then pass the copy to save.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.student.ClassroomExecutionPolicy.Engine;

/** Classroom engine choices and the width and state of the right-hand reminders rail. */
public final class ClassroomWorkspacePreferencesRepository {
    private final PreferenceStore store;

    public ClassroomWorkspacePreferencesRepository(LocalDatabase database, ProductId product) {
        store = new PreferenceStore(database, product);
    }

    public Preferences load() {
        // When nothing is stored yet, all three steps are on, a plain recording copy is kept, the
        // rail is 320 wide, and the rail starts collapsed.
        return store.load("classroom-workspace", Preferences.class)
                .orElse(new Preferences(true, 320.0, false));
    }

    public void save(Preferences preferences) {
        store.save("classroom-workspace", preferences);
    }

    /** Engines stay LOCAL or CLOUD; the enabled flags say whether each step runs at all. */
    public record Preferences(boolean transcriptionEnabled, Engine transcriptionEngine,
                              boolean translationEnabled, Engine translationEngine,
                              boolean summaryEnabled, Engine summaryEngine,
                              boolean keepPlainRecordingCopy, double rightWidth, boolean rightExpanded) {
        /** All steps on: transcription on this machine, translation and summary in the cloud. */
        public Preferences(boolean keepPlainRecordingCopy, double rightWidth, boolean rightExpanded) {
            // Fixes the six step fields here and leaves only the recording copy and the rail
            // settings to the caller.
            this(true, Engine.LOCAL, true, Engine.CLOUD, true, Engine.CLOUD,
                    keepPlainRecordingCopy, rightWidth, rightExpanded);
        }

        /**
         * Replaces all six step fields together and keeps the recording copy and rail as they
         * were, so changing an engine never resets the rail.
         */
        public Preferences withEngines(boolean transcriptionOn, Engine transcription, boolean translationOn,
                                       Engine translation, boolean summaryOn, Engine summary) {
            return new Preferences(transcriptionOn, transcription, translationOn, translation, summaryOn, summary,
                    keepPlainRecordingCopy, rightWidth, rightExpanded);
        }

        /**
         * Keeps every other field, so resizing the rail leaves the engine choices untouched.
         */
        public Preferences withRightWidth(double width) {
            return new Preferences(transcriptionEnabled, transcriptionEngine, translationEnabled, translationEngine,
                    summaryEnabled, summaryEngine, keepPlainRecordingCopy, width, rightExpanded);
        }

        public Preferences withRightExpanded(boolean expanded) {
            return new Preferences(transcriptionEnabled, transcriptionEngine, translationEnabled, translationEngine,
                    summaryEnabled, summaryEngine, keepPlainRecordingCopy, rightWidth, expanded);
        }
    }
}

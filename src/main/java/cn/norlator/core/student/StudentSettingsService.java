package cn.norlator.core.student;

import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.store.StudentFeaturePreferencesRepository;

/** Feature switches: saved first, then applied to the gates, so a failed save leaves everything as it was. */
public final class StudentSettingsService {
    private final StudentFeaturePreferencesRepository repository;
    private final TranslationGate translationGate;
    private final MailGate mailGate;
    /**
     * volatile so current() sees the latest preferences without taking the update lock.
     */
    private volatile StudentFeaturePreferences current;

    public StudentSettingsService(StudentFeaturePreferencesRepository repository,
                                 TranslationGate translationGate, MailGate mailGate) {
        this.repository = repository;
        this.translationGate = translationGate;
        this.mailGate = mailGate;
        // The gates are not touched here; they keep their constructor state until the first
        // update.
        this.current = repository.load();
    }

    public StudentFeaturePreferences current() {
        return current;
    }

    /**
     * synchronized so two updates cannot interleave and leave the gates matching a different save
     * than current.
     */
    public synchronized void update(StudentFeaturePreferences preferences) {
        repository.save(preferences);
        current = preferences;
        // Switching a gate off cancels the remote work it is running.
        translationGate.setEnabled(preferences.translationEnabled());
        mailGate.setEnabled(preferences.mailEnabled());
    }
}

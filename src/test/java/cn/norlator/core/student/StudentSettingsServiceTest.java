/*
 * Checks that turning translation off through the settings service saves the choice and also acts
 * on the running gates. Work already dispatched through the translation gate is cancelled and new
 * translation work is refused, while the mail gate keeps accepting. The gates and the repository
 * are built by hand so the test can observe each one.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.StudentFeaturePreferences;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.StudentFeaturePreferencesRepository;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudentSettingsServiceTest {
    @Test
    void disablingTranslationSavesTheChoiceAndClosesOnlyTheTranslationGate(@TempDir Path root) {
        try (LocalDatabase database = new LocalDatabase(root, ProductDefinitions.STUDENT)) {
            database.initialize().join();
            TranslationGate translation = new TranslationGate(true);
            MailGate mail = new MailGate(true);
            var service = new StudentSettingsService(new StudentFeaturePreferencesRepository(database), translation, mail);
            AtomicBoolean cancelled = new AtomicBoolean();
            // Dispatch is accepted while the gate is open, so this work is in flight when the
            // settings change.
            assertTrue(translation.dispatchNow(work("t-1", cancelled), RemoteOperationPolicy.approved()));

            service.update(new StudentFeaturePreferences(false, true));

            assertTrue(cancelled.get());
            assertFalse(translation.dispatchNow(work("t-2", cancelled), RemoteOperationPolicy.approved()));
            assertTrue(mail.dispatchNow(work("m-1", cancelled), RemoteOperationPolicy.approved()));
            assertEquals(new StudentFeaturePreferences(false, true), service.current());
            // A fresh repository on the same database reads back the saved choice, so it was
            // stored and not only kept by the service.
            assertEquals(service.current(), new StudentFeaturePreferencesRepository(database).load());
        }
    }

    private static CancellableFeatureWork work(String id, AtomicBoolean cancelled) {
        return new CancellableFeatureWork() {
            public String id() { return id; }
            public void start() {}
            public void cancel() { cancelled.set(true); }
        };
    }
}

/*
 * Tests TerminologyRepository: seeded and user-added terms, which terms are active for
 * translation, how reseeding treats user changes, hit counting, and search by keyword, domain and
 * status. Each test opens a fresh database and seeds two finance terms before it runs, and both
 * seeds are enabled for translation.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminologyRepositoryTest {
    @TempDir Path root;
    private LocalDatabase database;
    private TerminologyRepository terms;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        terms = new TerminologyRepository(database);
        terms.seed(List.of(seed("seed-finance-bond", "bond", "债券"), seed("seed-finance-loan", "loan", "贷款")));
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * The seed entries share domain and source details, take true and false for the two flags, and
     * have a creation time at the epoch.
     */
    private static TerminologyRepository.Entry seed(String id, String source, String target) {
        return new TerminologyRepository.Entry(id, source, target, "FINANCE", "CFPB", "https://example.org", true,
                false, Instant.EPOCH);
    }

    private List<String> ids(String keyword, String domain, String status) {
        return terms.search(keyword, domain, status).stream().map(TerminologyRepository.Entry::id).toList();
    }

    @Test
    void onlyActiveTermsReachTranslationAndUserChangesSurviveReseeding() {
        // A SUGGESTED term stays out of enabledTerms, while a DO_NOT_TRANSLATE term maps to
        // itself.
        terms.save(null, "midterm exam", "期中考试", "COURSE_ACADEMIC", "SUGGESTED", "");
        terms.save(null, "OPT", "OPT", "VISA_IMMIGRATION", "DO_NOT_TRANSLATE", "");
        assertEquals(Map.of("bond", "债券", "loan", "贷款", "OPT", "OPT"), terms.enabledTerms());

        // Reseeding applies the new bond target but does not enable loan again after the user
        // disabled it.
        terms.setStatus(List.of("seed-finance-loan"), "DISABLED");
        terms.seed(List.of(seed("seed-finance-bond", "bond", "债券（新）"), seed("seed-finance-loan", "loan", "借款")));
        assertEquals(Map.of("bond", "债券（新）", "OPT", "OPT"), terms.enabledTerms());

        // Matching ignores case, so The Bond counts. bond is hit once in each text, two in total.
        terms.recordHits("The Bond and the loan");
        terms.recordHits("bond yield");
        var byId = terms.list().stream().collect(java.util.stream.Collectors.toMap(
                TerminologyRepository.Entry::id, TerminologyRepository.Entry::hitCount));
        assertEquals(2L, byId.get("seed-finance-bond"));
        assertEquals(0L, byId.get("seed-finance-loan"));  // disabled terms do not count hits
    }

    @Test
    void searchFiltersAndSavingTheSameTermAgainUpdatesIt() {
        // Saving Bond with no id differs from the seed only in case, so it updates the seed
        // instead of adding a term. The count stays 2 and the seed's id and source label are kept.
        terms.save(null, "Bond", "公债", "FINANCE", "CONFIRMED", "政府发行");
        assertEquals(2, terms.list().size());
        var bond = terms.search("公债", null, null).getFirst();
        assertEquals("seed-finance-bond", bond.id());
        assertEquals("CFPB", bond.sourceLabel());
        terms.save(bond.id(), "bond", "债券", "FINANCE", false);
        assertEquals("政府发行", terms.search("bond", null, null).getFirst().note());  // a null note keeps it

        terms.save(null, "assignment", "作业", "COURSE_ACADEMIC", "SUGGESTED", "看课程大纲");
        // An empty keyword and a null status filter nothing, so both finance seeds match.
        assertEquals(List.of("seed-finance-bond", "seed-finance-loan"), ids("", "FINANCE", null));
        // The false flag in the previous save left the bond term DISABLED.
        assertEquals(List.of("seed-finance-bond"), ids(null, null, "DISABLED"));
        assertEquals(1, ids("大纲", "COURSE_ACADEMIC", "SUGGESTED").size());
        assertEquals(List.of(), ids("大纲", "FINANCE", null));
        // Keyword matching ignores case, and loan is still CONFIRMED.
        assertEquals(List.of("seed-finance-loan"), ids("LOAN", null, "CONFIRMED"));
        // A blank source term is rejected.
        assertThrows(IllegalArgumentException.class, () -> terms.save(null, " ", "空", "CUSTOM", true));
    }
}

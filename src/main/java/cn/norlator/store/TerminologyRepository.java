package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The English–Chinese translation glossary: built-in seed terms plus the student's own. One English
 * term appears once per domain; anything the student touches is user-maintained and no later seed
 * update overwrites it.
 */
public final class TerminologyRepository {
    public static final Set<String> DOMAINS =
            Set.of("FINANCE", "ACADEMIC_ADMIN", "VISA_IMMIGRATION", "COURSE_ACADEMIC", "CUSTOM");
    /** DO_NOT_TRANSLATE terms are kept in English; DISABLED and SUGGESTED ones are not used yet. */
    public static final Set<String> STATUSES = Set.of("SUGGESTED", "CONFIRMED", "DISABLED", "DO_NOT_TRANSLATE");

    public record Entry(String id, String sourceTerm, String targetTerm, String domain, String sourceLabel,
                        String sourceUrl, String status, boolean userMaintained, Instant updatedAt, String note,
                        long hitCount) {
        /** A new entry: enabled ones are CONFIRMED, others DISABLED; no note and no hits yet. */
        public Entry(String id, String sourceTerm, String targetTerm, String domain, String sourceLabel,
                     String sourceUrl, boolean enabled, boolean userMaintained, Instant updatedAt) {
            this(id, sourceTerm, targetTerm, domain, sourceLabel, sourceUrl, enabled ? "CONFIRMED" : "DISABLED",
                    userMaintained, updatedAt, "", 0);
        }

        /** Whether translations use the term. */
        public boolean active() {
            return "CONFIRMED".equals(status) || "DO_NOT_TRANSLATE".equals(status);
        }
    }

    /**
     * Must list the same statuses as Entry.active(). The surrounding spaces let it sit between
     * WHERE and AND with no extra padding.
     */
    private static final String ACTIVE = " status IN ('CONFIRMED','DO_NOT_TRANSLATE') ";
    /**
     * Column order fixes the indexes read in entry(), so the two must change together.
     */
    private static final String COLUMNS = "SELECT id,source_term,target_term,domain,source_label,source_url,status,"
            + "user_maintained,updated_at,note,hit_count FROM terminology_entries ";
    private static final String ORDER = " ORDER BY domain, source_term COLLATE NOCASE";

    private final LocalDatabase database;

    public TerminologyRepository(LocalDatabase database) {
        this.database = database;
    }

    /** Adds new seed terms and refreshes old ones, except where the student has changed the term. */
    public void seed(List<Entry> entries) {
        write(c -> {
            for (Entry e : entries) {
                // A stored row is refreshed only while its own user_maintained is 0. The refresh
                // leaves domain, note and hit_count as stored, so counted hits survive a reseed.
                // The final ON CONFLICT DO NOTHING skips a row that clashes on any uniqueness rule
                // other than id.
                update(c, "INSERT INTO terminology_entries(id,source_term,target_term,domain,source_label,source_url,"
                                + "status,user_maintained,updated_at,note,hit_count) VALUES (?,?,?,?,?,?,?,?,?,?,0)"
                                + " ON CONFLICT(id) DO UPDATE SET source_term=excluded.source_term,"
                                + " target_term=excluded.target_term, source_label=excluded.source_label,"
                                + " source_url=excluded.source_url, status=excluded.status,"
                                + " updated_at=excluded.updated_at WHERE user_maintained=0"
                                + " ON CONFLICT DO NOTHING",
                        e.id(), e.sourceTerm(), e.targetTerm(), e.domain(), e.sourceLabel(), e.sourceUrl(),
                        e.status(), e.userMaintained(), e.updatedAt(), e.note());
            }
            return 0;
        });
    }

    /** English term to the wording a translation must use; DO_NOT_TRANSLATE terms map to themselves. */
    public Map<String, String> enabledTerms() {
        // Keys are compared exactly, so case variants stay separate keys. When one English term is
        // active in several domains, the row read last supplies the wording.
        Map<String, String> terms = new LinkedHashMap<>();
        // User-maintained terms come last, so they win over a seed with the same English term.
        for (Entry e : read(COLUMNS + "WHERE" + ACTIVE + "ORDER BY user_maintained, updated_at"))
            terms.put(e.sourceTerm(), "DO_NOT_TRANSLATE".equals(e.status()) ? e.sourceTerm() : e.targetTerm());
        return terms;
    }

    /** Counts one hit for each active term that occurs in the translated text. */
    public void recordHits(String text) {
        // A matching term gains one hit per call, however often it occurs in the text.
        write(c -> update(c, "UPDATE terminology_entries SET hit_count=hit_count+1 WHERE" + ACTIVE
                + "AND instr(lower(?), lower(source_term))>0", text));
    }

    public List<Entry> list() {
        return read(COLUMNS + ORDER);
    }

    /** A blank keyword or a null domain or status leaves that filter out. */
    public List<Entry> search(String keyword, String domain, String status) {
        // A null keyword becomes empty, and the ?='' test then switches the keyword filter off.
        // Positional parameters cannot be reused, so each filter value is bound twice.
        String key = keyword == null ? "" : keyword.strip();
        return read(COLUMNS + "WHERE (?='' OR instr(lower(source_term||' '||target_term||' '||source_label||' '||note),"
                + " lower(?))>0) AND (? IS NULL OR domain=?) AND (? IS NULL OR status=?)" + ORDER,
                key, key, domain, domain, status, status);
    }

    public void save(String id, String sourceTerm, String targetTerm, String domain, boolean enabled) {
        // The null note keeps whatever note is already stored.
        save(id, sourceTerm, targetTerm, domain, enabled ? "CONFIRMED" : "DISABLED", null);
    }

    /**
     * A null id adds a term, or updates the one with the same English term in that domain. A null note
     * keeps the stored one.
     */
    public void save(String id, String sourceTerm, String targetTerm, String domain, String status, String note) {
        String source = sourceTerm == null ? "" : sourceTerm.strip();
        String target = targetTerm == null ? "" : targetTerm.strip();
        if (source.isEmpty() || target.isEmpty()) throw new IllegalArgumentException("请填写英文术语和推荐中文");
        // A null id becomes, through coalesce, the id of the same English term in that domain,
        // compared without regard to case, or else a fresh user- id. An existing id turns the
        // insert into the DO UPDATE. The update keeps the stored source_label and source_url, so
        // an edited seed term keeps its origin. Arguments follow the placeholders in order, with
        // note bound twice.
        write(c -> update(c, "INSERT INTO terminology_entries(id,source_term,target_term,domain,source_label,"
                        + "source_url,status,user_maintained,updated_at,note,hit_count)"
                        + " VALUES (coalesce(?,(SELECT id FROM terminology_entries WHERE domain=? AND source_term=?"
                        + " COLLATE NOCASE),?),?,?,?,'用户维护','',?,1,?,coalesce(?,''),0)"
                        + " ON CONFLICT(id) DO UPDATE SET source_term=excluded.source_term,"
                        + " target_term=excluded.target_term, domain=excluded.domain, status=excluded.status,"
                        + " user_maintained=1, updated_at=excluded.updated_at, note=coalesce(?,note)",
                id, domain, source, "user-" + UUID.randomUUID(), source, target, domain, status, Instant.now(),
                note, note));
    }

    public void setStatus(List<String> ids, String status) {
        // Marking rows user-maintained keeps a later seed() from reverting the status. An id with
        // no row changes nothing.
        write(c -> {
            for (String id : ids)
                update(c, "UPDATE terminology_entries SET status=?, user_maintained=1, updated_at=? WHERE id=?",
                        status, Instant.now(), id);
            return 0;
        });
    }

    private void write(LocalDatabase.SqlFunction<Integer> function) {
        StoreSql.write(database, function);
    }

    private List<Entry> read(String sql, Object... args) {
        return StoreSql.read(database, sql, TerminologyRepository::entry, args);
    }

    private static Entry entry(ResultSet rows) throws SQLException {
        return new Entry(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5),
                rows.getString(6), rows.getString(7), rows.getBoolean(8), instant(rows, 9), rows.getString(10),
                rows.getLong(11));
    }
}

package cn.norlator.store;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

import cn.norlator.core.student.AssetLocator;
import cn.norlator.core.student.LearningAsset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Imported learning assets and the text parts extracted from them or added later (notes,
 * transcripts, summaries). The encrypted originals live under the asset root; this keeps only
 * where they are and what was read out of them.
 */
public final class AssetCatalogRepository {
    /** locatorKind is the locator's type (MediaRange, ImageRegion), locatorValue its canonical text. */
    public record StoredPart(int ordinal, String kind, String language, String text, String locatorKind,
                             String locatorValue, double confidence) {}

    public record NewUserPart(String kind, String language, String text, AssetLocator locator, double confidence) {}

    /** exactEvidenceKey is the same for hits at one place in one content, so they count as one piece of evidence. */
    public record SearchHit(String assetId, String title, String stableSourceId, String contentHash, String partId,
                            int partOrdinal, String partKind, String locatorKind, String locatorValue, String snippet,
                            String exactEvidenceKey) {}

    public record RuleSourceCandidate(String assetId, String courseId, String title, String sourceKind,
                                      String plaintextSha256, Instant importedAt, boolean available) {}

    public record OpenSource(boolean available, boolean quarantined, String encryptedRelativePath,
                             String originalName) {}

    private static final String ASSET_COLUMNS = "id,course_id,title,source_kind,stable_source_id,original_file_name,"
            + "media_type,processing_state,available,imported_at,expires_at";
    private static final String HIT_COLUMNS = "SELECT a.id,a.title,a.stable_source_id,a.content_sha256,p.id,"
            + "p.ordinal,p.kind,p.locator_kind,p.locator_value,";

    private final LocalDatabase database;

    public AssetCatalogRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Records an imported asset with the parts read out of it, in one transaction, so an asset never
     * shows up without its text. Saving the same id again replaces the asset row and adds the parts.
     * For AcademicAssetService, which encrypts the original and extracts the parts first.
     */
    public void register(LearningAsset asset, String plaintextSha256, String encryptedRelativePath,
                         boolean quarantined, List<NewUserPart> parts) {
        StoreSql.write(database, c -> {
            // Replacing the asset row leaves its old parts in place. Registering an id again
            // appends the new parts after them instead of replacing them.
            update(c, "INSERT OR REPLACE INTO learning_assets(" + ASSET_COLUMNS + ",content_sha256,"
                            + "encrypted_relative_path,quarantined) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    asset.id(), asset.courseId(), asset.title(), asset.sourceKind(), asset.stableSourceId(),
                    asset.originalFileName(), asset.mediaType(), asset.processingState(), asset.available(),
                    asset.importedAt(), asset.expiresAt(), plaintextSha256, encryptedRelativePath, quarantined);
            // Parts are written in the same write as the asset row.
            return append(c, asset.id(), parts);
        });
    }

    /** Newest first. */
    public List<LearningAsset> listAssets() {
        // rowid breaks ties between assets imported at the same instant.
        return StoreSql.read(database, "SELECT " + ASSET_COLUMNS + " FROM learning_assets"
                + " ORDER BY imported_at DESC, rowid DESC", rows -> new LearningAsset(rows.getString(1),
                rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5), rows.getString(6),
                rows.getString(7), rows.getString(8), rows.getBoolean(9), instant(rows, 10), instant(rows, 11)));
    }

    public List<StoredPart> parts(String assetId) {
        return StoreSql.read(database, "SELECT ordinal,kind,language,text,locator_kind,locator_value,confidence"
                + " FROM asset_parts WHERE asset_id=? ORDER BY ordinal", rows -> new StoredPart(rows.getInt(1),
                rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5), rows.getString(6),
                rows.getDouble(7)), assetId);
    }

    public StoredPart appendUserPart(String assetId, String kind, String language, String text, AssetLocator locator,
                                     double confidence) {
        // One part in gives exactly one stored part back.
        return appendUserParts(assetId, List.of(new NewUserPart(kind, language, text, locator, confidence))).getFirst();
    }

    /** The parts follow the asset's last part in the given order. */
    public List<StoredPart> appendUserParts(String assetId, List<NewUserPart> parts) {
        return StoreSql.write(database, c -> append(c, assetId, parts));
    }

    public List<SearchHit> searchParts(String query, int limit) {
        return search(null, query, limit);
    }

    public List<SearchHit> searchPartsForCourse(String courseId, String query, int limit) {
        return search(courseId, query, limit);
    }

    /** READY assets, newest first; the caller decides which kinds fit (grading rules, grade sources). */
    public List<RuleSourceCandidate> ruleSourceCandidates() {
        return StoreSql.read(database, "SELECT id,course_id,title,source_kind,content_sha256,imported_at,available"
                        + " FROM learning_assets WHERE processing_state='READY' ORDER BY imported_at DESC, rowid DESC",
                rows -> new RuleSourceCandidate(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getString(5), instant(rows, 6), rows.getBoolean(7)));
    }

    public Optional<OpenSource> sourceForOpen(String assetId) {
        return StoreSql.read(database, "SELECT available,quarantined,encrypted_relative_path,original_file_name"
                        + " FROM learning_assets WHERE id=?", rows -> new OpenSource(rows.getBoolean(1),
                        rows.getBoolean(2), rows.getString(3), rows.getString(4)), assetId)
                .stream().findFirst();
    }

    private static List<StoredPart> append(Connection c, String assetId, List<NewUserPart> parts) throws SQLException {
        // Next ordinal after the asset's last part, or 0 for an asset without parts. Example:
        // ordinals 0 to 3 exist, so new parts get 4, 5 and so on.
        int ordinal = query(c, "SELECT coalesce(max(ordinal)+1,0) FROM asset_parts WHERE asset_id=?",
                rows -> rows.getInt(1), assetId).getFirst();
        List<StoredPart> stored = new ArrayList<>();
        for (NewUserPart part : parts) {
            String id = "part-" + UUID.randomUUID();
            // A part without a locator stores null kind and value. Otherwise the kind is the
            // locator class's simple name.
            StoredPart row = new StoredPart(ordinal++, part.kind(), part.language(), part.text(),
                    part.locator() == null ? null : part.locator().getClass().getSimpleName(),
                    part.locator() == null ? null : part.locator().canonical(), part.confidence());
            update(c, "INSERT INTO asset_parts(id,asset_id,ordinal,kind,language,text,locator_kind,locator_value,"
                            + "confidence) VALUES (?,?,?,?,?,?,?,?,?)", id, assetId, row.ordinal(), row.kind(),
                    row.language(), row.text(), row.locatorKind(), row.locatorValue(), row.confidence());
            // The text is written again to asset_part_text under the part id, which the MATCH
            // search reads. A part missing there is found only by the substring scan.
            update(c, "INSERT INTO asset_part_text(part_id,text) VALUES (?,?)", id, row.text());
            stored.add(row);
        }
        return stored;
    }

    /**
     * Parts of available assets containing every word of the query, best text match (lowest bm25)
     * first. Words under three characters, such as most Chinese terms, cannot use the trigram
     * index, so such a query falls back to a substring scan, newest asset first.
     */
    private List<SearchHit> search(String courseId, String query, int limit) {
        List<String> words = StoreSql.words(query);
        // A query with no words returns nothing without touching the database.
        if (words.isEmpty()) return List.of();
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder(HIT_COLUMNS);
        if (StoreSql.indexable(words)) {
            sql.append("snippet(asset_part_text,1,'','','…',24) FROM asset_part_text JOIN asset_parts p")
                    .append(" ON p.id=asset_part_text.part_id JOIN learning_assets a ON a.id=p.asset_id")
                    .append(" WHERE asset_part_text MATCH ? AND a.available=1");
            args.add(StoreSql.match(words));
        } else {
            // The snippet starts a little before the first word, so it shows the match.
            sql.append("substr(p.text,max(1,instr(p.text,?)-40),120) FROM asset_parts p")
                    .append(" JOIN learning_assets a ON a.id=p.asset_id WHERE a.available=1");
            // Bound first because the snippet's placeholder comes before the WHERE placeholders.
            // Arguments follow placeholder order throughout.
            args.add(words.getFirst());
            for (String word : words) {
                // Every word must occur, in any order; StoreSql.contains builds each pattern for
                // the backslash escape.
                sql.append(" AND p.text LIKE ? ESCAPE '\\'");
                args.add(StoreSql.contains(word));
            }
        }
        if (courseId != null) {
            sql.append(" AND a.course_id=?");
            args.add(courseId);
        }
        // bm25 gives better matches lower scores, so ascending puts them first.
        sql.append(StoreSql.indexable(words) ? " ORDER BY bm25(asset_part_text)"
                : " ORDER BY a.imported_at DESC, p.ordinal");
        // Bound last to match the LIMIT placeholder appended after everything else.
        args.add(limit);
        return StoreSql.read(database, sql + " LIMIT ?", AssetCatalogRepository::hit, args.toArray());
    }

    private static SearchHit hit(ResultSet rows) throws SQLException {
        String contentHash = rows.getString(4);
        String partId = rows.getString(5);
        String locatorKind = rows.getString(8);
        String locatorValue = rows.getString(9);
        // A part without a locator is its own place; otherwise one place in one content is one key.
        String key = locatorValue == null ? partId : contentHash + "|" + locatorKind + "|" + locatorValue;
        return new SearchHit(rows.getString(1), rows.getString(2), rows.getString(3), contentHash, partId,
                rows.getInt(6), rows.getString(7), locatorKind, locatorValue, rows.getString(10), key);
    }
}

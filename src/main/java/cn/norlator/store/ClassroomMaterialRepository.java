package cn.norlator.store;

import static cn.norlator.store.StoreSql.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The course materials that one classroom session may draw on. A session's material searches stay
 * within these assets, so a lecture is never grounded in material picked for another.
 */
public final class ClassroomMaterialRepository {
    /** Only materials still READY and available in the same course count. */
    private static final String USABLE = " a.processing_state='READY' AND a.available=1 ";

    private final LocalDatabase database;

    public ClassroomMaterialRepository(LocalDatabase database) {
        this.database = database;
    }

    public void attach(String sessionId, String courseId, String assetId) {
        attachAll(sessionId, courseId, List.of(assetId));
    }

    /** Adds to what the session already has; attaching twice keeps one link. */
    public void attachAll(String sessionId, String courseId, List<String> assetIds) {
        StoreSql.write(database, c -> link(c, sessionId, courseId, assetIds));
    }

    /** The student's pick becomes the session's whole scope, replacing what it had. */
    public void attachSelectedAll(String sessionId, String courseId, List<String> assetIds) {
        StoreSql.write(database, c -> {
            // The delete and the new links share one write transaction under the database lock, so
            // a reader never sees the session with its old scope cleared and no new one yet.
            update(c, "DELETE FROM classroom_materials WHERE session_id=? AND course_id=?", sessionId, courseId);
            return link(c, sessionId, courseId, assetIds);
        });
    }

    /** Moves the given links to another session id, e.g. from a queued session to its stored recording. */
    public void moveAll(String fromSessionId, String toSessionId, String courseId, List<String> assetIds) {
        StoreSql.write(database, c -> {
            for (String assetId : assetIds) {
                // Only the listed assets leave the old session; any other links it has stay with
                // it.
                update(c, "DELETE FROM classroom_materials WHERE session_id=? AND course_id=? AND asset_id=?",
                        fromSessionId, courseId, assetId);
            }
            return link(c, toSessionId, courseId, assetIds);
        });
    }

    public void clear(String sessionId, String courseId) {
        StoreSql.write(database, c -> update(c, "DELETE FROM classroom_materials WHERE session_id=? AND course_id=?",
                sessionId, courseId));
    }

    /** Attaches every usable classroom material of the course (the kinds a student may pick for a session). */
    public void attachReadyCourseMaterials(String sessionId, String courseId) {
        // Links already present are left as they are. Rows go in by import time, so the rowid
        // order that allowedAssetIds reads back follows import order.
        StoreSql.write(database, c -> update(c, "INSERT OR IGNORE INTO classroom_materials(session_id,course_id,"
                + "asset_id) SELECT ?,?,a.id FROM learning_assets a WHERE a.course_id=? AND" + USABLE
                + "AND a.source_kind IN ('MANUAL_IMPORT','CLASSROOM_MATERIAL','CLASSROOM_BOARD_PHOTO',"
                + "'CLASSROOM_SCREENSHOT') ORDER BY a.imported_at", sessionId, courseId, courseId));
    }

    /** Linked assets that are still usable, in the order they were attached. */
    public List<String> allowedAssetIds(String sessionId, String courseId) {
        // The join also matches the course, so a link counts only while its asset is in the linked
        // course. Links to assets that stop being usable stay stored; they are only filtered out
        // here.
        return StoreSql.read(database, "SELECT m.asset_id FROM classroom_materials m JOIN learning_assets a"
                        + " ON a.id=m.asset_id AND a.course_id=m.course_id WHERE m.session_id=? AND m.course_id=?"
                        + " AND" + USABLE + "ORDER BY m.rowid", rows -> rows.getString(1), sessionId, courseId);
    }

    private static int link(Connection c, String sessionId, String courseId, List<String> assetIds)
            throws SQLException {
        for (String assetId : assetIds) {
            update(c, "INSERT OR IGNORE INTO classroom_materials(session_id,course_id,asset_id) VALUES (?,?,?)",
                    sessionId, courseId, assetId);
        }
        // This is the number of ids asked for, not the number of rows inserted; ignored duplicates
        // still count.
        return assetIds.size();
    }
}

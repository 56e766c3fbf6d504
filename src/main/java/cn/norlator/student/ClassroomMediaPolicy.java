/*
 * Allows offline video import only outside the commercial edition. requireOfflineVideoImport
 * throws IllegalStateException with the notice text when import is unavailable.
 */
package cn.norlator.student;

/** Commercial media policy. */
final class ClassroomMediaPolicy {
    static final String VIDEO_UNAVAILABLE_NOTICE =
            "商业内测暂不支持课程视频导入。";

    private ClassroomMediaPolicy() {}

    static boolean offlineVideoImportAvailable() {
        return !CommercialServiceConfig.commercialEdition();
    }

    static void requireOfflineVideoImport() {
        if (!offlineVideoImportAvailable()) {
            throw new IllegalStateException(VIDEO_UNAVAILABLE_NOTICE);
        }
    }
}

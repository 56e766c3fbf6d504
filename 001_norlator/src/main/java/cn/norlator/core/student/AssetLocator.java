package cn.norlator.core.student;

/** Where in an asset a part comes from: a time range of a recording or a region of an image. */
public sealed interface AssetLocator {
    /** The text form stored with a part and parsed back by ClassroomEvidenceAggregator. */
    String canonical();

    /** keyframeMs is null when no frame was picked; it is then written as an empty value. */
    record MediaRange(long startMs, long endMs, Long keyframeMs) implements AssetLocator {
        public String canonical() {
            return "media:start=" + startMs + ";end=" + endMs + ";frame=" + (keyframeMs == null ? "" : keyframeMs);
        }
    }

    record ImageRegion(Box box) implements AssetLocator {
        public String canonical() {
            return "image:x=" + box.x() + ";y=" + box.y() + ";width=" + box.width() + ";height=" + box.height();
        }
    }

    record Box(int x, int y, int width, int height) {}
}

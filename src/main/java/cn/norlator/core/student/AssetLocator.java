package cn.norlator.core.student;

/** Where in an asset a part comes from: a time range of a recording, a region of an image, or a place in a document. */
public sealed interface AssetLocator {
    /** The text form stored with a part and parsed back by ClassroomEvidenceAggregator. */
    String canonical();

    /** keyframeMs is null when no frame was picked; it is then written as an empty value. */
    record MediaRange(long startMs, long endMs, Long keyframeMs) implements AssetLocator {
        public String canonical() {
            // Example: 1000 to 5000 ms with no frame gives "media:start=1000;end=5000;frame=".
            return "media:start=" + startMs + ";end=" + endMs + ";frame=" + (keyframeMs == null ? "" : keyframeMs);
        }
    }

    record ImageRegion(Box box) implements AssetLocator {
        public String canonical() {
            // Image boxes use named fields; document and slide boxes write x,y,width,height as one
            // comma list.
            return "image:x=" + box.x() + ";y=" + box.y() + ";width=" + box.width() + ";height=" + box.height();
        }
    }

    /**
     * A page of a document (counted from 1), or one of its paragraphs (counted from 0); the
     * canonical form is the one TutorSourceSectioner and ClassroomEvidenceAggregator read back.
     */
    record DocumentRegion(int page, Integer paragraph, Box box) implements AssetLocator {
        public String canonical() {
            // Example: page 2, paragraph 0, box 10,20,300,40 gives
            // "document:page=2;paragraph=0;box=10,20,300,40".
            return "document:page=" + page + ";paragraph=" + (paragraph == null ? "" : paragraph) + ";box=" + box.x()
                    + "," + box.y() + "," + box.width() + "," + box.height();
        }
    }

    /** A slide of a presentation, counted from 1. */
    record SlideRegion(int number, Box box) implements AssetLocator {
        public String canonical() {
            return "slide:number=" + number + ";box=" + box.x() + "," + box.y() + "," + box.width() + "," + box.height();
        }
    }

    /**
     * Box values are written as given; nothing here checks their range.
     */
    record Box(int x, int y, int width, int height) {}
}

/*
 * Checks that MediaRange.canonical writes start, end and the optional keyframe as
 * semicolon-separated key=value pairs, and leaves "frame=" empty when the keyframe is null.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AssetLocatorTest {
    @Test
    void mediaRangeCanonicalLeavesAMissingKeyframeEmpty() {
        assertEquals("media:start=1200;end=4500;frame=3000",
                new AssetLocator.MediaRange(1200, 4500, 3000L).canonical());
        assertEquals("media:start=0;end=10;frame=", new AssetLocator.MediaRange(0, 10, null).canonical());
    }
}

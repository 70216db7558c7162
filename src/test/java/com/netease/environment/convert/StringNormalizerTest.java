package com.netease.environment.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringNormalizerTest {

    @Test
    public void fullWidthAndCompatibilityFormsFoldToPlainCharacters() {
        // The full-width space U+3000 also folds to a plain space.
        assertEquals("ABC 123", StringNormalizer.normalize("ＡＢＣ　１２３"));
    }

    @Test
    public void characterThatWouldGrowIsKeptAsIs() {
        // "ﬁ" and "㎏" each normalize to two code points, so they stay; "①" folds to "1"
        assertEquals("ﬁ㎏1", StringNormalizer.normalize("ﬁ㎏①"));
    }
}

package app.regex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.environment.regex.Matcher;
import com.netease.environment.regex.Pattern;

import org.junit.Test;

public class PatternMatcherTest {

    @Test
    public void findsCaseInsensitiveMatchesInTurn() {
        Matcher matcher = Pattern.compile("b(a+)d", Pattern.CASE_INSENSITIVE).matcher("xBAAd, bad");

        assertTrue(matcher.find());
        assertEquals(1, matcher.start());
        assertEquals(5, matcher.end());
        assertEquals("BAAd", matcher.group());
        assertTrue(matcher.find());
        assertEquals("bad", matcher.group());
        assertFalse(matcher.find());
    }

    @Test
    public void emptyMatchesStepOnAndAnchorHoldsOnlyAtStart() {
        Matcher empty = Pattern.compile("a*", 0).matcher("ba");
        StringBuilder found = new StringBuilder();
        while (empty.find()) {
            found.append(empty.start()).append('-').append(empty.end()).append(' ');
        }
        assertEquals("0-0 1-2 2-2 ", found.toString());

        Matcher anchored = Pattern.compile("^a", 0).matcher("aa");
        assertTrue(anchored.find());
        assertFalse(anchored.find());
    }

    @Test(expected = IllegalStateException.class)
    public void groupWithoutMatchIsRefused() {
        Matcher matcher = Pattern.compile("x", 0).matcher("abc");
        assertFalse(matcher.find());
        matcher.group();
    }
}

package app.regex.engine;

/**
 * The compiled form PatternMatcher runs; the matching itself is done by java.util.regex
 */
public final class Pattern2 {

    private final java.util.regex.Pattern compiled;

    // Capturing groups, group zero included
    public int groupCount;

    // Temps PatternMatcher keeps for loops; java.util.regex keeps its own
    public int localCount;

    // Where a match attempt starts
    public Node root;

    public Pattern2( String regex, int flags) {
        compiled = java.util.regex.Pattern.compile( regex, flags);
        groupCount = compiled.matcher( "").groupCount() + 1;
        localCount = 0;
        root = new Node();
    }

    static boolean inRange( int lower, int ch, int upper) {
        return lower <= ch && ch <= upper;
    }

    @Override
    public String toString() {
        return compiled.pattern();
    }

    public class Node {
        /**
         * Finds the first match at or after {@code from}, the way Matcher.find does,
         * and stores its bounds and groups in the matcher.
         */
        boolean match( PatternMatcher matcher, int from, CharSequence seq) {
            java.util.regex.Matcher m = compiled.matcher( seq);
            boolean found = m.find( from);
            matcher.hitEnd = m.hitEnd();
            if( !found)
                return false;
            matcher.matchStart = m.start();
            matcher.matchEnd = m.end();
            for( int i = 0; i <= m.groupCount(); i++) {
                matcher.groups[i * 2] = m.start( i);
                matcher.groups[i * 2 + 1] = m.end( i);
            }
            return true;
        }
    }

    /**
     * A test on one code point, followed by {@code next}
     */
    public static abstract class CharProperty {
        public final Node next;

        public CharProperty( Node next) {
            this.next = next;
        }

        public abstract boolean matches( int ch);
    }
}

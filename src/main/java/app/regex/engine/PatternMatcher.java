package app.regex.engine;

import com.netease.environment.regex.Matcher;

public final class PatternMatcher extends Matcher {

    // last pattern
    public Pattern2 pattern;

    // the latest body of char
    public CharSequence text;

    // Capturing groups
    // Group zero is the match; the rest of the groups are from the pattern
    public int[] groups;

    // Storage for temps in loop et al
    public int[] locals;

    public boolean hitEnd;

    public boolean anchoringBounds = true;

    public int nodeIndex=0;

    /**
     * The range within which input text is searched.
     */
    public int regionStart;
    public int regionEnd;

    /**
     * The start index of the last match in the current input.
     */
    public int matchStart = -1;

    /**
     * The end index of the last match in the current input.
     */
    public int matchEnd = 0;

    public int appendPosition;

    /**
     * The index after the end of the previous match, or -1 if there
     * wasn't one.
     */
    public int previousMatchEnd = -1;

    @Override
    public int end() {
        if( matchStart < 0)
            throw new IllegalStateException( "No match available");
        return matchEnd;
    }

    @Override
    public boolean find() {
        int nextSearchIndex = matchEnd;
        // step past an empty match
        if( nextSearchIndex == matchStart)
            nextSearchIndex++;
        if( nextSearchIndex < regionStart)
            nextSearchIndex = regionStart;
        if( nextSearchIndex > regionEnd) {
            for( int i = 0; i < groups.length; i++)
                groups[i] = -1;
            return false;
        }
        return matchFrom( nextSearchIndex);
    }

    @Override
    public String group() {
        if( matchStart < 0)
            throw new IllegalStateException( noGroupErrorMessage);

        // Group zero must exist
        if( pattern.groupCount - 1 < 0)
            throw new IndexOutOfBoundsException( "No group " + 0);

        // Group zero's bounds sit at indices 0 and 1; -1 in either means unset, giving null.
        int firstCharAt = groups[0];
        int lastCharAt = groups[1];
        return (
            firstCharAt == -1 || lastCharAt == -1
            ? null
            : text.subSequence( firstCharAt, lastCharAt).toString()
        );
    }

    @Override
    public int start() {
        if( matchStart < 0)
            throw new IllegalStateException( "No match available");
        return matchStart;
    }


    // Upon class instantiation
    public PatternMatcher( Pattern2 pattern2, CharSequence input) {
        pattern = pattern2;
        text = input;

        // Allocate state storage
        int parentGroupCount = Math.max( pattern.groupCount, 10);
        // Each group takes a start/end pair and at least ten groups are reserved. For example,
        // groupCount 3 still gives 20 slots.
        groups = new int[parentGroupCount * 2];
        locals = new int[pattern.localCount];

        // Put fields into initial states
        resetState();
    }

    public PatternMatcher resetState() {
        // Reset state
        matchStart = -1;
        matchEnd = 0;
        previousMatchEnd = -1;
        for( int i = 0; i < groups.length; i++)
            groups[i] = -1;
        for( int i = 0; i < locals.length; i++)
            locals[i] = -1;

        // Reset bounds information
        regionStart = 0;
        // The region defaults to the whole text. Returning this lets calls chain.
        regionEnd = text.length();

        return this;
    }

    private static final String noGroupErrorMessage = "No match found";


    @Override
    public String toString() {
        // Create the string buffer to return
        StringBuilder sb = new StringBuilder();

        // Append the class name
        sb.append( "java.util.regex.Matcher");

        // Append the attribute information
        sb.append( "[pattern=" + pattern);
        sb.append( " region=");
        sb.append( regionStart + "," + regionEnd);
        sb.append( " lastmatch=");
        // group() throws while matchStart < 0, so it is only called after this check.
        if( matchStart >= 0 && group() != null)
            sb.append( group());

        // Finish the string buffer
        sb.append( "]");
        return sb.toString();
    }

    /**
     * Start matching the pattern from position {@code from}.
     */
    public boolean matchFrom( int from) {
        boolean result = false;
        if( from < 0)
            from = 0;
        // matchStart falls back to -1 on failure, which makes start(), end() and group() throw
        // until the next success.
        matchStart = from;
        int i;
        // Only the first attempt takes from; later attempts keep the end of the previous attempt.
        previousMatchEnd = (
            previousMatchEnd < 0
            ? from
            : previousMatchEnd
        );

        // Clear all groups
        for( i = 0; i < groups.length; i++)
            groups[i] = -1;
        nodeIndex = 0;

        // Perform the match
        result = pattern.root.match( this, from, text);
        if( result == false)
            matchStart = -1;

        // Return the result
        previousMatchEnd = matchEnd;
        return result;
    }
}

/*
 * Matches a code point against the stored value using Pattern2.inRange and the stored flags,
 * trying the candidate as given, then its upper-case form, then a lower-case form.
 */
package app.regex.engine;

public class CaseInsensitiveCharProperty extends Pattern2.CharProperty {

    public final int charValue, flags;

    public CaseInsensitiveCharProperty( Pattern2 pattern2, int value, int matcherFlags) {
        super( null);
        charValue = value;
        flags = matcherFlags;
    }

    @Override
    public boolean matches( int otherValue) {
        // Try the value as given
        if( Pattern2.inRange( charValue, otherValue, flags))
            return true;

        // Try uppers
        otherValue = Character.toUpperCase( otherValue);
        if( Pattern2.inRange( charValue, otherValue, flags))
            return true;

        // Try lowers
        otherValue = Character.toLowerCase( otherValue);
        // The lower-case form comes from the already upper-cased value, not from the original
        // input.
        return Pattern2.inRange( charValue, otherValue, flags);
    }
}

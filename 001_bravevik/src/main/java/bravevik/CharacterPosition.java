package bravevik;

/**
 * Where a speaking or changing character stands in a conversation. Unknown is a speaker shown with
 * a hidden name.
 */
public enum CharacterPosition {
    None,
    Left,
    Right,
    Unknown
}

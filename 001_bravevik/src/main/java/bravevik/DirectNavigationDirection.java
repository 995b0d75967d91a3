package bravevik;

/**
 * The way the player stepped through interrogation statements.
 */
public enum DirectNavigationDirection {
    None,
    Back,
    Forward
}

/*
 * Horizontal facing of a character; Draw passes Right as a boolean flag.
 */
package bravevik.FieldCharacters;

public enum CharacterDirection {
    Left,
    Right,
}

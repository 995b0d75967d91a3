/*
 * Selects whether FieldCharacter uses its standing or walking animation set.
 */
package bravevik.FieldCharacters;

public enum FieldCharacterState {
	Standing,
	Walking,
}

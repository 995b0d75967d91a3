/*
 * Five sprite facings; the ordinals index FieldCharacter's per-direction arrays.
 */
package bravevik.FieldCharacters;

public enum FieldCharacterDirection {
	Up,
	DiagonalUp,
	Side,
	DiagonalDown,
	Down,
}

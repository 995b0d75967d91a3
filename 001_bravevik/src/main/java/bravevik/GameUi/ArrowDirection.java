/*
 * The four ways an Arrow can point; Left and Up draw flipped.
 */
package bravevik.GameUi;

public enum ArrowDirection
{
    Left,
    Right,
    Up,
    Down,
}

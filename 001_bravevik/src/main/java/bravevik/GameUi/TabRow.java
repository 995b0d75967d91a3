package bravevik.GameUi;

/**
 * Top is the row on top of the dialog box, Bottom the row at the bottom edge of the screen.
 */
public enum TabRow
{
    Top,
    Bottom,
}

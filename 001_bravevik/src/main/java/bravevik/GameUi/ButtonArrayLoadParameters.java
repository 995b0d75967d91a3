package bravevik.GameUi;

/**
 * One entry of a ButtonArray: its text, and whether it shows a check mark and a lock.
 */
public class ButtonArrayLoadParameters
{
    public String text;
    public boolean showCheckBox;
    public boolean showLock;
}

/*
 * Turns polled left-button states into edge events and a click flag. A press and release count as
 * a click only if every Update in between stays within 250 ms and 5 px of the press. Query methods
 * test the last stored position and button state against a rectangle, a polygon or the whole
 * display. All state is static and guarded by one lock, so Update and the queries may run on
 * different threads. Initialize must run before Update, because it creates the position vector
 * that Update writes into.
 */
package bravevik;

import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;

public class MouseHelper
{
    /**
     * A press held longer than this in milliseconds, or moved farther than the pixel threshold,
     * stops being a click.
     */
    private static final int ClickTimeThresholdMs = 250;
    private static final int ClickDistanceThresholdPx = 5;

    /**
     * Set true on a press; once a later Update finds the time or distance limit exceeded, it stays
     * false until the next press.
     */
    private static boolean clickPossible;
    /**
     * Set on each release, and stays set until HandleClick clears it or the next release
     * overwrites it.
     */
    private static boolean clicked;

    private static boolean previousWasLeftButtonDown;
    private static Vector2 previousMousePosition;

    private static long initialLeftButtonDownTime;
    private static Vector2 initialLeftButtonDownPosition;

    private static final Object mouseUpdateSyncObject = new Object();

    public static void Initialize()
    {
        clicked = false;
        previousWasLeftButtonDown = false;
        previousMousePosition = new Vector2();
    }

    public static void Update(boolean isLeftButtonDown, int mouseX, int mouseY)
    {
        boolean currentWasLeftButtonDown = isLeftButtonDown;

        synchronized (mouseUpdateSyncObject)
        {
            if(clickPossible)
            {
                // For example, a press at t = 0 followed by an Update at t = 300 makes this false,
                // so the later release leaves clicked false even if the mouse never moved.
                clickPossible = ((System.currentTimeMillis() - initialLeftButtonDownTime <= ClickTimeThresholdMs) &&
                                 (new Vector2(mouseX, mouseY).subtract(initialLeftButtonDownPosition).length() <= ClickDistanceThresholdPx));
            }

            // A release edge records whether the press still qualified as a click.
            if (!currentWasLeftButtonDown && previousWasLeftButtonDown)
            {
                clicked = clickPossible;
            }
            else if (currentWasLeftButtonDown && !previousWasLeftButtonDown)
            {
                // On a press edge, the time and position are recorded as the origin for the
                // threshold checks above.
                initialLeftButtonDownTime = System.currentTimeMillis();
                initialLeftButtonDownPosition = new Vector2(mouseX, mouseY);
                clickPossible = true;
            }

            // These become the previous state that the next Update's edge test and every query
            // method read.
            previousWasLeftButtonDown = currentWasLeftButtonDown;
            previousMousePosition.setX(mouseX);
            previousMousePosition.setY(mouseY);
        }
    }

    public static void SetToArrowCursor()
    {
    }

    public static void SetToHandCursor()
    {
    }

    public static void ApplyCursorUpdate()
    {
    }

    public static boolean MouseOverRect(Rectangle rectangle)
    {
        boolean mouseOverRect = false;
        synchronized (mouseUpdateSyncObject)
        {
            // Hover counts only while the button is up and no click is waiting to be handled.
            mouseOverRect = ((!clicked && !previousWasLeftButtonDown) && IsMouseInRect(rectangle));
        }
        return mouseOverRect;
    }

    public static boolean MouseDownOnRect(Rectangle rectangle)
    {
        boolean mouseDownOnRect = false;
        synchronized (mouseUpdateSyncObject)
        {
            mouseDownOnRect = (previousWasLeftButtonDown && IsMouseInRect(rectangle));
        }
        return mouseDownOnRect;
    }

    public static boolean MouseOverPolygon(Polygon polygon)
    {
        boolean mouseOverPolygon = false;
        synchronized (mouseUpdateSyncObject)
        {
            mouseOverPolygon = ((!clicked && !previousWasLeftButtonDown) && IsMouseInPolygon(polygon));
        }
        return mouseOverPolygon;
    }

    public static boolean MouseDownOnPolygon(Polygon polygon)
    {
        boolean mouseDownOnPolygon = false;
        synchronized (mouseUpdateSyncObject)
        {
            mouseDownOnPolygon = (previousWasLeftButtonDown && IsMouseInPolygon(polygon));
        }
        return mouseDownOnPolygon;
    }

    public static boolean PressedAndHeldAnywhere()
    {
        boolean mouseDownAnywhere = false;
        synchronized (mouseUpdateSyncObject)
        {
            // True once a held press can no longer become a click, because it was held too long or
            // moved too far.
            mouseDownAnywhere = (previousWasLeftButtonDown && !clickPossible && IsMouseInViewport());
        }
        return mouseDownAnywhere;
    }

    public static boolean ClickedOnRect(Rectangle rectangle)
    {
        boolean clickedOnRect = false;
        synchronized (mouseUpdateSyncObject)
        {
            clickedOnRect = (clicked && IsMouseInRect(rectangle));
        }
        return clickedOnRect;
    }

    public static boolean ClickedOnPolygon(Polygon polygon)
    {
        boolean clickedOnPolygon = false;
        synchronized (mouseUpdateSyncObject)
        {
            clickedOnPolygon = (clicked && IsMouseInPolygon(polygon));
        }
        return clickedOnPolygon;
    }

    public static boolean ClickedAnywhere()
    {
        boolean clickedAnywhere = false;
        synchronized (mouseUpdateSyncObject)
        {
            clickedAnywhere = (clicked && IsMouseInViewport());
        }
        return clickedAnywhere;
    }

    public static Vector2 GetMousePosition()
    {
        Vector2 mousePosition;
        synchronized (mouseUpdateSyncObject)
        {
            mousePosition = previousMousePosition.Clone();
        }
        return mousePosition;
    }

    /**
     * Callers should invoke this after acting on a click so that later queries in the same or the
     * next frame do not see it again.
     */
    public static void HandleClick()
    {
        synchronized (mouseUpdateSyncObject)
        {
            clicked = false;
        }
    }

    /**
     * The helpers below do not lock; each caller already holds mouseUpdateSyncObject. Edges count
     * as inside.
     */
    private static boolean IsMouseInRect(Rectangle rectangle)
    {
        return (previousMousePosition.getX() >= rectangle.getX() &&
                previousMousePosition.getX() <= rectangle.getX() + rectangle.getWidth() &&
                previousMousePosition.getY() >= rectangle.getY() &&
                previousMousePosition.getY() <= rectangle.getY() + rectangle.getHeight());
    }

    private static boolean IsMouseInPolygon(Polygon polygon)
    {
        // Coordinates are truncated to int before the polygon test.
        return polygon.contains((int)previousMousePosition.getX(), (int)previousMousePosition.getY());
    }

    private static boolean IsMouseInViewport()
    {
        // The viewport spans from (0,0) to Settings.DisplayBounds.
        return IsMouseInRect(new Rectangle(0, 0, (float)Settings.DisplayBounds.getX(), (float)Settings.DisplayBounds.getY()));
    }
}

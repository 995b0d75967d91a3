/*
 * Checks how HitBox reports overlaps by building hit boxes from axis-aligned squares and reading
 * the CollisionParameter that IsCollision fills in. It checks the axis and depth of the shortest
 * way out, and that each overlapped shape adds one entry.
 */
package bravevik.Collisions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravevik.Vector2;

import org.junit.Test;
import org.newdawn.slick.geom.Polygon;

public class HitBoxTest {

    /**
     * Each triple in corners is the x, y and side length of one square, given as four polygon
     * points. A count that is not a multiple of three makes the last pass index past the array.
     */
    private static HitBox Squares(float... corners) {
        HitBox hitBox = new HitBox();
        for (int i = 0; i < corners.length; i += 3) {
            float x = corners[i], y = corners[i + 1], size = corners[i + 2];
            hitBox.AddPolygon(new Polygon(new float[] { x, y, x + size, y, x + size, y + size, x, y + size }));
        }
        return hitBox;
    }

    @Test
    public void anOverlapGivesTheShortestWayOutAwayFromTheOtherShape() {
        HitBox player = Squares(0, 0, 10);
        CollisionParameter param = new CollisionParameter();

        // With the other square shifted by (8, 2), the overlap is 2 along x and 8 along y. The
        // smaller value, 2, wins, and the axis points toward negative x, away from the other
        // square.
        assertTrue(player.IsCollision(new Vector2(0, 0), Squares(0, 0, 10), new Vector2(8, 2), param));
        assertEquals(new Vector2(-1, 0), param.OverlapAxis);
        assertEquals(2, param.OverlapDistance, 1e-9);

        // Shapes that only touch do not collide.
        assertFalse(player.IsCollision(new Vector2(0, 0), Squares(0, 0, 10), new Vector2(10, 0), new CollisionParameter()));
    }

    @Test
    public void eachOverlappedShapeAddsAnEntryAndTheDeepestWins() {
        // Two wall pieces, one below the player by 3 and one to its left by 1.
        HitBox walls = Squares(0, 7, 10, -9, 0, 10);
        CollisionParameter param = new CollisionParameter();

        assertTrue(Squares(0, 0, 10).IsCollision(new Vector2(0, 0), walls, new Vector2(0, 0), param));
        assertEquals(2, param.OverlapEntryList.size());
        assertEquals(new Vector2(0, -1), param.OverlapAxis);
        assertEquals(3, param.OverlapDistance, 1e-9);
    }
}

package bravevik.Collisions;

import java.io.IOException;
import java.util.ArrayList;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Vector2;

import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;

/**
 * A set of convex polygons given relative to the position the hit box is tested at.
 */
public class HitBox {

    private ArrayList<Polygon> polygonList;

    public HitBox() {
        polygonList = new ArrayList<Polygon>();
    }

    public void AddPolygon(Polygon polygon) {
        polygonList.add(polygon);
    }

    /**
     * The rectangle around all polygons, relative like them.
     */
    public Rectangle GetBoundingBox() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Polygon polygon : polygonList) {
            minX = Math.min(minX, polygon.getMinX());
            minY = Math.min(minY, polygon.getMinY());
            maxX = Math.max(maxX, polygon.getMaxX());
            maxY = Math.max(maxY, polygon.getMaxY());
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Tests every polygon of this hit box at position against every polygon of the other at
     * otherPosition, with the separating axis test. Shapes that only touch do not collide. For
     * each overlapping pair, the shortest move of this hit box out of the other shape is added to
     * the parameter's entry list, as a unit axis pointing away from the other shape and a
     * distance; the deepest of these becomes the parameter's OverlapAxis and OverlapDistance.
     */
    public boolean IsCollision(Vector2 position, HitBox other, Vector2 otherPosition, CollisionParameter param) {
        OverlapEntry deepestEntry = null;
        for (Polygon polygon : polygonList) {
            for (Polygon otherPolygon : other.polygonList) {
                OverlapEntry entry = GetOverlap(polygon, position, otherPolygon, otherPosition);
                if (entry != null) {
                    param.OverlapEntryList.add(entry);
                    if (deepestEntry == null || entry.OverlapDistance > deepestEntry.OverlapDistance) {
                        deepestEntry = entry;
                    }
                }
            }
        }
        if (deepestEntry == null) {
            return false;
        }
        param.OverlapAxis = deepestEntry.OverlapAxis;
        param.OverlapDistance = deepestEntry.OverlapDistance;
        return true;
    }

    /**
     * Returns null when an axis separates the polygons.
     */
    private static OverlapEntry GetOverlap(Polygon polygon, Vector2 position, Polygon otherPolygon, Vector2 otherPosition) {
        OverlapEntry minimumEntry = null;
        // The axes come from the untranslated points, so the same edge always gives the same axis.
        for (Vector2 axis : GetAxes(polygon, GetAxes(otherPolygon, new ArrayList<Vector2>()))) {
            double[] range = Project(polygon, position, axis);
            double[] otherRange = Project(otherPolygon, otherPosition, axis);
            double distanceAlongAxis = otherRange[1] - range[0];
            double distanceAgainstAxis = range[1] - otherRange[0];
            if (distanceAlongAxis <= 0 || distanceAgainstAxis <= 0) {
                return null;
            }
            OverlapEntry entry = distanceAlongAxis < distanceAgainstAxis
                    ? new OverlapEntry(axis, distanceAlongAxis)
                    : new OverlapEntry(axis.scalarMultiply(-1), distanceAgainstAxis);
            if (minimumEntry == null || entry.OverlapDistance < minimumEntry.OverlapDistance) {
                minimumEntry = entry;
            }
        }
        return minimumEntry;
    }

    /**
     * Adds the unit normal of each edge of the polygon to axisList and returns it.
     */
    private static ArrayList<Vector2> GetAxes(Polygon polygon, ArrayList<Vector2> axisList) {
        float[] points = polygon.getPoints();
        for (int i = 0; i < points.length; i += 2) {
            int j = (i + 2) % points.length;
            Vector2 axis = new Vector2(points[i + 1] - points[j + 1], points[j] - points[i]).normalize();
            if (axis.length() > 0) {
                axisList.add(axis);
            }
        }
        return axisList;
    }

    /**
     * The lowest and highest projection of the polygon's points, moved to position, on the axis.
     */
    private static double[] Project(Polygon polygon, Vector2 position, Vector2 axis) {
        float[] points = polygon.getPoints();
        double[] range = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (int i = 0; i < points.length; i += 2) {
            double projection = (points[i] + position.getX()) * axis.getX() + (points[i + 1] + position.getY()) * axis.getY();
            range[0] = Math.min(range[0], projection);
            range[1] = Math.max(range[1], projection);
        }
        return range;
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("HitBox");
        writer.StartElement("PolygonList");
        for (Polygon polygon : polygonList) {
            writer.StartElement("Entry");
            writer.WritePolygonElement(polygon);
            writer.EndElement();
        }
        writer.EndElement();
        writer.EndElement();
    }

    public HitBox(CaseXmlReader reader) {
        this();
        reader.StartElement("HitBox");
        reader.StartElement("PolygonList");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            polygonList.add(reader.ReadPolygonElement());
        }
        reader.EndElement();
        reader.EndElement();
    }
}

package bravevik.Collisions;

import bravevik.Vector2;

/**
 * How far, and along which unit axis, a hit box has to move to leave one shape it overlaps.
 */
public class OverlapEntry {

    public Vector2 OverlapAxis;
    public double OverlapDistance;

    public OverlapEntry(Vector2 overlapAxis, double overlapDistance) {
        OverlapAxis = overlapAxis;
        OverlapDistance = overlapDistance;
    }

    /**
     * Entries along the same axis are equal whatever their distance, so a search that never
     * applies an equal entry twice pushes along each axis at most once.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof OverlapEntry) && OverlapAxis.equals(((OverlapEntry) obj).OverlapAxis);
    }

    @Override
    public int hashCode() {
        return OverlapAxis.hashCode();
    }
}

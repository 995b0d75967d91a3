package bravevik.Collisions;

import java.util.ArrayList;

import bravevik.Vector2;

/**
 * Filled by HitBox.IsCollision. OverlapAxis and OverlapDistance give the deepest overlap of the
 * last collision found; OverlapEntryList collects one entry per overlapping pair of shapes over
 * every test made with this parameter.
 */
public class CollisionParameter {

    public Vector2 OverlapAxis;
    public double OverlapDistance;
    public ArrayList<OverlapEntry> OverlapEntryList = new ArrayList<OverlapEntry>();
}

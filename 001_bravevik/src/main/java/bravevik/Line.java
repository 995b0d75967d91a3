/*
 * Models an infinite 2D line as a point on it plus a unit direction, and works out where two such
 * lines cross and the shortest offset from a point to the line. The offset is found by building a
 * perpendicular line through the point and intersecting it with this line. SaveToXml and the
 * reader constructor round-trip the line through the case XML, and both write or read the point
 * before the direction.
 */
package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

public class Line
{
    private Vector2 pointInLine;
    private Vector2 directionVector;

    public Line()
    {
    }

    public Line(Vector2 pointInLine, Vector2 directionVector)
    {
        this.pointInLine = pointInLine;
        // The direction is stored normalized, which leaves the slope ratios used by
        // GetIntersectionPointWith unchanged.
        this.directionVector = directionVector.normalize();
    }

    public Vector2 GetMinimalDisplacementToPoint(Vector2 point)
    {
        // Rotating (dx, dy) by 90 degrees gives (-dy, dx). For example, a line through (0,0) along
        // (1,0) and the point (3,4) give a vertical perpendicular; the intersection is (3,0), so
        // the result is (0,-4), pointing from the point to the line.
        Line perpendicularLine = new Line(point, new Vector2(-this.directionVector.getY(), this.directionVector.getX()));
        return this.GetIntersectionPointWith(perpendicularLine).subtract(point);
    }

    public Vector2 GetIntersectionPointWith(Line otherLine)
    {
        double x = 0.0f;
        double y = 0.0f;
        // Both lines are non-vertical here, so solving m1(x - x1) + y1 = m2(x - x2) + y2 gives x;
        // the slopes must differ, since their difference is the divisor.
        if (this.directionVector.getX() != 0.0f && otherLine.directionVector.getX() != 0.0f)
        {
            double directionVectorSlope = this.directionVector.getY() / this.directionVector.getX();
            double otherDirectionVectorSlope = otherLine.directionVector.getY() / otherLine.directionVector.getX();
            x = (otherLine.pointInLine.getY() - otherDirectionVectorSlope * otherLine.pointInLine.getX() - this.pointInLine.getY() + directionVectorSlope * this.pointInLine.getX()) / (directionVectorSlope - otherDirectionVectorSlope);
            y = directionVectorSlope * x + this.pointInLine.getY() - directionVectorSlope * this.pointInLine.getX();
        }
        else if (this.directionVector.getX() != 0.0f)
        {
            double directionVectorSlope = this.directionVector.getY() / this.directionVector.getX();
            // The other line is vertical, so the crossing has its x and lies on this line's slope
            // form.
            x = otherLine.pointInLine.getX();
            y = directionVectorSlope * x + this.pointInLine.getY() - directionVectorSlope * this.pointInLine.getX();
        }
        else if(otherLine.directionVector.getX() != 0.0f)
        {
            double otherDirectionVectorSlope = otherLine.directionVector.getY() / otherLine.directionVector.getX();
            // This line is vertical, so x is fixed to its point and y comes from the other line;
            // when both lines are vertical, no branch runs and (0,0) is returned.
            x = this.pointInLine.getX();
            y = otherDirectionVectorSlope * x + otherLine.pointInLine.getY() - otherDirectionVectorSlope * otherLine.pointInLine.getX();
        }

        return new Vector2(x, y);
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("Line");
        this.SaveToXmlCore(writer);
        writer.EndElement();
    }

    /**
     * Reading must use the same element order, and LoadFromXmlCore does, so the two must be
     * changed together.
     */
    protected void SaveToXmlCore(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("PointInLine");
        this.pointInLine.SaveToXml(writer);
        writer.EndElement();

        writer.StartElement("DirectionVector");
        this.directionVector.SaveToXml(writer);
        writer.EndElement();
    }

    public Line(CaseXmlReader reader)
    {
        reader.StartElement("Line");
        this.LoadFromXmlCore(reader);
        reader.EndElement();
    }

    protected final void LoadFromXmlCore(CaseXmlReader reader)
    {
        reader.StartElement("PointInLine");
        this.pointInLine = new Vector2(reader);
        reader.EndElement();

        reader.StartElement("DirectionVector");
        // The loaded direction is used as stored and is not normalized again, unlike in the
        // two-argument constructor.
        this.directionVector = new Vector2(reader);
        reader.EndElement();
    }
}

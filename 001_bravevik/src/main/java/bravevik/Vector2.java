package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

/**
 * A 2D vector. The arithmetic methods return new vectors and leave this one as it is.
 */
public class Vector2 {

    private double x;
    private double y;

    public Vector2() {
        this(0, 0);
    }

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public Vector2 add(Vector2 other) {
        return new Vector2(x + other.x, y + other.y);
    }

    public Vector2 subtract(Vector2 other) {
        return new Vector2(x - other.x, y - other.y);
    }

    public Vector2 scalarMultiply(double scalar) {
        return new Vector2(x * scalar, y * scalar);
    }

    public double dot(Vector2 other) {
        return x * other.x + y * other.y;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * The zero vector normalizes to itself.
     */
    public Vector2 normalize() {
        double length = length();
        return length == 0 ? new Vector2(0, 0) : new Vector2(x / length, y / length);
    }

    public Vector2 Clone() {
        return new Vector2(x, y);
    }

    /**
     * Equal coordinates make equal vectors, so path finding can key maps and sets by position.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector2)) {
            return false;
        }
        Vector2 other = (Vector2) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
    }

    /**
     * Writes X and Y into the element the caller has started.
     */
    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.WriteDoubleElement("X", x);
        writer.WriteDoubleElement("Y", y);
    }

    /**
     * Reads X and Y from the element the caller has started.
     */
    public Vector2(CaseXmlReader reader) {
        x = reader.ReadDoubleElement("X");
        y = reader.ReadDoubleElement("Y");
    }
}

/*
 * Abstract height field over a 2D area, where a ground point at y with height h maps to the raised
 * point at y - h. Subclasses supply GetHeightAtPoint and GetHighestHeight.
 * GetBasePointOffsetFromHeightenedPoint uses them to map a raised point back to its ground point.
 * Subclasses share the direction vector and bounding polygon, and LoadFromXml picks the subclass.
 */
package bravevik.HeightMaps;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Vector2;

import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;

public abstract class HeightMap
{
  protected Vector2 directionVector;
  protected Polygon boundingPolygon;

  // Public Interface.
  
  public boolean IsPointInBoundingPolygon(Vector2 point)
  {
    // Coordinates are truncated to int before the containment test, so 3.9 is tested as 3.
    return boundingPolygon.contains((int)point.getX(), (int)point.getY());
  }

  public void setDirectionVector(Vector2 directionVector)
  {
    this.directionVector = directionVector.normalize();
  }

  public void setBoundingPolygon(Polygon boundingPolygon)
  {
    this.boundingPolygon = boundingPolygon;
  }

  // Abstract Methods.
  
  public abstract int GetHeightAtPoint(Vector2 p);
  protected abstract int GetHighestHeight();

  // Other Public Methods.
  
  public Vector2 GetBasePointOffsetFromHeightenedPoint(Vector2 point)
  {
    Vector2 basePointOffset = null;
    
    Rectangle boundingBox = new Rectangle(
      boundingPolygon.getX(), boundingPolygon.getY(),
      boundingPolygon.getWidth(), boundingPolygon.getHeight());
    
    // Only points left, right or below the box are rejected; a point above it may still be the
    // raised image of a point inside.
    if((point.getX() < boundingBox.getX()) || (point.getX() > boundingBox.getX()+boundingBox.getWidth())
      || (point.getY() > boundingBox.getY()+boundingBox.getHeight()))
    {
      return basePointOffset;
    }
    
    int highestHeight = GetHighestHeight();
    
    Vector2 originalPoint = point;
    point = point.Clone();
    // Steps down one unit at a time, at most the highest height. A match is a point whose y minus
    // its height is within 1 of the original y. For example, original y 100 and base y 130 with
    // height 30 give 0, so the offset is (0, 30); with no match the result is null.
    for(int i = 0; i < highestHeight; i++)
    {
      point.setY(point.getY() + 1);
      
      if(point.getY() > (boundingBox.getY()+boundingBox.getHeight()))
        break;
      
      if ((Math.abs(point.getY() - GetHeightAtPoint(point) - originalPoint.getY()) <= 1)
        && IsPointInBoundingPolygon(point))
      {
        basePointOffset = point.subtract(originalPoint);
        break;
      }
    }
        
    return basePointOffset;
  }
  
  // Load & Save XML.
  
  public abstract void SaveToXml(CaseXmlWriter writer) throws IOException;
  
  protected final void SaveToXmlCore(CaseXmlWriter writer) throws IOException
  {
    writer.StartElement("DirectionVector");
    directionVector.SaveToXml(writer);
    writer.EndElement();
    
    writer.StartElement("BoundingPolygon");
    writer.WritePolygonElement(boundingPolygon);
    writer.EndElement();
  }
  
  /**
   * Only a ParabolicHeightMap element is recognised; anything else yields null.
   */
  public static HeightMap LoadFromXml(CaseXmlReader reader)
  {
    HeightMap heightMap = null;
    if (reader.ElementExists("ParabolicHeightMap"))
    {
      heightMap = new ParabolicHeightMap(reader);
    }
    
    return heightMap;
  }
  
  /**
   * Reads in the order SaveToXmlCore writes, so both must change together.
   */
  protected final void LoadFromXmlCore(CaseXmlReader reader)
  {
    reader.StartElement("DirectionVector");
    directionVector = new Vector2(reader);
    reader.EndElement();
    
    reader.StartElement("BoundingPolygon");
    boundingPolygon = reader.ReadPolygonElement();
    reader.EndElement();
  }  
}

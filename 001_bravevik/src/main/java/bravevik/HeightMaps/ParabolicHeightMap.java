/*
 * Height field defined by three lines with fixed heights, with a quadratic blend between them. A
 * line is cast from the point along the inherited direction vector, and its distances to where it
 * crosses each height line decide which half applies. Within that half the second line's height is
 * blended with the first's or the third's. All three lines and the direction vector must be set,
 * through the setters or the XML constructor, before heights are queried.
 */
package bravevik.HeightMaps;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.Line;
import bravevik.Vector2;

public class ParabolicHeightMap extends HeightMap
{
  private HeightLine heightLine1;
  /**
   * Shared by both halves; either blend reaches this line's height when the point lies on it.
   */
  private HeightLine heightLine2;
  private HeightLine heightLine3;
  
  // Constructor.
  
  public ParabolicHeightMap()
  {
  }
  
  // Public Interface.  
  
  public void SetHeightLine1(Vector2 pointInLine, Vector2 directionVector, int heightAtLine)
  {
    heightLine1 = new HeightLine(pointInLine, directionVector, heightAtLine);
  }
  
  public void SetHeightLine2(Vector2 pointInLine, Vector2 directionVector, int heightAtLine)
  {
    heightLine2 = new HeightLine(pointInLine, directionVector, heightAtLine);
  }
  
  public void SetHeightLine3(Vector2 pointInLine, Vector2 directionVector, int heightAtLine)
  {
    heightLine3 = new HeightLine(pointInLine, directionVector, heightAtLine);
  }

  // Override from HeightMap.
  
  @Override
  public int GetHeightAtPoint(Vector2 point)
  {
    Line characterDirectionLine = new Line(point, directionVector);
    
    Vector2 heightLine1IntersectionPoint = characterDirectionLine.GetIntersectionPointWith(heightLine1);
    Vector2 heightLine2IntersectionPoint = characterDirectionLine.GetIntersectionPointWith(heightLine2);
    Vector2 heightLine3IntersectionPoint = characterDirectionLine.GetIntersectionPointWith(heightLine3);
    
    double distanceToHeightLine1 = heightLine1IntersectionPoint.subtract(point).length();
    double distanceToHeightLine2 = heightLine2IntersectionPoint.subtract(point).length();
        
    double distanceToHeightLine3 = heightLine3IntersectionPoint.subtract(point).length();
    
    // The point is in the first half when the third line is farther away than both the first and
    // the second.
    boolean inFirstHalf = ((distanceToHeightLine3 > distanceToHeightLine1)
      && (distanceToHeightLine3 > distanceToHeightLine2));
    
    if (inFirstHalf)
    {
      double normalizedDistance = distanceToHeightLine1/(distanceToHeightLine1+distanceToHeightLine2);
      double weight = (1.0 - normalizedDistance)*(1.0 - normalizedDistance);
      
      return (int)Math.round(heightLine1.getHeightAtLine()*weight + heightLine2.getHeightAtLine()*(1.0 - weight));
    }
    else
    {
      double normalizedDistance = distanceToHeightLine3/(distanceToHeightLine3+distanceToHeightLine2);
      double weight = (1.0 - normalizedDistance)*(1.0 - normalizedDistance);
      
      return (int)Math.round(heightLine3.getHeightAtLine()*weight + heightLine2.getHeightAtLine()*(1.0 - weight));
    }
  }
  
  @Override
  protected int GetHighestHeight()
  {
    // Bounds the number of downward steps in the base-point search of HeightMap.
    return Math.max(heightLine1.getHeightAtLine(),
      Math.max(heightLine2.getHeightAtLine(), heightLine3.getHeightAtLine()));
  }
  
  // Load & Save XML.
  
  public void SaveToXml(CaseXmlWriter writer) throws IOException
  {
    writer.StartElement("ParabolicHeightMap");
    
    SaveToXmlCore(writer);
    
    writer.StartElement("HeightLine1");
    heightLine1.SaveToXml(writer);
    writer.EndElement();
    
    writer.StartElement("HeightLine2");
    heightLine2.SaveToXml(writer);
    writer.EndElement();
    
    writer.StartElement("HeightLine3");
    heightLine3.SaveToXml(writer);
    writer.EndElement();
    
    writer.EndElement();
  }
  
  public ParabolicHeightMap(CaseXmlReader reader)
  {
    reader.StartElement("ParabolicHeightMap");
    
    LoadFromXmlCore(reader);
    
    reader.StartElement("HeightLine1");
    heightLine1 = new HeightLine(reader);
    reader.EndElement();
    
    reader.StartElement("HeightLine2");
    heightLine2 = new HeightLine(reader);
    reader.EndElement();
    
    reader.StartElement("HeightLine3");
    heightLine3 = new HeightLine(reader);
    reader.EndElement();
    
    reader.EndElement();
  }
  
  // Private Subclasses.
  
  private class HeightLine extends Line
  {
    private int heightAtLine;

    // Accessors.

    public int getHeightAtLine()
    {
      return heightAtLine;
    }

    public void setHeightAtLine(int heightAtLine)
    {
      this.heightAtLine = heightAtLine;
    }

    // Constructor.
    
    public HeightLine(Vector2 pointInLine, Vector2 directionVector, int heightAtLine)
    {
      super(pointInLine, directionVector);
      this.heightAtLine = heightAtLine;
    }
    
    // Load & Save XML.

    @Override
    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
      writer.StartElement("HeightLine");
      
      SaveToXmlCore(writer);
      
      writer.WriteIntElement("HeightAtLine", heightAtLine);
      
      writer.EndElement();
    }    
    
    /**
     * Reads the layout SaveToXml writes: the HeightLine element, the core data, then HeightAtLine.
     */
    public HeightLine(CaseXmlReader reader)
    {
      reader.StartElement("HeightLine");
      
      LoadFromXmlCore(reader);
      
      heightAtLine = reader.ReadIntElement("HeightAtLine");
      
      reader.EndElement();
    }
  }
}

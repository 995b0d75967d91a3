package bravevik.CaseInformation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Stack;

import org.newdawn.slick.Color;
import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;

/**
 * This class is used to save cases to an XML format.
 */
public class CaseXmlWriter {

    private static final String TabString = "    ";

    /** Stack of the names of elements that have been started and not ended yet. */
    private Stack<String> elementNameStack;

    /** Writer to write output. */
    private BufferedWriter writer;

    public CaseXmlWriter(BufferedWriter writer) throws IOException {
        this.elementNameStack = new Stack<String>();

        this.writer = writer;
        // No line breaks or indentation are written anywhere. The declaration says UTF-8, so the
        // writer passed in must encode UTF-8.
        this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    /**
     * Start an element with the given name.
     * @param name Element name.
     */
    public void StartElement(String name) throws IOException {
        // Write the start element tag.
        writer.write("<");
        writer.write(name);
        writer.write(">");
        // EndElement closes the name pushed here, so start and end calls must pair in nested
        // order.
        elementNameStack.add(name);
    }

    /**
     * Write an integer element.
     * @param elementName Name of the element.
     * @param elementValue Value to write.
     */
    public void WriteIntElement(String elementName, int elementValue) throws IOException {
        WriteTextElement(elementName, "" + elementValue);
    }

    /**
     * Write a double element.
     * @param elementName Name of the element.
     * @param elementValue Value to write.
     */
    public void WriteDoubleElement(String elementName, double elementValue) throws IOException {
        // Uses the Double.toString form, which Double.parseDouble reads back. A float widens
        // exactly: 0.1f is written as 0.10000000149011612, and the reader's float cast restores
        // 0.1f.
        WriteTextElement(elementName, "" + elementValue);
    }

    /**
     * Write a boolean element.
     * @param elementName Name of the element.
     * @param elementValue Value to write.
     */
    public void WriteBooleanElement(String elementName, boolean elementValue) throws IOException {
        // Writes "true" or "false", matching Boolean.parseBoolean on load.
        WriteTextElement(elementName, "" + elementValue);
    }

    /**
     * Write a sprite id element and record the sprite id in the current sprite group.
     * @param elementName Name of the element.
     * @param spriteId Sprite id to write.
     */
    public void WriteSpriteId(String elementName, String spriteId) throws IOException {
        // Side effect: the id is recorded in the sprite manager's current group before the element
        // is written.
        Case.getInstance().getSpriteManager().SaveSpriteIdToCurrentGroup(spriteId);

        WriteTextElement(elementName, spriteId);
    }

    /**
     * Write a text element.
     * @param elementName Name of the element.
     * @param elementValue Value to write.
     */
    public void WriteTextElement(String elementName, String elementValue) throws IOException {
        // Self-contained, so the element stack is untouched. The value's markup characters are
        // escaped, and the reader gets them back as they were.
        writer.write("<");
        writer.write(elementName);
        writer.write(">");
        writer.write(elementValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        writer.write("</");
        writer.write(elementName);
        writer.write(">");
    }

    /**
     * Write a rectangle element.
     * @param rectangle Value to write.
     */
    public void WriteRectangleElement(Rectangle rectangle) throws IOException {
        StartElement("Rectangle");
        WriteDoubleElement("X", rectangle.getX());
        WriteDoubleElement("Y", rectangle.getY());
        WriteDoubleElement("Width", rectangle.getWidth());
        WriteDoubleElement("Height", rectangle.getHeight());
        EndElement();
    }

    /**
     * Saves a color as an element.
     * @param color Value to write.     
     */
    public void WriteColorElement(Color color) throws IOException {
        StartElement("Color");
        // A comes first here but last in the reader. That works because the reader finds children
        // by name.
        WriteDoubleElement("A", color.getAlpha());
        WriteDoubleElement("R", color.getRed());
        WriteDoubleElement("G", color.getGreen());
        WriteDoubleElement("B", color.getBlue());
        EndElement();
    }

    /**
     * Writes a polygon element.
     * @param polygon The polygon to write
     */
    public void WritePolygonElement(Polygon polygon) throws IOException {
        StartElement("Polygon");
        float[] pointArray = polygon.getPoints();
        // getPoints holds flattened x,y pairs, so i steps by 2. For example, [0,0, 10,0, 10,5]
        // gives three Vertex elements.
        for(int i = 0; i < pointArray.length; i += 2)
        {
            StartElement("Vertex");
            WriteDoubleElement("X", pointArray[i]);
            WriteDoubleElement("Y", pointArray[i + 1]);
            EndElement();
        }
        EndElement();
    }

    /** Writes an element to indicate the end of the current element. */
    public void EndElement() throws IOException {
        // An EndElement with nothing open writes nothing.
        if (!elementNameStack.isEmpty()) {
            String name = elementNameStack.pop();
            writer.write("</");
            writer.write(name);
            writer.write(">");
        }
    }

    /** Closes the writer. */
    public void Close() throws IOException {
        // Elements still open are not closed here.
        writer.close();
    }

    /** Writes a number of tabs corresponding to the current level in the XML document. */
    private void WriteTabs() throws IOException {
        for (int i = 0; i < elementNameStack.size(); i++){
            writer.write(TabString);
        }
    }
}

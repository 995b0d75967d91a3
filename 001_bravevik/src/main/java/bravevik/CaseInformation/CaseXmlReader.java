package bravevik.CaseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.newdawn.slick.Color;
import org.newdawn.slick.geom.Polygon;
import org.newdawn.slick.geom.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a case XML file as a DOM tree and walks it with a stack of open elements. Every lookup by
 * name searches only the direct children of the element on top of the stack, so sibling order in
 * the file does not matter.
 */
public class CaseXmlReader {

    private Document document;

    /**
     * The top is the current element. When the stack is empty, lookups start at the document
     * itself.
     */
    private Stack<org.w3c.dom.Element> elementStack;

    /**
     * Lists can nest, so there is one name and one index per open list. The index is -1 until the
     * first item is entered.
     */
    private Stack<String> nodeListElementNameStack;
    /**
     * Caches the innermost list only. It is cleared whenever a list starts or ends, then rebuilt
     * from the top list name. Indexes stay valid after a rebuild because the tree is never
     * modified.
     */
    private NodeList nodeList;
    private Stack<Integer> nodeIndexStack;

    public CaseXmlReader(InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Case files need no external entities or external DTDs.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This is an Apache parser feature name. setFeature throws ParserConfigurationException on
        // a parser that does not support it.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        document = db.parse(inputStream);
        // Merges adjacent text nodes.
        document.getDocumentElement().normalize();

        elementStack = new Stack<org.w3c.dom.Element>();
        nodeListElementNameStack = new Stack<String>();
        nodeIndexStack = new Stack<Integer>();
    }

    /**
     * Prepares for the reading of a particular element.
     * @param elementName Name of the element to start.
     */
    public void StartElement(String elementName)
    {
        org.w3c.dom.Element firstDirectChildElement = GetFirstDirectChildElementByName(elementName);
        if (firstDirectChildElement == null)
        {
            String exceptionMessage = "Cannot start an element that doesn't exist: '" + elementName + "'." + System.lineSeparator() + System.lineSeparator();
            exceptionMessage += "Current XML element name stack:" + System.lineSeparator() + System.lineSeparator();
            // Each open level is indented two more spaces. For example, stack [Case, Content]
            // lists "<Case>" and then "  <Content>".
            for (int i = 0; i < elementStack.size(); i++) {
                for (int j = 0; j < i; j++) {
                    exceptionMessage += "  ";
                }
                exceptionMessage += "<" + elementStack.get(i).getNodeName() + ">" + System.lineSeparator();
            }
            throw new IllegalStateException(exceptionMessage);
        }
        // Every successful StartElement must be matched by exactly one EndElement.
        elementStack.push(firstDirectChildElement);
    }

    /**
     * Used to check if an element exists in the current xml document.
     * @param elementName Name of element to check for existence.
     * @return Whether the element exists in the xml document.
     */
    public boolean ElementExists(String elementName){
        return (GetFirstDirectChildElementByName(elementName) != null);
    }

    /**
     * getElementsByTagName returns descendants at any depth in document order, so the parent check
     * keeps only direct children and the first match wins. Returns null when there is none.
     */
    private org.w3c.dom.Element GetFirstDirectChildElementByName(String elementName)
    {
        NodeList nodeList = GetNodeListForElementName(elementName);
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            // With nothing open, the parent to match is the Document node, so only the root
            // element can match.
            if ((nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) && (nodeList.item(i).getParentNode() == (elementStack.empty() ? document : elementStack.peek())))
            {
                return (org.w3c.dom.Element) nodeList.item(i);
            }
        }
        return null;
    }

    /**
     * Marks the end of reading a particular element.
     */
    public void EndElement()
    {
        // Throws EmptyStackException when no element is open.
        elementStack.pop();
    }

    private NodeList GetNodeListForElementName(String elementName)
    {
        return elementStack.empty() ? document.getElementsByTagName(elementName) :  elementStack.peek().getElementsByTagName(elementName);
    }

    /**
     * Enters no item. The first MoveToNextListItem call enters the first one.
     */
    public void StartList(String listElementName)
    {
        nodeListElementNameStack.push(listElementName);
        nodeList = null;
        nodeIndexStack.push(-1);
    }

    /**
     * Moves to the next item in the current list.
     * @return True if there are more elements in the list and the
     * current one has been sucessfully initialized, false if not.

     */
    public boolean MoveToNextListItem()
    {

        // At least one element must be open, because the list's parent is read from the top of
        // elementStack.
        int nodeListIndex = nodeIndexStack.peek();
        // A non-negative index means the previous item is still open. Pop it so the list's parent
        // is on top again before searching.
        if (nodeListIndex >= 0)
        {
            elementStack.pop();
        }

        if (nodeList == null)
        {
            nodeList = GetNodeListForElementName(nodeListElementNameStack.peek());
        }

        nodeListIndex++;

        // Move to the next element in the nodelist which is a direct child.
        while (nodeListIndex < nodeList.getLength() && nodeList.item(nodeListIndex).getParentNode() != elementStack.peek())
        {
            nodeListIndex++;
        }

        // The found item stays on the stack as the context for the caller's reads until the next
        // call.
        if (nodeListIndex < nodeList.getLength() && nodeList.item(nodeListIndex).getNodeType() == Node.ELEMENT_NODE)
        {
            elementStack.push((org.w3c.dom.Element) nodeList.item(nodeListIndex));
            nodeIndexStack.pop();
            nodeIndexStack.push(nodeListIndex);
            return true;
        }
        else
        {
            // Reached when the list is exhausted, including a list with no items. The list state
            // is dropped and the parent stays open, so the caller still has to close the container
            // with EndElement.
            nodeIndexStack.pop();
            nodeListElementNameStack.pop();
            nodeList = null;
            return false;
        }
    }

    /**
     * Skips to a node and reads an int, then moves past the node.
     * @param elementName Name of the element to read 
     * @return Int from the start of the node.
     */
    public int ReadIntElement(String elementName)
    {
        // parseInt throws NumberFormatException on non-integer text, including text with
        // surrounding whitespace.
        return Integer.parseInt(ReadTextElement(elementName));
    }

    /**
     * Skips to a node and reads a double, then moves past the node.
     * @param elementName Name of the element to read
     * @return Double from the start of the node.
     */
    public double ReadDoubleElement(String elementName)
    {
        return Double.parseDouble(ReadTextElement(elementName));
    }

    /**
     * Skips to a node and reads a boolean, then moves past the node.
     * @param elementName Name of the element to read
     * @return Boolean from the start of the node.
     */
    public boolean ReadBooleanElement(String elementName){
        // Only "true", in any letter case, gives true. Any other text gives false.
        return Boolean.parseBoolean(ReadTextElement(elementName));
    }
    
    /**
     * Skips to a node and reads a String, then moves past it.
     *
     * @param elementName Name of the element to read
     */
    public String ReadTextElement(String elementName)
    {
        StartElement(elementName);
        // An empty element gives the empty string.
        String elementValue = elementStack.peek().getTextContent();
        EndElement();
        return elementValue;
    }

    /**
     * Skips to a node and reads a Rectangle, then moves past the node.
     * @return Rectangle from the start of the node.     
     */
    public Rectangle ReadRectangleElement()
    {
        StartElement("Rectangle");
        // Children are found by name, so X, Y, Width and Height may appear in any order in the
        // file.
        Rectangle rectangle = new Rectangle(
                (float) ReadDoubleElement("X"),
                (float) ReadDoubleElement("Y"),
                (float) ReadDoubleElement("Width"),
                (float) ReadDoubleElement("Height")
        );
        EndElement();
        return rectangle;
    }

    /**
     * Skips to a node and reads a Color, then moves past the node.
     * @return Color with the start of the node.     
     */
    public Color ReadColorElement()
    {
        StartElement("Color");
        // The writer stores 0-255 components, so the integer constructor scales them back.
        Color color = new Color(
                (int)ReadDoubleElement("R"),
                (int)ReadDoubleElement("G"),
                (int)ReadDoubleElement("B"),
                (int)ReadDoubleElement("A")
        );
        EndElement();
        return color;
    }

    public Polygon ReadPolygonElement()
    {
        StartElement("Polygon");

        Polygon polygon = new Polygon();
        // Each Vertex adds one point. After the list ends, Polygon is on top again, and the
        // EndElement below closes it.
        StartList("Vertex");
        while(MoveToNextListItem())
        {
            double x = ReadDoubleElement("X");
            double y = ReadDoubleElement("Y");
            polygon.addPoint((float) x, (float) y);
        }
        EndElement();

        return polygon;
    }
}

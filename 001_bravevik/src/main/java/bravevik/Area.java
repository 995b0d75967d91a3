package bravevik;

import java.io.IOException;

import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

/**
 * An area of the case. The case's content keeps areas by id; an area holds nothing more yet.
 */
public class Area {

    public Area() {
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("Area");
        writer.EndElement();
    }

    public Area(CaseXmlReader reader) {
        reader.StartElement("Area");
        reader.EndElement();
    }
}

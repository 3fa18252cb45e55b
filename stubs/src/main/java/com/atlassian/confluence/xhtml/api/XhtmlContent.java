// Stand-in for the host's reader of storage-format bodies.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XhtmlContent {

    /**
     * Calls the handler for each ac:structured-macro in the body, with its name and its
     * ac:parameter values.
     */
    public void handleMacroDefinitions(String storageBody, DefaultConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        final NodeList macros;
        try {
            // Parses the body as plain XML, so an HTML entity such as &nbsp;, which Confluence's
            // storage format allows, makes this stub throw XhtmlException.
            macros = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<body>" + storageBody + "</body>")))
                    .getElementsByTagName("ac:structured-macro");
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XhtmlException(e);
        }
        for (int i = 0; i < macros.getLength(); i++) {
            final Element macro = (Element) macros.item(i);
            final Map<String, String> parameters = new HashMap<>();
            for (Node child = macro.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && "ac:parameter".equals(child.getNodeName())) {
                    parameters.put(((Element) child).getAttribute("ac:name"), child.getTextContent());
                }
            }
            handler.handle(new MacroDefinition(macro.getAttribute("ac:name"), parameters));
        }
    }
}

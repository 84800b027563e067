package com.xk72.lib;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Checks that XML documents are well formed, telling an error handler what is wrong. Nothing outside
 * the document is read: no external DTD or entity.
 */
public class XmlValidatorEngine {

    private final ErrorHandler errorHandler;
    private XMLReader reader;

    public XmlValidatorEngine(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Makes the parser; call before parse.
     */
    public void prepare() throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // These keep the parser from opening any file or URL that a document names in its
            // DOCTYPE or entity declarations.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            // Wrapped so callers handle a single checked exception for a failed setup.
            throw new IOException("Can't make an XML parser: " + e.getMessage(), e);
        }
        // Without a handler, SAX ignores non-fatal errors. With one, they reach the handler, which
        // may throw to stop the parse.
        reader.setErrorHandler(errorHandler);
    }

    /**
     * @throws SAXException at the first error that stops the parse
     */
    public void parse(InputSource source) throws SAXException, IOException {
        // reader is null until prepare has run.
        reader.parse(source);
    }
}

/*
 * Turns XML response text or streams into DOM Documents, using one non-validating factory
 * configured once when the shared instance is built. String input is first trimmed and normalised
 * to drop an extra XML section, then parsed as UTF-8 bytes. Parse, I/O and configuration failures
 * are printed and give a null Document rather than an exception, so callers must check for null.
 * The constructor is protected, so subclasses can reuse this setup.
 */
package com.galmebex.dp.books.android.net;

import com.galmebex.dp.books.android.manager.StringManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlResponseParser {

    /**
     * Created eagerly when the class loads, and shared through getInstance.
     */
    private static XmlResponseParser ourInstance = new XmlResponseParser();

    protected String LOG_TAG = "";
    DocumentBuilderFactory parserFactory = null;
    XPathFactory xpathFactory;
    XPath xpath;

    protected XmlResponseParser() {

        setupLogTag();

        parserFactory = DocumentBuilderFactory.newInstance();
        parserFactory.setValidating(false);

        // keep external entities out of parsed responses
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support these features
        }

        xpathFactory = XPathFactory.newInstance();
        xpath = xpathFactory.newXPath();

    }

    private void setupLogTag() {

        // Uses the runtime class, so a subclass gets its own tag, e.g. "UDN-XmlResponseParser".
        this.LOG_TAG = "UDN-" + this.getClass().getSimpleName();

    }

    public static XmlResponseParser getInstance() {
        return ourInstance;
    }

    /**
     * Splits on "<?xml" and removes only the piece at index 2, then trims and rejoins. E.g. "<?xml
     * a?><r/><?xml b?><s/>" splits into ["", " a?><r/>", " b?><s/>"], drops the third piece and
     * joins to "<?xml a?><r/>". Input with one declaration or none keeps all its content, only
     * trimmed.
     */
    public String getWorkaroundNormalizedResponse(String input){

        // multiple xml in one document is NOT allowed
        // remove second <?xml
        String[] parts = input.split("<[?]xml");

        LinkedList<String> weirdMultipleXmlSections = new LinkedList<String>(Arrays.asList(parts));

        if(weirdMultipleXmlSections.size() > 2) {
            weirdMultipleXmlSections.remove(2);
        }

        for(int i = 0 ; i < weirdMultipleXmlSections.size() ; i++)
            weirdMultipleXmlSections.set(i, weirdMultipleXmlSections.get(i).trim());

        input = StringUtils.join(weirdMultipleXmlSections, "<?xml ");

        return input;

    }
    
    /**
     * Null or blank input returns null without calling the parser.
     */
    protected Document parseXml(String input){
    
        Document document = null;
        DocumentBuilder parser = null;
        
        if(input == null) return document;
        
        input = input.trim();
        
        if(input.equals("")) return document;
        
        input = getWorkaroundNormalizedResponse(input);

        try {

            parser = parserFactory.newDocumentBuilder();

            InputSource inputSource = new InputSource(new ByteArrayInputStream(input.getBytes("utf-8")));

            document = parser.parse(inputSource);

        } catch (SAXParseException e) {

            e.printStackTrace();

            // Prints the normalised text, which may differ from the raw response.
            System.out.println("=====START=====");
            System.out.println(input);
            System.out.println("=====END=====");

        } catch (SAXException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (ParserConfigurationException e) {

            e.printStackTrace();

        } catch (NumberFormatException e) {

            e.printStackTrace();

        }
        
        return document;
        
    }

    /**
     * The stream is not closed here and is not normalised, unlike the String overload.
     */
    protected Document parseXml(InputStream inputStream) {

        Document document = null;
        DocumentBuilder parser = null;

        if(inputStream == null) return document;

        try {

            parser = parserFactory.newDocumentBuilder();

            document = parser.parse(inputStream);

        } catch (SAXParseException e) {

            e.printStackTrace();

            System.out.println("=====START=====");
            String input = StringManager.readStringFromStream(inputStream);
            System.out.println(input);
            System.out.println("=====END=====");

        } catch (SAXException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (ParserConfigurationException e) {

            e.printStackTrace();

        } catch (NumberFormatException e) {

            e.printStackTrace();

        }

        return document;

    }

    public class XmlResponseParserException extends Exception{

        public XmlResponseParserException(String message){
            super(message);
        }

    }

}

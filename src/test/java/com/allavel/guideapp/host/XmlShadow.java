/*
 * Each public parse overload wraps its input (a string, a Reader, or a byte stream with an
 * encoding) in an InputSource and hands it to the private parse. That method builds a reader for
 * the call and sends every SAX event to the caller's ContentHandler.
 */
package com.allavel.guideapp.host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host part: android.util.Xml's parse methods need native Expat, which the host lacks; the JDK's
 * namespace-aware SAX parser does the same work.
 */
@Implements(Xml.class)
public class XmlShadow {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), contentHandler);
		} catch (IOException e) {
			// The String overload declares only SAXException, so an IOException from the
			// StringReader path is wrapped in one.
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Xml.Encoding constants are named with underscores, such as UTF_8 or ISO_8859_1, while
		// charset names use hyphens, so UTF_8 becomes "UTF-8".
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			// A new factory and parser per call means no reader state is kept between calls.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// Configuration failures come back as SAXException, because the Android signatures
			// declare only IOException and SAXException.
			throw new SAXException(e);
		}
	}
}

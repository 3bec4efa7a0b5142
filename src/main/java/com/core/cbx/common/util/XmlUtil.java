package com.core.cbx.common.util;

import com.core.cbx.common.exception.SystemException;

import java.io.File;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML into a DOM, validated against a schema from the classpath.
 */
public class XmlUtil {

	/**
	 * Parses the source; validation problems are collected by the handler, not thrown.
	 *
	 * @param xsdPath classpath or file path of the schema, or null for no validation
	 * @throws SystemException when the schema cannot be loaded or the XML cannot be read at all
	 */
	public static Document toDOM(InputSource source, String xsdPath, SAXErrorHandler handler) throws SystemException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			if (xsdPath != null) {
				// The classpath is tried first; a file path is used only when no resource has that
				// name.
				URL xsd = XmlUtil.class.getClassLoader().getResource(xsdPath);
				File file = new File(xsdPath);
				if (xsd == null && file.isFile()) {
					xsd = file.toURI().toURL();
				}
				if (xsd == null) {
					throw new SystemException("030003", "Schema not found: " + xsdPath, null);
				}
				// With a schema set, validation errors go to the handler and parsing continues.
				factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd));
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(handler);
			return builder.parse(source);
		} catch (SystemException e) {
			throw e;
		} catch (Exception e) {
			throw new SystemException("030003", "Failed to parse XML: " + e.getMessage(), e);
		}
	}
}

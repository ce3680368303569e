// Stand-in for the X4 server's SchemaFromJaxb: the XML schema of a JAXB context's classes.
package de.lanritro.x4.server.shared.xml.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class SchemaFromJaxb {

	/** Generates the context's schema documents in memory and compiles them. */
	public Schema generateSchema(JAXBContext context) throws SAXException {
		List<DOMResult> results = new ArrayList<>();
		try {
			context.generateSchema(new SchemaOutputResolver() {
				@Override
				public Result createOutput(String namespaceUri, String suggestedFileName) {
					DOMResult result = new DOMResult();
					result.setSystemId(suggestedFileName);
					results.add(result);
					return result;
				}
			});
		} catch (IOException e) {
			throw new SAXException(e);
		}
		Source[] sources = results.stream().map(e -> new DOMSource(e.getNode(), e.getSystemId())).toArray(Source[]::new);
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
	}
}

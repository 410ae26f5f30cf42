package eu.drasafen.collaborative.framework.common.core.utils;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jaxen.FunctionCallException;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Node;

/**
 * Example:
 * 
 * <pre>
 * XmlParser.getInstance(...).getElement(&quot;a&quot;, &quot;http://b.example&quot;, &quot;//a:Root/a:Session&quot;, Session.class);
 * </pre>
 */
public final class XmlParser<T> {
	// thread-safe singleton
	private static volatile XmlParser<?> instance = null;
	/**
	 * The document of this parser's own file, reloaded under the lock on each getInstance call for
	 * that file.
	 */
	private volatile Object document;
	private JAXBContext context;
	private Binder<Node> binder;
	private Class<?> xmlRootType;
	private String xmlFilePath;

	/**
	 * 
	 * @param xmlFilePath
	 * @param xmlRootType
	 *            {@link Class} instanceof root element
	 * @throws JAXBException
	 * @throws FunctionCallException
	 */
	private XmlParser(String xmlFilePath, Class<?> xmlRootType) throws JAXBException, FunctionCallException {
		this.xmlFilePath = xmlFilePath;
		this.xmlRootType = xmlRootType;
		// The context knows only the root type and the classes reachable from it; getElement and
		// getElements can bind only types in that graph.
		context = JAXBContext.newInstance(this.xmlRootType);
		binder = context.createBinder(Node.class);
	}

	public static XmlParser<?> getInstance(String xmlFilePath, Class<?> xmlRootType) throws FunctionCallException,
			JAXBException {
		// A call with a different path replaces the singleton; a reference taken earlier keeps its
		// own path and its own document.
		synchronized (XmlParser.class) {
			if (instance == null || !xmlFilePath.equals(instance.xmlFilePath)) {
				instance = new XmlParser<>(xmlFilePath, xmlRootType);
			}
			// The file is reloaded from disk on each call, into the parser of that file only.
			instance.document = DocumentNavigator.getInstance().getDocument(xmlFilePath);
			return instance;
		}
	}

	/**
	 * Returns {@link JAXBElement} instance of xmlTypeClass.
	 * 
	 * @param xpathAlias
	 * @param xpathNamespace
	 * @param xpathExpresion
	 * @return the element matched by the expression, or null if none matches
	 * 
	 * @throws SessionParsingException
	 */
	public <S> JAXBElement<S> getElement(String xpathAlias, String xpathNamespace, String xpathExpresion,
			Class<S> xmlTypeClass) throws SessionParsingException {
		try {
			DOMXPath xpath = createXpath(xpathAlias, xpathNamespace, xpathExpresion);
			// Only the first match in document order is bound; later matches are ignored.
			Node node = (Node) xpath.selectSingleNode(document);
			JAXBElement<S> valueElement = null;
			if (node != null) {
				// Binder.unmarshal links the node to the returned object, keeping the DOM and the
				// JAXB object associated.
				valueElement = binder.unmarshal(node, xmlTypeClass);
			}
			return valueElement;
		} catch (JaxenException e) {
			throw new SessionParsingException(e);
		} catch (JAXBException e) {
			throw new SessionParsingException(e);
		}
	}

	/**
	 * Saves modified XML into file.
	 * 
	 * @param rootElement
	 * @return the written file
	 * @throws SessionParsingException
	 */
	public File updateElement(Object rootElement) throws SessionParsingException {
		try {
			Marshaller marshaller = context.createMarshaller();
			// for pretty format of XML
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// Opens the file in overwrite mode, so the whole file is replaced by the marshalled
			// rootElement; it must be the full root, not a fragment. Written in UTF-8, the encoding
			// the XML declaration names; the writer is closed even when marshalling fails.
			try (FileWriter fw = new FileWriter(xmlFilePath, StandardCharsets.UTF_8)) {
				marshaller.marshal(rootElement, fw);
				fw.flush();
			}
			return new File(xmlFilePath);
		} catch (JAXBException e) {
			throw new SessionParsingException(e);
		} catch (IOException e) {
			throw new SessionParsingException(e);
		}

	}

	/**
	 * @param xpathAlias
	 * @param xpathNamespace
	 * @param xpathExpresion
	 * @return the values of all matched elements
	 * @throws SessionParsingException
	 */
	public <S> List<S> getElements(String xpathAlias, String xpathNamespace, String xpathExpresion, Class<S> xmlTypeClass)
			throws SessionParsingException {
		try {
			List<S> result = null;
			DOMXPath xpath = createXpath(xpathAlias, xpathNamespace, xpathExpresion);
			// The result is cast to DOM nodes, so the expression must select elements, not
			// attributes or text.
			List<Node> nodes = xpath.selectNodes(document);
			if (nodes != null) {
				result = new ArrayList<S>(nodes.size());
				for (Node node : nodes) {
					if (node != null) {
						JAXBElement<S> valueElement = binder.unmarshal(node, xmlTypeClass);
						// Returns the bound values, unlike getElement, which returns the
						// JAXBElement wrapper.
						result.add(valueElement.getValue());
					}
				}
			} else {
				return result;
			}
			return result;
		} catch (JaxenException e) {
			throw new SessionParsingException(e);
		} catch (JAXBException e) {
			throw new SessionParsingException(e);
		}
	}

	private static DOMXPath createXpath(String xpathAlias, String xpathNamespace, String xpathExpresion)
			throws JaxenException {
		DOMXPath xpath = new DOMXPath(xpathExpresion);
		// Only one prefix is registered; every prefix used in the expression must equal
		// xpathAlias.
		xpath.addNamespace(xpathAlias, xpathNamespace);
		return xpath;
	}
}

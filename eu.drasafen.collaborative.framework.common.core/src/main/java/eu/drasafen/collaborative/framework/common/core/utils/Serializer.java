package eu.drasafen.collaborative.framework.common.core.utils;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Turns XML back into the JAXB annotated object of the given class.
 */
public final class Serializer {

	private Serializer() {
	}

	public static Object deserialize(Class<?> type, Reader reader) throws JAXBException {
		// A new JAXBContext is built on each call. The caller casts the returned object to type.
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(reader);
	}

	public static Object deserialize(Class<?> type, String xml) throws JAXBException {
		return deserialize(type, new StringReader(xml));
	}
}

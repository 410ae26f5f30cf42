/*
 * Stand-in for the repository server's list wrapper, which can't be had: the XML root that carries
 * a list of objects, written from the way ServiceImpl reads the project list.
 */
package eu.drasafen.galaxy.process.ui.core.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(ProcessDTO.class)
public class JaxbListWrapper<T> {

	@XmlAnyElement(lax = true)
	private List<T> list;

	public JaxbListWrapper() {
	}

	public JaxbListWrapper(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}
}

/*
 * Stand-in for the repository server's project description, which can't be had: a project UID and
 * its name, as ServiceImpl reads them.
 */
package eu.drasafen.galaxy.process.ui.core.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "process")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessDTO {

	private Long id;

	private String name;

	public ProcessDTO() {
	}

	public ProcessDTO(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

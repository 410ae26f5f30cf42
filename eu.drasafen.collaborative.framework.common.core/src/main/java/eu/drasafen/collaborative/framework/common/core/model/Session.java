/*
 * Root JAXB mapping of a session document, holding a project UID, a project name and a wrapped
 * list of granules, written under a session element in that order.
 */
package eu.drasafen.collaborative.framework.common.core.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="session")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	    propOrder={"projectUID","projectName","granules"}
	)
public class Session {
	
	private Long projectUID;
	
	private String projectName;
	
	// Granules appear as a granules wrapper holding one granule element each, mapped by Granule,
	// whose equality uses name and version.
	@XmlElementWrapper(name="granules")
	@XmlElement(name="granule")
	private List<Granule> granules;

	// GETTERS & SETTERS
	
	public Long getProjectUID() {
		return projectUID;
	}

	public void setProjectUID(Long projectUID) {
		this.projectUID = projectUID;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	public List<Granule> getGranules() {
		return granules;
	}

	public void setGranules(List<Granule> granules) {
		this.granules = granules;
	}
	
}

/*
 * Maps one granule of a session to and from XML through JAXB field access, holding a name, a lock
 * value, a version and a wrapped list of files. Two granules are equal when name and version both
 * match, and the hash is built from the same two fields and kept after the first computation.
 */
package eu.drasafen.collaborative.framework.common.core.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the elements in the order name, version, lock, files, not in field order, and every
 * mapped field must appear in propOrder, so renaming or adding a field means updating that list or
 * JAXB rejects the type.
 */
@XmlRootElement(name="granule")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	    propOrder={"name","version","lock","files"}
	)
public class Granule {
	
	// Cached hashcode
	@XmlTransient
	private volatile int hashcode = 0;
	
	private String name;
	
	private String lock;
	
	private Long version;
	
	// Serialized as a files wrapper holding one file element per entry, each mapped by
	// GranuleFile.
	@XmlElementWrapper(name="files")
	@XmlElement(name="file")
	private List<GranuleFile> files;

	// GETTERS & SETTERS
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}
	
	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public List<GranuleFile> getFiles() {
		return files;
	}

	public void setFiles(List<GranuleFile> files) {
		this.files = files;
	}

	// OVERRIDE
	
	@Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if(!(o instanceof Granule)) {
            return false;
        }
        Granule granule = (Granule) o;
        // Lock and files take no part, so two copies of the same granule version are equal even
        // when their lock holders differ.
        if ((granule.getName().equals(this.getName())) &&
        		(granule.getVersion().equals(this.getVersion()))) {
        	return true;
        } else {
        	return false;	
        }
    }
	
	/**
	 * We override hashcode to compare granule easily
	 */
    @Override
    public int hashCode() {
        // Zero marks "not yet computed", so a hash that works out to zero is recomputed on every
        // call; volatile makes a stored value visible to other threads.
        if(hashcode == 0) {
            int result = 17;
            result = 37*result + this.name.hashCode();
            // With seeds 17 and 37, the hash is 37*(37*17 + name.hashCode()) + version.hashCode().
            result = 37*result + this.version.hashCode();
            hashcode = result;
        }
        return hashcode;
    }
    
    @Override
    public String toString() {
    	return this.getName();
    }
}

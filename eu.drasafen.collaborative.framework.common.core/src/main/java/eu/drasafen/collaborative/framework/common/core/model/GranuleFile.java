/*
 * JAXB mapping of one file inside a granule, identified by its path plus its name; equality, the
 * cached hash and the text from toString all rest on those two fields.
 */
package eu.drasafen.collaborative.framework.common.core.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="file")
@XmlAccessorType(XmlAccessType.FIELD)
public class GranuleFile {

	// Cached hashcode
	@XmlTransient
	private volatile int hashcode = 0;
	
	private String path;
	
	private String name;
	
	// GETTERS & SETTERS
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// OVERRIDE
	
	@Override
	public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if(!(o instanceof GranuleFile)) {
            return false;
        }
        GranuleFile granuleFile = (GranuleFile) o;
        // Both fields must match, so the same name under two paths gives two distinct files.
        if ((granuleFile.getPath().equals(this.getPath())) &&
        		(granuleFile.getName().equals(this.getName()))) {
        	return true;
        } else {
        	return false;	
        }
    }
	
    @Override
    public int hashCode() {
        // Same caching as in Granule: zero means not computed, and the value is stored in a
        // volatile field after the first call.
        if(hashcode == 0) {
            int result = 17;
            result = 37*result + this.path.hashCode();
            result = 37*result + this.name.hashCode();
            hashcode = result;
        }
        return hashcode;
    }
    
    @Override
    public String toString() {
    	// For example, path docs and name a.txt give docs/a.txt.
    	return this.getPath() + "/" + this.getName(); //$NON-NLS-1$
    }
}

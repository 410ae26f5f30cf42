/*
 * Holds a project name and its user ids as a JAXB root element named Identity, bound through its
 * fields rather than its accessors; addUserId grows the id array one slot at a time.
 */
package eu.drasafen.collaborative.framework.com.mock.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Identity")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectIdentity {

    private String projectName;
    private String[] userId;

    // Getters && Setters
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String processName) {
        this.projectName = processName;
    }

    public String[] getUserId() {
        return userId;
    }

    public void setUserId(String[] userId) {
        this.userId = userId;
    }

    public void addUserId(String userId) {
        if (this.userId != null) {
            // Copies into an array one longer, so each add costs linear time; duplicate and null
            // ids are appended without checks.
            String[] tmp = new String[this.userId.length + 1];
            for (int i = 0; i < this.userId.length; i++) {
                tmp[i] = this.userId[i];
            }
            tmp[tmp.length - 1] = userId;
            this.userId = tmp;
        } else {
            // A null array starts fresh with just this id.
            this.userId = new String[1];
            this.userId[0] = userId;
        }
    }
}

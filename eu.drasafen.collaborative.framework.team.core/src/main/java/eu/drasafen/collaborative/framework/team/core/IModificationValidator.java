/*
 * Service contract for deciding whether files may be edited; an implementation is looked up from
 * the OSGi registry.
 */
package eu.drasafen.collaborative.framework.team.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.runtime.IStatus;

public interface IModificationValidator {

	/**
	 * Returned by PeRepositoryProvider.getID as the repository provider identifier.
	 */
	public final static String TYPE_ID = "eu.drasafen.collaborative.framework.team.core.PeRepositoryProvider";
	
	IStatus validateEdit(IFile[] files, FileModificationValidationContext context);
	
}

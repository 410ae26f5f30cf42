/*
 * Adapts the registered IModificationValidator service to Eclipse's team file-modification hook.
 * PeRepositoryProvider builds one per request with whatever service Activator found, and each
 * validateEdit call is forwarded with its files and context unchanged.
 */
package eu.drasafen.collaborative.framework.team.core.internal;

import eu.drasafen.collaborative.framework.team.core.IModificationValidator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PeFileModificationValidator extends FileModificationValidator {

	private final IModificationValidator validator;
	
	/**
	 * The validator may be null when no service is registered; validateEdit then refuses the edit.
	 */
	public PeFileModificationValidator(IModificationValidator validator) {
		this.validator = validator;
	}

	@Override
    public IStatus validateEdit(IFile[] files, FileModificationValidationContext context) {
		// A missing service means refusal rather than permission: the ERROR status blocks the edit
		// instead of letting it through.
		if (validator == null) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No modification validator service is registered"); //$NON-NLS-1$
		}
		return validator.validateEdit(files, context);
    }
	
}

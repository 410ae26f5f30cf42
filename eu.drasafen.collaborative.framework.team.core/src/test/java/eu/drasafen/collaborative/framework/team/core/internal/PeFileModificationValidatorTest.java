/*
 * Checks that a PeFileModificationValidator built with a null argument answers validateEdit, for
 * an empty file array and a null context, with an ERROR status.
 */
package eu.drasafen.collaborative.framework.team.core.internal;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class PeFileModificationValidatorTest {

	@Test
	public void anEditIsRefusedWhileNoValidatorServiceIsRegistered() {
		IStatus status = new PeFileModificationValidator(null).validateEdit(new IFile[0], null);
		assertEquals(IStatus.ERROR, status.getSeverity());
	}
}

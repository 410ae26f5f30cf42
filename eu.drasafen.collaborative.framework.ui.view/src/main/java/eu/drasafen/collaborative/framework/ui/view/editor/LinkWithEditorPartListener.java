package eu.drasafen.collaborative.framework.ui.view.editor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * This part listener hands the linked view each editor that becomes active, and the active editor
 * when the view becomes visible
 */
public class LinkWithEditorPartListener implements IPartListener2 {

	/** The view linked with the active editor */
	private final ILinkedWithEditorView view;

	public LinkWithEditorPartListener(ILinkedWithEditorView view) {
		this.view = view;
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		// getPart(false) does not create the part, so a part not yet created gives null and is
		// skipped.
		IWorkbenchPart part = partRef.getPart(false);
		if (part instanceof IEditorPart) {
			view.editorActivated((IEditorPart) part);
		}
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef) {
		// Reacts only to the linked view itself, and a null active editor is ignored.
		if (partRef.getPart(false) == view) {
			IEditorPart activeEditor = view.getViewSite().getPage().getActiveEditor();
			if (activeEditor != null) {
				view.editorActivated(activeEditor);
			}
		}
	}
}

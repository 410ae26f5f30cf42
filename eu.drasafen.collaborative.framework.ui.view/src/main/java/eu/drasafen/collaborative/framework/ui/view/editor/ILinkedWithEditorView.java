package eu.drasafen.collaborative.framework.ui.view.editor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;

/**
 * This interface defines the contract of all views that can be linked with the active editor part
 */
public interface ILinkedWithEditorView {

	/** Return the view site object related to this view part */
	public IViewSite getViewSite();
	/**
     * Updates the view with the new selection of the active editor part
     * 
     * @param activeEditor the new active editor part
     */
    public void editorActivated(IEditorPart activeEditor);
}

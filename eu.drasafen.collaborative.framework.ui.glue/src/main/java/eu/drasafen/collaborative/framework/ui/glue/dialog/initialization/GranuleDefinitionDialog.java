/*
 * Collects named granules, each a set of project files, before initialization. Each Add click
 * opens a modal GranuleFilesDefinitionDialog that shares this dialog's name and exclusion lists.
 * On OK, that granule's name and files are recorded in granulesName, resourcesByGranule,
 * filesToExclude and the list widget, and Remove undoes all four for the selected granule.
 * Initialize stays enabled only while a granule exists, and callers read getResourcesByGranule
 * after OK.
 */
package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/***
 * Show a dialog which allows to Initialize the framework
 */
public class GranuleDefinitionDialog extends Dialog {

	private List<String> granulesName;
	/**
	 * Maps each granule name to its chosen files; names are unique because the child dialog
	 * rejects duplicates, so a put does not overwrite.
	 */
	private HashMap<String,List<File>> resourcesByGranule;
	/**
	 * Files hidden from the child tree: the session file plus files already assigned, so assigned
	 * files are not offered again.
	 */
	private List<File> filesToExclude;
	private org.eclipse.swt.widgets.List listOfGranules;
	private Shell parentShell;
	private Button buttonOK;
	private GranuleFilesDefinitionDialog gdd;

	public GranuleDefinitionDialog(Shell parentShell) {
		super(parentShell);
		this.parentShell = parentShell;
		this.granulesName = new ArrayList<String>();
		this.resourcesByGranule = new HashMap<String,List<File>>();
		this.filesToExclude = new ArrayList<File>();
		// Seeds the exclusion with the session file in the selected project's location, so it is
		// not offered for any granule.
		filesToExclude.add(new File(ProjectExplorerViewManager.getProjectLocation(ProjectExplorerViewManager.getSelectedProject()), SessionUtils.SESSION_FILE_NAME + "." +SessionUtils.SESSION_FILE_EXTENSION_NAME));
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Project Initialization"); //$NON-NLS-1$

		this.createContent(container);

		return container;
	}

	private void createContent(Composite composite) {

		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		message.setText("Create one or more granules in order to initialize the project"); //$NON-NLS-1$

		listOfGranules = new org.eclipse.swt.widgets.List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL); 
		listOfGranules.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true, 2, 1));

		for (String granuleName : this.granulesName) {
			listOfGranules.add(granuleName);
		}

		Button buttonAdd = new Button(composite, SWT.NONE);
		buttonAdd.setText("Add");
		buttonAdd.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		buttonAdd.addListener(SWT.Selection, new Listener() {
		
			@Override
			public void handleEvent(Event event) {
				
				IProject currentProject = ProjectExplorerViewManager.getSelectedProject() ;
				
				// Without a selected project nothing opens, since the child dialog roots its tree
				// in a project.
				if (currentProject != null)
				{
					// The lists are passed by reference, so the child checks names and filters
					// files against the current state; open blocks until the child closes.
					gdd = new GranuleFilesDefinitionDialog(parentShell, currentProject, granulesName, filesToExclude);
					if (gdd.open() == Dialog.OK)
					{
						granulesName.add(gdd.getGranuleName());
						resourcesByGranule.put(gdd.getGranuleName(), gdd.getSelectedFiles());
			
						listOfGranules.add(gdd.getGranuleName());
						
						for (File resource : gdd.getSelectedFiles()) {
							filesToExclude.add(resource);
						}
						// buttonOK is set by now, because JFace builds the button bar after the
						// dialog area and events only arrive once both exist.
						buttonOK.setEnabled(true);
						
					}
				}
			
				
			}
		});

		final Button buttonRemove = new Button(composite, SWT.NONE);
		buttonRemove.setEnabled(false);
		buttonRemove.setText("Remove");
		buttonRemove.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		buttonRemove.addListener(SWT.Selection, new Listener() {
		
			@Override
			public void handleEvent(Event event) {
				// The list is SWT.SINGLE, so this fails only when nothing is selected.
				if (listOfGranules.getSelectionCount()==1){

					String granuleName = listOfGranules.getSelection()[0];
					// Releases the granule's files back to later Add dialogs before the entry is
					// forgotten.
					for (File resource : resourcesByGranule.get(granuleName)) {
						filesToExclude.remove(resource);
					}
					granulesName.remove(granuleName);
					resourcesByGranule.remove(granuleName);
					listOfGranules.remove(listOfGranules.getSelectionIndex());
					// Removing the item clears the selection, so Remove waits for a new pick;
					// removing the only granule leaves size 0 and disables Initialize.
					buttonRemove.setEnabled(false);
					buttonOK.setEnabled(granulesName.size()>0);
				}
			}
		});
		
		listOfGranules.addListener(SWT.Selection, new Listener() {
		
			@Override
			public void handleEvent(Event event) {
				buttonRemove.setEnabled(true);
				
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.buttonOK = createButton(parent, IDialogConstants.OK_ID,"Initialize", true); //$NON-NLS-1$
		buttonOK.setEnabled(granulesName.size()>0);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}

	public HashMap<String,List<File>> getResourcesByGranule() {
		return resourcesByGranule;
	}
}

/*
 * Lets the user pick one granule of the selected project and check files in a tree to attach to
 * it. The constructor reads the granules from the project's session data, keeps every granule name
 * except the configuration granule, and lists the session file plus every file already in any
 * granule as excluded. The tree shows the project through the content provider, and FileTreeFilter
 * hides the excluded files. Attach is enabled only while a granule is selected and at least one
 * tree element is checked; okPressed keeps only checked regular files, read afterwards through
 * getSelectedFiles and getSelectedGranuleName.
 */
package eu.drasafen.collaborative.framework.ui.glue.dialog.attachment;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.ui.glue.listener.ProjectExplorerViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * This class represents a dialog box in charge of attaching several existing files to a selected granule
 * 
 */
public class AttachGranuleDialog extends Dialog {
	private static Logger log = Logger.getLogger(AttachGranuleDialog.class);
	/**
	 * The selected project's location at construction time; the session lookup and every excluded
	 * path are resolved against it.
	 */
	private File root;
	
	private List<String> granulesName;
	private Combo listOfGranules;
	private CheckboxTreeViewer treeViewer;
	/**
	 * The filter receives this same list object, so the exclusions are fixed once the constructor
	 * ends.
	 */
	private List<File> filesToExclude;
	/**
	 * Stays empty until a granule is picked in the combo; Attach cannot be pressed before that.
	 */
	private String currentSelectedGranuleName = "";
	
	private List<File> selectedFiles;
	private Button buttonOK;
	
	public AttachGranuleDialog(Shell parentShell) {
		super(parentShell);
		root = ProjectExplorerViewManager.getProjectLocation(ProjectExplorerViewManager.getSelectedProject());
		granulesName = new ArrayList<String>(); 
		
		selectedFiles = new ArrayList<File>();
		filesToExclude = new ArrayList<File>(); 
		//add the session file which is excluded
		filesToExclude.add(new File(root, SessionUtils.SESSION_FILE_NAME + "." +SessionUtils.SESSION_FILE_EXTENSION_NAME));
		
		try {
			List<Granule> granules = SessionUtils.getGranules(root);
			if (granules != null) {
				for (Granule granule : granules) {
					//add the found granules to the list
					if (!SessionUtils.CONFIGURATION_GRANULE_NAME.equals(granule.getName()))
						granulesName.add(granule.getName());
					//retrieve all the data files of the granules in the files to exclude
					for (GranuleFile granuleFile : granule.getFiles()) {
						// The filter tests exclusion with File.equals, which compares path
						// strings, so these paths must take the same form as the File elements the
						// tree produces.
						File currentFile = new File(new File(root, granuleFile.getPath()), granuleFile.getName());
						filesToExclude.add(currentFile);
					}
				}
			}
		} catch (SessionParsingException spe) {
			// On a parse failure no granule names are added, the combo stays empty and Attach can
			// never be enabled.
			log.error(spe.getMessage(), spe);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Attach resource to granule");
		
		//build the content
		createContent(container);
		
		return container;
	}
	
	private void createContent(Composite composite) {
		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));
		message.setText("Select the granule to which the checked resources below have to be attached");
		
		// READ_ONLY lets only the listed granule names be chosen.
		listOfGranules = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		listOfGranules.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		for (String granuleName : granulesName) {
			listOfGranules.add(granuleName);
		}
		//add a listener to enable the attach button if a granule is selected
		listOfGranules.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Guards against a selection event that leaves the index at -1, which getItem
				// would reject.
				if (isGranuleSelected()) {
					//keep the name of this granule
			    	currentSelectedGranuleName = listOfGranules.getItem(listOfGranules.getSelectionIndex());
			    	buttonOK.setEnabled( isFileSelected() && isGranuleSelected());
			    }
			}
		});
		
		treeViewer = new CheckboxTreeViewer(composite);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		treeViewer.setContentProvider(new FileTreeContentProvider(root));
		treeViewer.setLabelProvider(new FileTreeLabelProvider());
		treeViewer.setInput(new ProjectTreeRoot(ProjectExplorerViewManager.getSelectedProject()));
		treeViewer.setFilters(new ViewerFilter[] { new FileTreeFilter(filesToExclude) });
		
		treeViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking a folder checks or unchecks all its descendants, so okPressed finds the
				// files under it even though it skips the folder itself.
				treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				buttonOK.setEnabled(isFileSelected() && isGranuleSelected());
			}
		});
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		buttonOK = createButton(parent, IDialogConstants.OK_ID,
				"Attach", true);
		// No combo item is selected yet when the button bar is built, so this evaluates to false
		// and Attach starts disabled.
		buttonOK.setEnabled(granulesName.size() > 0 && isGranuleSelected());
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		
		Object[] checkedFiles = treeViewer.getCheckedElements();		
		for (Object checkedFile : checkedFiles) {
			if (checkedFile instanceof File) {
				File selectedFile = (File) checkedFile;
				// Folders and the project root element are dropped; only regular files are
				// returned. Example: checking folder src with files a and b yields a and b.
				if (selectedFile.isFile()) {
					selectedFiles.add(selectedFile);
				}
			}
		}
		super.okPressed();		
	}
	
	private boolean isGranuleSelected() {
		// SWT reports -1 when no item is selected.
		if ((listOfGranules.getSelectionIndex()) > -1) {
			return true;
		}
		return false;
	}
	
	private boolean isFileSelected() {
		if ((treeViewer.getCheckedElements()).length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return The list of selected files by the user
	 */
	public List<File> getSelectedFiles() {
		// Returns the live list, which stays empty if the dialog was cancelled.
		return selectedFiles;
	}
	
	/**
	 * @return The selected granule name to attach the selected files
	 */
	public String getSelectedGranuleName() {
		return currentSelectedGranuleName;
	}
}

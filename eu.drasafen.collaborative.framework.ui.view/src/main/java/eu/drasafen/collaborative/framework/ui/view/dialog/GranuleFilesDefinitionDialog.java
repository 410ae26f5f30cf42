package eu.drasafen.collaborative.framework.ui.view.dialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Define the dialog used to define the granule's name and files to associated with
 *
 */
public class GranuleFilesDefinitionDialog extends Dialog {

	/**
	 * Current selected project
	 */
	private IProject currentProject;
	
	/**
	 * List of the selected files
	 */
	private List<File> selectedFiles;
	
	/**
	 * Selected granule's name
	 */
	private String granuleName;
	
	/**
	 * Granule name text field
	 */
	private Text txtGranuleName;
	
	/**
	 * Granule name's list
	 */
	private List<String> granulesName;
	/**
	 * List of files to exclude from file tree viewer
	 */
	private List<File> filesToExclude;
	/**
	 * File Tree Viewer
	 */
	private CheckboxTreeViewer	treeViewer;
	/**
	 * Ok button
	 */
	private Button  buttonOK;
	
	/**
	 * Default constructor
	 * @param parentShell Current parent shell
	 */
	public GranuleFilesDefinitionDialog(Shell parentShell,IProject project,List<String> granulesName,List<File> filesToExclude) {
		super(parentShell);
		currentProject = project;
		this.granulesName = granulesName;
		this.filesToExclude = filesToExclude;
		selectedFiles = new ArrayList<>();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Granule definition");

		createContent(container);
		return container;
	}

	private void createContent(Composite composite) {
		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2,
				1));
		message.setText("Check files to assign to the granule then enter a name");
		
		// File list
		treeViewer = new CheckboxTreeViewer(composite);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true, 2, 1));
		// Content provider gets the project's file system location; the tree input is a
		// ProjectTreeRoot wrapping the project.
		treeViewer.setContentProvider(new FileTreeContentProvider(currentProject.getLocation().toFile()));
		treeViewer.setLabelProvider(new FileTreeLabelProvider());
		treeViewer.setInput(new ProjectTreeRoot(currentProject));
		ViewerFilter[] filters = new ViewerFilter[1];
		// The exclusion list is shared with the parent dialog, so files assigned to other granules
		// stay hidden.
		filters[0] = new FileTreeFilter(filesToExclude);
		treeViewer.setFilters(filters);
		
		
		// Add check listener
		treeViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking a folder checks or unchecks its whole visible subtree.
				treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				// Test first the name
				buttonOK.setEnabled(isValidName(txtGranuleName.getText())&& isFileSelected());
			}
		});
		
		// Granule name
		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1));
		lblName.setText("Name: ");
		
		txtGranuleName = new Text(composite, SWT.BORDER);
		txtGranuleName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
				1));
		txtGranuleName.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Text textField = (Text) e.getSource();
				String nameEntered = textField.getText();
				
				buttonOK.setEnabled(isValidName(nameEntered)&& isFileSelected());
			}
		});


	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonOK =  createButton(parent, OK, "Save",true);
		buttonOK.setEnabled(false);
		createButton(parent, CANCEL,IDialogConstants.CANCEL_LABEL, false);
		
	}
	

	/**
	 * Only regular files are kept; directories and the project root are skipped even when checked.
	 */
	@Override
	protected void okPressed() {
		
		// Only taking files but not directories
		
		Object[] checkedFiles = treeViewer.getCheckedElements();
		for (Object checkedFile : checkedFiles) {
			if(checkedFile instanceof File) {
				File selectedFile = (File) checkedFile;
				if(selectedFile.isFile()){
					selectedFiles.add(selectedFile);
				}
			}
		}
		// Name is read before super.okPressed() closes the dialog and disposes the text widget.
		granuleName  = txtGranuleName.getText();
		
		super.okPressed();
	}
	
	/**
	 * Test if the granule's name is valid
	 * @param nameEntered
	 * @return true if it's valid, false otherwise
	 */
	private boolean isValidName(String nameEntered){
		boolean validName = false;
		// Test if the name is not empty
		if(nameEntered.length() > 0){
			validName = true;
			// Test if the name is unique
			for(String name : granulesName){
				// Comparison is exact and case-sensitive against both session and newly added
				// names.
				if(name.equals(nameEntered)){
					validName = false;
					break;
				}
			}
		}
		return validName;
	}
	
	/**
	 * Test if a file has been selected or not
	 * @return true if file selected, false otherwise
	 */
	private boolean isFileSelected(){
		// Only a checked regular file counts, as in okPressed; a checked folder with no files does not.
		for (Object checkedElement : treeViewer.getCheckedElements()) {
			if (checkedElement instanceof File && ((File) checkedElement).isFile()) return true;
		}
		return false;
				
	}

	/**
	 * @return the selectedFiles
	 */
	public List<File> getSelectedFiles() {
		return selectedFiles;
	}

	/**
	 * @return the granuleName
	 */
	public String getGranuleName() {
		return granuleName;
	}
	
	
}

/*
 * Lets the user check project files in a tree and name them as one granule. The tree is rooted in
 * the project's folder and filtered by the caller's exclusion list, and checking a node checks its
 * whole subtree. Save is enabled only when the name is non-empty and unused and at least one
 * regular file is checked, and both listeners re-evaluate this. Pressing Save copies the checked
 * regular files and the name into fields the caller reads after open returns OK.
 */
package eu.drasafen.collaborative.framework.ui.glue.dialog.initialization;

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

/***
 * Show a dialog which allows to choose the files of a granule and to name it
 */
public class GranuleFilesDefinitionDialog extends Dialog {

	/**
	 * Shared with the calling dialog and only read here: existing names for the duplicate check,
	 * and files the tree must hide.
	 */
	private List<String> granulesName;
	private List<File> filesToExclude;
	/**
	 * Filled only in okPressed; stays empty if the dialog is cancelled.
	 */
	private List<File> selectedFiles;
	private Text txtGranuleName;
	private Button buttonOK;
	private IProject currentProject;
	private CheckboxTreeViewer treeViewer;
	private String granuleName;

	public GranuleFilesDefinitionDialog(Shell parentShell,
			IProject project, List<String> granulesName, List<File> filesToExclude) {
		super(parentShell);
		this.currentProject = project;
		this.granulesName = granulesName;
		this.filesToExclude = filesToExclude;
		this.selectedFiles = new ArrayList<File>();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 450);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		getShell().setText("Granule definition"); //$NON-NLS-1$

		this.createContent(container);

		return container;
	}

	private void createContent(Composite composite) {

		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		message.setText("Check files to assign to the granule then enter a name"); //$NON-NLS-1$
		
		treeViewer = new CheckboxTreeViewer(composite);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The content provider gets the project's folder on disk, while the input is a
		// ProjectTreeRoot wrapping the project.
		treeViewer.setContentProvider(new FileTreeContentProvider(currentProject.getLocation().toFile()));
		treeViewer.setLabelProvider(new FileTreeLabelProvider());
		treeViewer.setInput(new ProjectTreeRoot(currentProject));
		treeViewer.setFilters(new ViewerFilter[]{new FileTreeFilter(filesToExclude)});
		
		  treeViewer.addCheckStateListener(new ICheckStateListener() {

			    public void checkStateChanged(CheckStateChangedEvent event) {
			        // Propagates the new state to all descendants, so checking a folder checks the
			        // files beneath it.
			        treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
			        // Re-evaluated on each check change because unchecking can leave no regular
			        // file selected.
			        buttonOK.setEnabled(isValidName(txtGranuleName.getText())&&isFileSelected());
			    }

			   });
		
		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,false, 1, 1));
		lblName.setText("Name: ");

		txtGranuleName = new Text(composite, SWT.BORDER);
		txtGranuleName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,false, 1, 1));
		txtGranuleName.addModifyListener(new ModifyListener() {
			     public void modifyText(final ModifyEvent e) {
			       final Text textField = (Text) e.getSource();
			       final String nameEntered = textField.getText();
		 
		         buttonOK.setEnabled(isValidName(nameEntered)&&isFileSelected());
			     }
			    });
		
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.buttonOK = createButton(parent, IDialogConstants.OK_ID,"Save", true); //$NON-NLS-1$
		// Starts disabled because the name is empty and nothing is checked yet.
		this.buttonOK.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		Object[] checkedFiles = this.treeViewer.getCheckedElements();
		for (Object object : checkedFiles) {
			if (object instanceof File){
				File selectedFile = (File)object;
				// Folders are dropped, since their files are checked with them; a checked empty
				// folder contributes nothing.
				if (selectedFile.isFile()){
					selectedFiles.add(selectedFile);
				}
			}
		}
		// Copied before super.okPressed closes the dialog, after which the text widget is disposed
		// and cannot be read.
		this.granuleName = txtGranuleName.getText();
		super.okPressed();
	}
	
	/**
	 * Accepts any non-empty name not equal to an existing one; the match is exact and
	 * case-sensitive, so with existing name Alpha, alpha passes but Alpha fails, and a lone space
	 * also passes.
	 */
	private boolean isValidName(String nameEntered) {
		boolean validName = false;
		if (nameEntered.length()>0)
		{
			validName = true;
			for (String name : this.granulesName) {
				if (name.equals(nameEntered)){
					validName=false;
					break;
				}
			}
		}
		return validName;
	}
	
	private boolean isFileSelected() {
		
		// Only a checked regular file counts, as in okPressed; a checked empty folder does not.
		for (Object object : treeViewer.getCheckedElements()) {
			if (object instanceof File && ((File) object).isFile())
				return true;
		}
		return false;
	}
	
	public List<File> getSelectedFiles() {
		return selectedFiles;
	}

	public String getGranuleName() {
		// Null until Save is pressed.
		return granuleName;
	}
}

/*
 * A modal form that collects a repository name and an existing local directory path, checking each
 * field on every keystroke. Each text field's modify listener runs its own validator. The
 * validator either shows a hover popup with an error and tints the field, or removes the popup,
 * records the trimmed value and sets that field's validity flag. updateOkButton enables Add only
 * while both flags are true, and okPressed checks again before closing. Each field has at most one
 * error popup at a time, kept in a separate slot picked by an isName flag and created lazily.
 * Callers read getRepoName and getRepoPath after OK.
 */
package t3.eldanex.gui.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.PlatformUtils;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.gui.HoverPopup;
import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class
AddLocalRepoDialog
    extends AutoSizedDialog
{
    /**
     * Names already in use. The caller's set is stored as given and read on every keystroke,
     * compared case-insensitively, so "Repo" collides with "repo".
     */
    Set<String> localRepoNames;
    /**
     * Paths already in use, compared to the trimmed input as plain case-insensitive strings with
     * no path normalisation.
     */
    Set<String> localRepoPaths;
    private Text nameText;
    private Text pathText;
    /**
     * Null while no name error is shown; created on the first error and nulled again when it is
     * cleared.
     */
    private HoverPopup nameErrorTip = null;
    private HoverPopup pathErrorTip = null;
    /**
     * Null until createButtonsForButtonBar runs; updateOkButton checks for null or disposed, so
     * validators can run before the button exists or after it is gone.
     */
    Button addButton;

    /**
     * Set only when validation passes and reset to null on any failure; this is what getRepoName
     * returns.
     */
    private String repoName;
    private String repoPath;

    /**
     * Both flags start false, so Add starts disabled; only a passing validator sets them true.
     */
    private boolean nameValid = false;
    private boolean pathValid = false;

    public
    AddLocalRepoDialog(Shell shell, Set<String> localRepoNames, Set<String> localRepoPaths)
    {
        super(shell);

        this.localRepoNames = localRepoNames;
        this.localRepoPaths = localRepoPaths;
    }

    @Override
    protected void
    configureShell(Shell newShell)
    {
        super.configureShell(newShell);

        newShell.setText("Add local GIT repository");
    }

    @Override
    protected Control
    createDialogArea(Composite parent)
    {
        Composite panel = (Composite) super.createDialogArea(parent);

        panel.setLayout(GridLayoutBuilder.create().build());
        // The 370-pixel width hint fixes the preferred width, and isResizable returning false
        // keeps the dialog at its computed size.
        panel.setLayoutData(GridDataBuilder.fillDefaults().hint(370, SWT.DEFAULT).grab(true, false).build());

        Label nameLabel = new Label(panel, SWT.NONE);
        nameLabel.setText("Repository name");

        Composite nameComp = new Composite(panel, SWT.NONE);
        nameComp.setLayout(GridLayoutBuilder.create().build());
        nameComp.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

        nameText = new Text(nameComp, SWT.BORDER);
        nameText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
        AccessibilityUtil.addName(nameText, "ADD_LOCAL_GIT_REPOSITORY_NAME_TEXT_INPUT");

        Label pathLabel = new Label(panel, SWT.NONE);
        pathLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
        pathLabel.setText("Repository path");

        Composite pathComp = new Composite(panel, SWT.NONE);
        // Two columns so the browse icon sits to the right of the path field; the name field's
        // composite has a single column.
        pathComp.setLayout(GridLayoutBuilder.create().numColumns(2).build());
        pathComp.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

        pathText = new Text(pathComp, SWT.BORDER);
        pathText.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
        AccessibilityUtil.addName(pathText, "ADD_LOCAL_GIT_REPOSITORY_PATH_TEXT_INPUT");

        // A Label with an image acts as the browse control; its clicks go to BrowseMouseListener,
        // which is given this dialog.
        Label browseButton = new Label(pathComp, SWT.NONE);
        browseButton.setImage(IconRegistry.getImage(IconKey.FilePicker));
        browseButton.setToolTipText("Browse for folder");
        browseButton.addMouseListener(new BrowseMouseListener(this));
        
        // Modify listeners also fire on programmatic setText, so a folder picked in
        // browseForFolder is validated the same way as typed text.
        nameText.addModifyListener(event -> validateName());
        pathText.addModifyListener(event -> validatePath());

        // Dispose listeners remove any open error popup when a field is destroyed, so no popup
        // outlives the dialog's inputs.
        nameText.addDisposeListener(event -> onNameDisposed());
        pathText.addDisposeListener(event -> onPathDisposed());

        return panel;
    }

    @Override
    protected void
    createButtonsForButtonBar(Composite parent)
    {
        Button cancelButton;
        // Button order follows the platform convention: Add before Cancel on Windows, after it
        // elsewhere. OK_ID and CANCEL_ID route the clicks to okPressed and cancelPressed, and Add
        // is the default button.
        if (PlatformUtils.isWindows())
        {
            addButton = createButton(parent, IDialogConstants.OK_ID, "Add", true);
            cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }
        else
        {
            cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            addButton = createButton(parent, IDialogConstants.OK_ID, "Add", true);
        }

        if (!SwtUtils.isNullOrDisposed(addButton))
        {
            // Disabled until both fields validate; updateOkButton is the only place that enables
            // it.
            addButton.setEnabled(false);
            AccessibilityUtil.addName(addButton, "ADD_LOCAL_GIT_REPOSITORY_OK_BUTTON");                    
        }

        if (!SwtUtils.isNullOrDisposed(cancelButton))
        {
            AccessibilityUtil.addName(cancelButton, "ADD_LOCAL_GIT_REPOSITORY_CANCEL_BUTTON");                                
        }
    }

    final void
    browseForFolder()
    {
        DirectoryDialog fd = new DirectoryDialog(getShell());
        // open blocks until the user picks a folder or cancels; on cancel it returns null and the
        // field is left untouched.
        String selectedPath = fd.open();
        if (selectedPath != null)
        {
            // Setting the text triggers validatePath. The caret is then moved to the end so the
            // user can keep typing after the chosen path.
            pathText.setText(selectedPath);
            pathText.setFocus();
            pathText.setSelection(selectedPath.length());
        }
    }

    private void
    validateName()
    {
        // Surrounding whitespace is trimmed before every check and before storing, so "  repo " is
        // stored as "repo" and "   " counts as empty.
        String name = nameText.getText().trim();
        if (name.isEmpty())
        {
            repoName = null;
            showError(nameText, "Invalid repository name", "Repository name is required", true);
            markNameInvalid();
            return;
        }

        // Linear scan; the first case-insensitive match stops validation with a duplicate error.
        for (String localRepoName : localRepoNames)
        {
            if (localRepoName.equalsIgnoreCase(name))
            {
                showError(nameText, "Invalid repository name", "Repository name already exists.\nPlease choose a different one", true);
                markNameInvalid();

                return;
            }
        }

        // Success path: the popup is removed and the background restored before the value and flag
        // are recorded, and only then is Add re-evaluated.
        clearError(nameText, true);
        repoName = name;
        nameValid = true;
        updateOkButton();
    }

    private void
    validatePath()
    {
        String path = pathText.getText().trim();
        if (path.isEmpty())
        {
            showError(pathText, "Invalid repository path", "Repository path is required", false);
            markPathInvalid();

            return;
        }

        // The duplicate check runs before any filesystem access, so a registered path reports
        // "already exists" whether or not it still exists on disk.
        for (String localRepoPath : localRepoPaths)
        {
            if (localRepoPath.equalsIgnoreCase(path))
            {
                showError(pathText, "Invalid repository path", "Repository path already exists.\nPlease choose a different one", false);
                markPathInvalid();

                return;
            }
        }

        Path p = Paths.get(path);
        // Existence is checked before type, so a path naming a regular file reports "not a
        // directory" rather than "does not exist".
        if (!Files.exists(p))
        {
            showError(pathText, "Invalid repository path", "Repository path does not exist", false);
            markPathInvalid();
            return;
        }
        
        if (!Files.isDirectory(p))
        {
            showError(pathText, "Invalid repository path", "Repository path is not a directory", false);
            markPathInvalid();
            return;
        }

        clearError(pathText, false);
        repoPath = path;
        pathValid = true;
        updateOkButton();
    }

    private void
    markNameInvalid()
    {
        repoName = null;
        nameValid = false;
        updateOkButton();
    }

    private void
    markPathInvalid()
    {
        repoPath = null;
        pathValid = false;
        updateOkButton();
    }

    /**
     * An existing live popup is reused and only its message changes; a new one is created when the
     * slot is empty or its popup was disposed. The title is applied only at creation. For example,
     * clearing a name shows "required", and then typing a duplicate updates the same popup's text.
     */
    private void
    showError(Text control, String title, String message, boolean isName)
    {
        HoverPopup tip = getErrorTip(isName);

        if (tip == null || tip.isDisposed())
        {
            tip = createErrorTip(control, title, isName);
            setErrorTip(isName, tip);
        }

        tip.setText(message);
        tip.setVisible(true);

        markError(control);
    }

    private HoverPopup
    getErrorTip(boolean isName)
    {
        // isName picks the slot: true for the name popup, false for the path popup.
        return isName ? nameErrorTip : pathErrorTip;
    }

    private void
    setErrorTip(boolean isName, HoverPopup tip)
    {
        if (isName)
        {
            nameErrorTip = tip;
        }
        else
        {
            pathErrorTip = tip;
        }
    }

    private HoverPopup
    createErrorTip(Text input, String title, boolean isName)
    {
        // The popup is anchored just below the input. The runnable passed in disposes this field's
        // popup and empties its slot when the popup invokes it.
        HoverPopup tip = new HoverPopup(
                getTipLocation(input),
                input.getShell(),
                input,
                null,
                () -> clearErrorTip(isName),
                false,
                false,
                title
        );
        tip.setAccessibleName("ADD_LOCAL_GIT_REPOSITORY_ERROR_TOOLTIP");
        return tip;
    }

    private void
    clearErrorTip(boolean isName)
    {
        // Disposes the popup only if it is still alive, but always empties the slot, so the next
        // showError builds a fresh popup.
        HoverPopup tip = getErrorTip(isName);

        if (tip != null && !tip.isDisposed())
        {
            tip.dispose();
        }

        setErrorTip(isName, null);
    }

    private void
    clearError(Text input, boolean isName)
    {
        // Can be called when no popup exists. It hides and disposes a live popup, empties the slot
        // and restores the field's normal background.
        HoverPopup tip = isName
                ? nameErrorTip
                : pathErrorTip;

        if (tip != null && !tip.isDisposed())
        {
            tip.setVisible(false);
            tip.dispose();
        }

        if (isName)
        {
            nameErrorTip = null;
        }
        else
        {
            pathErrorTip = null;
        }

        markNormal(input);
    }

    private void
    onNameDisposed()
    {
        clearError(nameText, true);
    }

    private void
    onPathDisposed()
    {
        clearError(pathText, false);
    }

    private void
    markError(Text control)
    {
        // Takes the theme colour for that key, falling back to the given RGB.
        Color errorBg = t3.utils.gui.theming.Theme.getColor("search-no-match-background", new RGB(229, 213, 212));
        control.setBackground(errorBg);
    }

    private void
    markNormal(Text control)
    {
        // Falls back to the system widget background when the theme has no primary background.
        Color systemWhite = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        Color normalBg = t3.utils.gui.theming.Theme.getColorOrDefault("primary-background", systemWhite);
        control.setBackground(normalBg);
    }

    public String
    getRepoName()
    {
        return repoName;
    }

    public String
    getRepoPath()
    {
        return repoPath;
    }

    /**
     * Converts the control's parent-relative position to display coordinates, then moves down by
     * the control's height. For example, a field at (10,40) in a parent whose origin maps to
     * display (300,200), with height 24, gives a popup at (310,264).
     */
    private Point
    getTipLocation(Control control)
    {
        Control parent = control.getParent();
        Point tipLocation;
        if (parent != null)
        {
            tipLocation = parent.toDisplay(control.getLocation());
        }
        else
        {
            // Without a parent, the control's own location is used unconverted.
            tipLocation = control.getLocation();
        }
        tipLocation.y += control.getSize().y;
        return tipLocation;
    }

    private void
    updateOkButton()
    {
        if (!SwtUtils.isNullOrDisposed(addButton))
        {
            addButton.setEnabled(nameValid && pathValid);
        }
    }

    @Override
    protected boolean
    isResizable()
    {
        return false;
    }

    @Override
    protected void
    okPressed()
    {
        // Second gate behind the disabled button: the dialog closes only when both flags are set
        // and both values are non-null; otherwise the press is ignored and the dialog stays open.
        if (!isInputValid())
        {
            return;
        }
        super.okPressed();
    }

    private boolean
    isInputValid()
    {
        return nameValid && pathValid && repoName != null && repoPath != null;
    }
}

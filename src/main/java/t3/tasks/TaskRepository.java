package t3.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import app.utils.Serializer;
import t3.model.DataItem;
import t3.model.DataItemLoader;
import t3.model.LoadMode;
import t3.tasks.ui.TaskType;

/**
 * The saved tasks and task folders, one XML file each in the tasks folder of the settings.
 */
public final class TaskRepository {

    private static final TaskRepository INSTANCE = new TaskRepository();
    private static final String SUFFIX = ".task";

    private List<DataItem> items;
    private final List<Runnable> listeners = new ArrayList<>();

    private TaskRepository() {
    }

    public static TaskRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Same instance as getInstance.
     */
    public static TaskRepository instance() {
        return INSTANCE;
    }

    /** The folder the task files are in. */
    public static Path getTasksDirectory() {
        return PathUtils.dataDir().resolve("tasks");
    }

    /** Called after any change to the list. */
    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Iterates over a copy, so a listener may add or remove listeners while being told.
        new ArrayList<>(listeners).forEach(Runnable::run);
    }

    /**
     * Loads once on first use, in file-path order. A missing folder gives an empty list. A file
     * that cannot be read is logged and skipped, and the rest still load.
     */
    private synchronized List<DataItem> items() {
        if (items == null) {
            items = new ArrayList<>();
            Path dir = getTasksDirectory();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(SUFFIX)).sorted().toList()) {
                        try (InputStream in = Files.newInputStream(file)) {
                            items.add(DataItemLoader.getInstance().load(in, file, LoadMode.REPORT));
                        } catch (IOException e) {
                            Logger.warn(e, "Failed to read task file {}", file);
                        }
                    }
                } catch (IOException e) {
                    Logger.error(e, "Failed to list the tasks folder");
                }
            }
        }
        return items;
    }

    /** Forgets the loaded list, so the next access reads the files again. */
    public synchronized void reload() {
        // Listeners run while this lock is held.
        items = null;
        changed();
    }

    /** All tasks and folders. */
    public synchronized List<DataItem> getTasks() {
        // A copy, so callers cannot change the repository's list.
        return new ArrayList<>(items());
    }

    /** The tasks and folders in a folder (null: the top level), folders first, by name. */
    public synchronized List<DataItem> listChildren(UUID parent) {
        // Objects.equals lets a null parent match top-level items. Folders come before tasks, then
        // names are compared ignoring case. The result is a new list.
        return items().stream().filter(i -> Objects.equals(i.getCollectionId(), parent))
                .sorted((a, b) -> a.isResource() != b.isResource() ? (a.isResource() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()))
                .toList();
    }

    public synchronized DataItem findById(UUID id) {
        return items().stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null);
    }

    /** A task of a type by folder and name, other than the excluded one; null when none. */
    public synchronized DataItem findTask(UUID collectionId, String name, TaskType type, UUID excluded) {
        // The name must match exactly, with case, unlike folder names. With excluded null no item
        // is skipped, since an id never equals null.
        return items().stream().filter(i -> Objects.equals(i.getCollectionId(), collectionId) && i.getName().equals(name)
                && i.getType() == type && !i.getId().equals(excluded)).findFirst().orElse(null);
    }

    private static Path fileOf(DataItem item) {
        return getTasksDirectory().resolve(item.getId() + SUFFIX);
    }

    private static void write(DataItem item, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The content goes to a ".tmp" sibling first, so the old file is only replaced once the
        // new one is fully written.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            Serializer.createXStream().toXML(item, out);
        }
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes a task into a folder (its file is named by its id). */
    public synchronized void saveTask(UUID collectionId, DataItem item, Path location) throws IOException {
        // The folder is set before writing, so the file records it. The list is not touched;
        // callers follow with addTask or update.
        item.setCollectionId(collectionId);
        Path file = fileOf(item);
        write(item, file);
        item.setLocation(file);
    }

    /** Stores a changed task that is already in the list. */
    public synchronized void update(DataItem item) throws IOException {
        // The file is written first, so a failed write throws before the list changes.
        saveTask(item.getCollectionId(), item, item.getLocation());
        // Replaced by id, so a changed copy of a task does not leave the old one in the list.
        items().removeIf(i -> i.getId().equals(item.getId()));
        items().add(item);
        changed();
    }

    /** Adds a saved task to the list. */
    public synchronized void addTask(DataItem item) {
        items().removeIf(i -> i.getId().equals(item.getId()));
        items().add(item);
        changed();
    }

    /** Deletes a task or folder (with everything in the folder). */
    public synchronized void deleteTask(DataItem item) throws IOException {
        // Children go first, depth-first. listChildren returns a separate list, so removing from
        // items while looping is fine.
        for (DataItem child : listChildren(item.getId())) {
            deleteTask(child);
        }
        items().removeIf(i -> i.getId().equals(item.getId()));
        // A missing file is not an error. Listeners are told once for every item deleted, children
        // included.
        Files.deleteIfExists(fileOf(item));
        changed();
    }

    /** Creates a folder. */
    public synchronized DocsView createTask(UUID collectionId, String name) throws IOException {
        // Only the folder name is checked, ignoring case. The file is written before the folder is
        // added to the list.
        checkFolderName(collectionId, name, null);
        DocsView folder = new DocsView(name);
        saveTask(collectionId, folder, null);
        addTask(folder);
        return folder;
    }

    private void checkFolderName(UUID collectionId, String name, DataItem self) throws IOException {
        boolean taken = listChildren(collectionId).stream()
                .anyMatch(i -> i.isResource() && i != self && i.getName().equalsIgnoreCase(name));
        if (taken) {
            throw new IOException("A folder named \"" + name + "\" already exists here.");
        }
    }

    /** Renames a task or folder; a folder's name must be free among its neighbours. */
    public synchronized void rename(DataItem item, String name) throws IOException {
        // Tasks may share names; only folders must be unique among their neighbours.
        if (item.isResource()) {
            checkFolderName(item.getCollectionId(), name, item);
        }
        item.setName(name);
        update(item);
    }

    /** Moves a task or folder into another folder (null: the top level). */
    public synchronized void move(DataItem item, UUID folder) throws IOException {
        // The folder is set before update, so the stored file records the new place.
        item.setCollectionId(folder);
        update(item);
    }

    /**
     * "Save as": asks for a name when none is given, builds the task with the creator (name,
     * replace) and stores it at the top level. Null when cancelled or failed (onError is told).
     */
    public DataItem saveTaskAs(Shell shell, BiFunction creator, TaskType type, boolean replace, String name, Consumer onSaved,
            Consumer onError) {
        // Not synchronized, so the dialog is shown without holding the lock; each repository call
        // inside takes the lock itself.
        String taskName = name;
        if (taskName == null || taskName.isBlank()) {
            InputDialog dialog = new InputDialog(shell, "Save Task As", "Name of the " + type.getDescription() + " task:", "",
                    text -> text == null || text.isBlank() ? "Enter a name" : null);
            if (dialog.open() != IDialogConstants.OK_ID) {
                return null;
            }
            taskName = dialog.getValue().trim();
        }
        try {
            // Looks only at the top level and the same type, and before the creator runs.
            DataItem existing = findTask(null, taskName, type, null);
            DataItem item = (DataItem) creator.apply(taskName, replace);
            if (existing != null && replace) {
                // The old task's attributes, such as its schedule and last result, move to the
                // replacement before the old one is deleted.
                item.setAttributes(existing.getAttributes());
                deleteTask(existing);
            }
            saveTask(null, item, null);
            addTask(item);
            onSaved.accept(item);
            return item;
        } catch (Exception e) {
            onError.accept(e);
            return null;
        }
    }

    /** "Open from disk": reads a task file and adds it as a new task at the top level. */
    public synchronized DataItem importTask(Path file) throws IOException {
        DataItem item;
        try (InputStream in = Files.newInputStream(file)) {
            item = DataItemLoader.getInstance().load(in, file, LoadMode.REPORT);
        }
        if (!item.isLoadable()) {
            throw new IOException(file.getFileName() + " is not a task file.");
        }
        // An id already in the list gets a new one, so the import does not overwrite that task's
        // file.
        if (findById(item.getId()) != null) {
            item.renewId();
        }
        saveTask(null, item, null);
        addTask(item);
        return item;
    }

    /** "Save to disk": writes a task to a file of the user's choice. */
    public void exportTask(DataItem item, Path file) throws IOException {
        // Neither the list nor the task's folder changes.
        write(item, file);
    }
}

/*
 * Opens script files and view tabs for the application window, working between a background thread
 * and the SWT display thread. openScripts starts a ScriptOpener in a BackgroundTask. For each
 * file, ScriptOpener asks openViewSync for a tab, and openViewSync blocks until openViewFor, run
 * on the display thread, reports a tab or an error through callbacks. Dialogs for files that are
 * too big, of unsupported type, or that failed are posted to the display. confirmUnsupported is
 * the only one that waits for the user's answer.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.tabs.TabCreator;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.sql.SqlTab;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.BackgroundTask;
import app.utils.DocumentMessages;
import app.utils.ScriptCategory;
import app.utils.ScriptsProvider;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.dialogs.SavePromptDialog;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * Internal AppWindow helper class for opening scripts and views.
 */
final class ItemOpener {

    private ItemOpener() {}

    static void openScripts(AppWindow appWindow, ScriptsProvider scripts, List nodePath) {
        // An empty path starts no background task at all.
        if (nodePath.isEmpty()) {
            return;
        }

        new BackgroundTask(() -> new ScriptOpener(appWindow, scripts, nodePath).run(), "Acme::openScript").start();
    }


    /** Opens a second tab beside the tab, built from the tab's saved state; nothing opens for a tab that saves none. */
    static void showDetails(TabContent tab) {
        DTabFolder tabFolder = tab.getInfo();
        TabFolderManager folder = tabFolder.getManager();
        // The tab item is created before the restore and disposed again when no replacement is
        // built, so no empty tab is left in the folder.
        TabItem item = folder.createTab(tabFolder);
        TabContent copy = Restorable.createReplacement(TabContent.class, tab.getDescriptor().getKey(),
                new CompositeKind("parent", tabFolder, "tabItem", item, "appWindow", AppWindow.getInstance()));
        if (copy == null) {
            item.dispose();
            return;
        }
        item.setControl(copy);
        folder.showTab(item);
    }

    private static Object openViewSync(AppWindow appWindow, Object collection, String originQueryId) {
        Object result;
        Object done = new Object();
        // The lock is taken before the async job is posted and is only released by wait, so the
        // callback's notify cannot come before the wait starts and be lost.
        synchronized (done) {
            AtomicReference refHolder = new AtomicReference<>();
            Display display = AppWindow.getShell().getDisplay();
            display.asyncExec(
                    () ->
                            openViewFor(
                                    appWindow,
                                    collection,
                                    ActionCallbacks.of(
                                            tab -> {
                                                refHolder.set(tab);
                                                synchronized (done) {
                                                    done.notify();
                                                }
                                            },
                                            (Consumer<Exception>) e -> {
                                                MessageDialogs.showException(
                                                        AppWindow.getShell(),
                                                        "Error Opening View",
                                                        e);
                                                synchronized (done) {
                                                    done.notify();
                                                }
                                            }),
                            originQueryId));
            try {
                // The caller waits at most 30 seconds; after a timeout, an interrupt or an error
                // callback, refHolder is still empty and null is returned.
                done.wait(30_000);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that code up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            result = refHolder.get();
        }
        return result;
    }

    private static void openViewFor(
            AppWindow appWindow, Object viewCollection, ActionCallbacks handle, String originQueryId) {
        Consumer tabSelection = handle.getOnSuccess();
        Consumer errorRef = handle.getOnError();

        if (viewCollection instanceof ActivatableWidget) {
            // A closed widget is reopened in the active folder; an open one is passed through as is.
            if (((ActivatableWidget) viewCollection).isDisposed()) {
                appWindow.openWithCallbacks(
                        appWindow.getTabFolder().getActiveFolder(),
                        (Consumer<TabItem>) tabItem -> tabSelection.accept(tabItem.getContent()),
                        errorRef,
                        originQueryId);
            } else {
                tabSelection.accept(viewCollection);
            }
        } else if (viewCollection instanceof CollectionTab) {
            // A new collection tab is created in the same folder manager, for the same database,
            // collection and connection as the given tab.
            CollectionTab viewTabForCollectionName = (CollectionTab) viewCollection;
            tabSelection.accept(
                    TabCreator.createCollectionTab(
                            viewTabForCollectionName.getInfo().getManager(),
                            viewTabForCollectionName.getDatabaseName(),
                            viewTabForCollectionName.getCollectionName(),
                            viewTabForCollectionName.getConnection()));
        } else if (viewCollection instanceof AggregationEditor) {
            tabSelection.accept(
                    TabOpener.reopenAggregation(
                            appWindow, (AggregationEditor) viewCollection));
        } else if (viewCollection instanceof MapReduceTab) {
            tabSelection.accept(TabOpener.reopenMapReduce(appWindow, (MapReduceTab) viewCollection));
        } else if (viewCollection instanceof SqlTab) {
            tabSelection.accept(
                    TabOpener.reopenSqlTab(appWindow, (SqlTab) viewCollection));
        } else {
            // Any other kind of object ends in the error callback, which in openViewSync shows an
            // exception dialog and then wakes the waiting thread.
            errorRef.accept(new Exception("Unknown prototype: " + viewCollection));
        }
    }

    private static boolean confirmUnsupported(List files, String fileTypes) {
        String message;
        // The list here holds only the unsupported files, so two or more of them give the general
        // wording, and one gives the wording that names its type.
        if (files.size() > 1) {
            message = "Some of the selected files type might not be supported. Do you still want to try open them?";
        } else {
            message =
                    "The selected file is of file type '%s' and might not be supported. Do you still want to try open it?"
                            .formatted(fileTypes);
        }

        // syncCall blocks the background thread until the user answers on the display thread, and
        // its result decides whether those files are dropped.
        return AppWindow.getShell().getDisplay()
                .syncCall(
                        () ->
                                MessageDialogs.confirmYesNo(
                                        AppWindow.getShell(),
                                        DocumentMessages.pluralize("Unsupported file", files.size()),
                                        message));
    }

    static void showTooBigError(int count) {
        // Posted with asyncExec, so the opener goes on with the remaining files without waiting
        // for the user to close this dialog.
        String message = count > 1
                ? "Some of the selected files are bigger than 20MB and could not be opened."
                : "The selected file is bigger than 20MB and could not be opened. Please select another file.";
        AppWindow.getShell().getDisplay()
                .asyncExec(
                        () -> MessageDialog.openError(AppWindow.getShell(),
                                DocumentMessages.pluralize("Unsupported file", count),
                                message));
    }

    private static void showErrors(ScriptsProvider scripts, Map errors) {
        ScriptCategory scriptsTab = scripts.getCategory();

        // The dialog title is the script category's name plus " Errors", and its body is the map
        // of file name to message as formatted by SavePromptDialog.
        AppWindow.getShell().getDisplay()
                .asyncExec(
                        () ->
                                MessageDialogs.showErrorDialog(
                                        AppWindow.getShell(),
                                        scriptsTab.getName() + " Errors",
                                        SavePromptDialog.formatErrors(errors)));
    }

    static boolean removeAllHasRemaining(List input, List filter) {
        // The input list is changed in place and the result tells whether anything is left, e.g.
        // files [a, b] with filter [a] leaves [b] and returns true.
        input.removeAll(filter);
        return !input.isEmpty();
    }

    /**
     * Opens script files, each in a new tab like the one that asked (the scripts provider), from a
     * background thread: files over 20MB are refused, other file types than scripts are opened only
     * when the user agrees, and the files that failed are listed at the end.
     */
    private static final class ScriptOpener {

        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes; File.length() returns 0 for a file that does not
         * exist, so such a file is never counted as too big.
         */
        private static final long MAX_FILE_SIZE = 20L * 1024 * 1024;
        private static final List<String> SCRIPT_TYPES = List.of("js", "json", "txt");

        private final AppWindow appWindow;
        private final ScriptsProvider scripts;
        private final List<java.io.File> files = new java.util.ArrayList<>();

        ScriptOpener(AppWindow appWindow, ScriptsProvider scripts, List nodePath) {
            this.appWindow = appWindow;
            this.scripts = scripts;
            for (Object node : nodePath) {
                // Path nodes that are not File objects are turned into files from their string
                // form.
                files.add(node instanceof java.io.File file ? file : new java.io.File(String.valueOf(node)));
            }
        }

        void run() {
            // Too-big files are reported in one dialog and then removed, and the run stops when
            // none are left.
            List<java.io.File> tooBig = files.stream().filter(f -> f.length() > MAX_FILE_SIZE).toList();
            if (!tooBig.isEmpty()) {
                showTooBigError(tooBig.size());
            }
            if (!removeAllHasRemaining(files, tooBig)) {
                return;
            }
            List<java.io.File> unsupported = files.stream().filter(f -> !SCRIPT_TYPES.contains(typeOf(f))).toList();
            // The user is asked only when some file has a type outside js, json and txt; when the
            // user agrees, those files stay in the list and are opened with the others.
            if (!unsupported.isEmpty() && !confirmUnsupported(unsupported,
                    String.join(", ", unsupported.stream().map(ScriptOpener::typeOf).distinct().toList()))) {
                if (!removeAllHasRemaining(files, unsupported)) {
                    return;
                }
            }
            // Insertion order keeps the errors in the order the files were tried.
            Map<String, String> errors = new java.util.LinkedHashMap<>();
            for (java.io.File file : files) {
                // Each file gets its own tab, asked for from the scripts provider, and the
                // background thread waits for it here.
                Object tab = openViewSync(appWindow, scripts, null);
                if (!(tab instanceof app.utils.ScriptableControl control)) {
                    errors.put(file.getName(), "No tab could be opened for the script.");
                    continue;
                }
                AtomicReference<Exception> failure = new AtomicReference<>();
                // The script is loaded on the display thread; syncExec makes the loop wait, and
                // any exception is carried back in failure rather than lost on the other thread.
                AppWindow.getShell().getDisplay().syncExec(() -> {
                    try {
                        control.openScriptFile(file.getPath());
                    } catch (Exception e) {
                        failure.set(e);
                    }
                });
                if (failure.get() != null) {
                    // String.valueOf keeps an exception with a null message from failing the loop;
                    // its entry reads "null".
                    errors.put(file.getName(), String.valueOf(failure.get().getMessage()));
                }
            }
            if (!errors.isEmpty()) {
                showErrors(scripts, errors);
            }
        }

        private static String typeOf(java.io.File file) {
            int dot = file.getName().lastIndexOf('.');
            // Only the text after the last dot counts, lowercased, e.g. "Notes.TXT" gives "txt",
            // "a.tar.js" gives "js", and "Makefile" gives "", which is unsupported.
            return dot < 0 ? "" : file.getName().substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        }
    }
}

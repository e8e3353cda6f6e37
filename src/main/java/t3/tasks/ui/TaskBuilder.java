/*
 * Collects settings for a TaskController through chained setters, each storing one value and
 * returning this, then hands all of them to the TaskController constructor in build(). Fields left
 * unset keep their initial values. The edit, save, delete and start checks answer true, isBusy
 * answers false, the list supplier makes a new ArrayList, onFinish does nothing, and the ids,
 * name, shell and open, close and refresh hooks stay null. build() reads the current fields each
 * time, so setter calls made after a build affect only later builds.
 */
package t3.tasks.ui;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.tabs.TabHost;

/**
 * Fluent builder that produces a {@link TaskController} with sensible defaults.
 */
public class TaskBuilder
{
  private UUID taskId;
  private UUID parentId;
  private String name;
  private TaskType handler;
  private org.eclipse.swt.widgets.Shell shell;
  private java.util.function.BiFunction mapper;
  private java.util.function.Consumer callback;

  private Supplier labelSupplier;
  private Supplier iconSupplier;
  /**
   * Each call to this default supplier returns a fresh empty list, so lists are not shared between
   * calls.
   */
  private Supplier listSupplier = ArrayList::new;
  private Runnable onStart;
  /**
   * Because these checks default to allowing the action, a caller only needs to set the ones it
   * wants to restrict.
   */
  private Supplier canStart = () -> true;
  /**
   * Unlike valueFilter, filter has no default and reaches the controller as null unless set.
   */
  private Function filter = null;
  private Runnable onFinish = () -> {};
  private Supplier canEdit = () -> true;
  private Supplier canSave = () -> true;
  private Supplier canDelete = () -> true;
  private Supplier isBusy = () -> false;
  private TabHost listener = null;
  /**
   * The default accepts every value; the cast gives the lambda a Boolean-to-Boolean type, while
   * the field itself stays a raw Function.
   */
  private Function valueFilter = (Function<Boolean, Boolean>) v -> true;
  private Runnable onOpen;
  private Runnable onClose;
  private Runnable onRefresh;

  // ---- fluent setters ----

  public TaskBuilder setTaskId( UUID taskId )
  {
    this.taskId = taskId;
    return this;
  }

  public TaskBuilder setParentId( UUID parentId )
  {
    this.parentId = parentId;
    return this;
  }

  /** The name of the task. */
  public TaskBuilder setName( String name )
  {
    this.name = name;
    return this;
  }

  public TaskBuilder setLabelSupplier( Supplier labelSupplier )
  {
    this.labelSupplier = labelSupplier;
    return this;
  }

  /** The {@link TaskType} associated with this task. */
  public TaskBuilder setHandler( TaskType handler )
  {
    this.handler = handler;
    return this;
  }

  public TaskBuilder setIconSupplier( Supplier iconSupplier )
  {
    this.iconSupplier = iconSupplier;
    return this;
  }

  /** Sets both the label supplier and the icon supplier to the given supplier. */
  public TaskBuilder setLabelAndIconSupplier( Supplier supplier )
  {
    // setLabelSupplier returns this builder, so the chain stores the same supplier object in both
    // fields.
    setLabelSupplier( supplier ).setIconSupplier( supplier );
    return this;
  }

  public TaskBuilder setShell( org.eclipse.swt.widgets.Shell shell )
  {
    this.shell = shell;
    return this;
  }

  public TaskBuilder setMapper( java.util.function.BiFunction mapper )
  {
    this.mapper = mapper;
    return this;
  }

  public TaskBuilder setCallback( java.util.function.Consumer callback )
  {
    this.callback = callback;
    return this;
  }

  public TaskBuilder setOnStart( Runnable onStart )
  {
    this.onStart = onStart;
    return this;
  }

  /**
   * The setters don't check their arguments, so passing null here replaces the always-true default
   * with null.
   */
  public TaskBuilder setCanStart( Supplier canStart )
  {
    this.canStart = canStart;
    return this;
  }

  public TaskBuilder setFilter( Function filter )
  {
    this.filter = filter;
    return this;
  }

  public TaskBuilder setOnFinish( Runnable onFinish )
  {
    this.onFinish = onFinish;
    return this;
  }

  public TaskBuilder setCanEdit( Supplier canEdit )
  {
    this.canEdit = canEdit;
    return this;
  }

  public TaskBuilder setCanSave( Supplier canSave )
  {
    this.canSave = canSave;
    return this;
  }

  public TaskBuilder setBusy( Supplier isBusy )
  {
    this.isBusy = isBusy;
    return this;
  }

  /**
   * Supplies the list of items.
   * Defaults to {@code () -> new ArrayList<>()}.
   */
  public TaskBuilder setListSupplier( Supplier listSupplier )
  {
    this.listSupplier = listSupplier;
    return this;
  }

  public TaskBuilder setCanDelete( Supplier canDelete )
  {
    this.canDelete = canDelete;
    return this;
  }

  public TaskBuilder setListener( TabHost listener )
  {
    this.listener = listener;
    return this;
  }

  public TaskBuilder setValueFilter( Function valueFilter )
  {
    this.valueFilter = valueFilter;
    return this;
  }

  public TaskBuilder setOnOpen( Runnable onOpen )
  {
    this.onOpen = onOpen;
    return this;
  }

  public TaskBuilder setOnClose( Runnable onClose )
  {
    this.onClose = onClose;
    return this;
  }

  public TaskBuilder setOnRefresh( Runnable onRefresh )
  {
    this.onRefresh = onRefresh;
    return this;
  }

  // ---- build ----

  /**
   * Constructs and returns a {@link TaskController} from the configured values.
   */
  public TaskController build()
  {
    // Arguments are not in field order; this list must match the constructor's parameter order,
    // e.g. canStart comes fifth, right after handler, and onClose precedes onOpen.
    return new TaskController( taskId, parentId, name, handler, canStart,
                               labelSupplier, canEdit, iconSupplier, listSupplier,
                               canSave, canDelete, shell, mapper, filter, callback,
                               onStart, onFinish, isBusy, listener, valueFilter, onClose, onOpen, onRefresh );
  }
}

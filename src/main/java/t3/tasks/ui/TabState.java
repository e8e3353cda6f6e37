/*
 * Persisted state for a TasksTab, version 1 of type "TasksTab", that recreates the tab from itself
 * on restore and records the selected task's id.
 */
package t3.tasks.ui;

import t3.model.DataItem;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/**
 * State that recreates a TasksTab.
 */
public class TabState extends CompositeBase
{
  public TabState()
  {
  }

  public TabState( Map map )
  {
    super( map );
  }

  @Override
  public int getVersion()
  {
    return 1;
  }

  @Override
  public String getType()
  {
    return "TasksTab";
  }

  public TasksTab createTasksTab( CompositeKind kind )
  {
    return new TasksTab( this, kind );
  }

  @Override
  public Restorable createRestorable( CompositeKind kind )
  {
    return createTasksTab( kind );
  }

  /** Keeps which task the tab had selected. */
  public void setTaskPanel( LocalTasksPanel panel )
  {
    DataItem selected = panel == null ? null : panel.getSelectedItem();
    // A missing panel or missing selection still performs the put, storing null under
    // "selectedTask" instead of skipping it.
    put( "selectedTask", selected == null ? null : selected.getId().toString() );
  }
}

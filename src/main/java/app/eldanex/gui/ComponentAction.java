/*
 * Fixed set of actions, each pairing a verb label such as "Change/merge" with the component it
 * applies to, either "source" or "target"; neither value changes after construction.
 */
package app.eldanex.gui;

public enum ComponentAction {
  CHANGE_SOURCE("Change", "source"),

  CHANGE_MERGE_SOURCE("Change/merge", "source"),

  CHANGE_TARGET("Change", "target"),

  SELECT_SOURCE("Select", "source"),

  SELECT_TARGET("Select", "target");

  private String type;
  private String applicableComponent;

  ComponentAction(String type, String applicableComponent) {
    this.type = type;
    this.applicableComponent = applicableComponent;
  }

  public String getType() {
    return type;
  }

  public String getApplicableComponent() {
    return applicableComponent;
  }
}

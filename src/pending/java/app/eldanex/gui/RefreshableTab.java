package app.eldanex.gui;

public abstract class RefreshableTab extends ActivatableTool {
}

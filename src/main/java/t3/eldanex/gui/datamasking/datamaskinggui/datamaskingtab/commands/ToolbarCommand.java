package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/** Makes again the last change to the rules of the unit that was undone. */
public final class ToolbarCommand implements MaskingCommand {

    public static final ToolbarCommand INSTANCE = new ToolbarCommand();

    private ToolbarCommand() {
    }

    @Override
    public String describe() {
        return "Redo";
    }
}

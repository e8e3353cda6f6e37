package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;

/** Starts editing the techniques of the field selected in the rule editor. */
public final class ActionCommand implements MaskingCommand {

    /**
     * The only instance; the private constructor allows no other.
     */
    public static final ActionCommand INSTANCE = new ActionCommand();

    private ActionCommand() {
    }

    @Override
    public String describe() {
        return "Edit masking";
    }
}

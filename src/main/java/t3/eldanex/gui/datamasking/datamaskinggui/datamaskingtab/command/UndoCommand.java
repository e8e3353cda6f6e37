package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;

/** Puts back the rules of the unit as they were before the last change. */
public final class UndoCommand implements MaskingCommand {

    /**
     * The only instance; the private constructor allows no other.
     */
    public static final UndoCommand INSTANCE = new UndoCommand();

    private UndoCommand() {
    }

    @Override
    public String describe() {
        return "Undo";
    }
}

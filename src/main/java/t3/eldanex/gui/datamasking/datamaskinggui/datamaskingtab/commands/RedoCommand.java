package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/** Makes again the last change to the rules of the unit that was undone. */
public final class RedoCommand implements MaskingCommand {

    /**
     * The only instance; the private constructor allows no other.
     */
    public static final RedoCommand INSTANCE = new RedoCommand();

    private RedoCommand() {
    }

    @Override
    public String describe() {
        return "Redo";
    }
}

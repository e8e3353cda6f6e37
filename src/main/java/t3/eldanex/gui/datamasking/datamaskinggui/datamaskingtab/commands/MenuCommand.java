package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/** Leaves the field selected in the rule editor unmasked; a field added by hand is removed. */
public final class MenuCommand implements MaskingCommand {

    /**
     * The only instance; the private constructor allows no other.
     */
    public static final MenuCommand INSTANCE = new MenuCommand();

    private MenuCommand() {
    }

    @Override
    public String describe() {
        return "Remove masking";
    }
}

package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/** Leaves every field of the unit unmasked. */
public final class ResetCommand implements MaskingCommand {

    /**
     * The only instance, shared by every use.
     */
    public static final ResetCommand INSTANCE = new ResetCommand();

    private ResetCommand() {
    }

    @Override
    public String describe() {
        return "Reset masking";
    }
}

package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/** Masks each type of the field selected in the rule editor with the preset technique of that type. */
public final class PresetCommand implements MaskingCommand {

    /**
     * The only instance; the private constructor allows no other.
     */
    public static final PresetCommand INSTANCE = new PresetCommand();

    private PresetCommand() {
    }

    @Override
    public String describe() {
        return "Apply preset";
    }
}

package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/**
 * A command of the masking rule editor, run by the Data Masking tab on the rules of the unit it
 * shows (undo, redo, edit, filter, preset, reset, remove masking); the telemetry log names each
 * command that ran by {@link #describe()}.
 */
public interface MaskingCommand {

    /** Short text naming what the command does. */
    String describe();
}

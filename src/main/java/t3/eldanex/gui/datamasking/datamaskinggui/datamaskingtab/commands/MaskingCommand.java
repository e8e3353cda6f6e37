package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands;

/**
 * A command run on the masking rules of a data masking unit (the tab's presets, menu, toolbar and
 * reset actions); the telemetry log names each command that ran by {@link #describe()}.
 */
public interface MaskingCommand {

    /** Short text naming what the command does. */
    String describe();
}

package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.command;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;

/** Shows the fields that the filter chosen in the rule editor lets through; the filter is kept with the rules. */
public final class SelectionCommand implements MaskingCommand {

    public static final SelectionCommand INSTANCE = new SelectionCommand();

    private SelectionCommand() {
    }

    @Override
    public String describe() {
        // This text names the command in the telemetry log.
        return "Filter fields";
    }
}

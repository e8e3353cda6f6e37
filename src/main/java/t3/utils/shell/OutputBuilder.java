package t3.utils.shell;

/**
 * Assembles output text and captures the last {@link ShellStatus}.
 * {@link #build()} returns a {@link ShellOutput}.
 */
public final class OutputBuilder {
    private final StringBuilder buffer = new StringBuilder();
    ShellStatus status = null;

    OutputBuilder() {
    }

    void appendOutput(ShellOutput output) {
        appendLine(output.getText(), output.getShellStatus());
    }

    /**
     * Blank output adds nothing, but the status is still replaced, so the status from the last
     * call is kept, even when it is null.
     */
    void appendLine(String output, ShellStatus status) {
        String trimmedOutput = output.trim();
        if (!trimmedOutput.isEmpty()) {
            buffer.append(trimmedOutput).append('\n');
        }
        this.status = status;
    }

    public ShellOutput build() {
        return new ShellOutput(buffer.toString(), status);
    }
}

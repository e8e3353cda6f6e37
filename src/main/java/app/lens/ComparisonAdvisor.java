package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Warns about the compare settings 3T Lens cannot apply and about the credential compare tasks run with.
 */
public final class ComparisonAdvisor implements TaskNotes {

    private static final WarningTemplate comparisonNotice = new WarningTemplate(
            "comparison",
            "Some comparison settings are not applied by 3T Lens:");
    private static final String credentialNotice = " 3T Lens runs compare tasks with your background-task"
            + " credential, so background tasks must be enabled for your account in 3T Lens.";

    @Override
    public String getKind() {
        return "comparison";
    }

    /**
     * Reports only the compare settings 3T Lens cannot apply; with every setting kept there is nothing to say.
     *
     * @param success the resolved request
     */
    @Override
    public Optional summarize(LensSuccess success) {
        List messages = comparisonNotice.startWarnings(success.tasks().size(), success.notes());

        // With every setting kept there is nothing to report, unlike the export summary, which
        // always names its files.
        return messages.isEmpty() ? Optional.empty() : Optional.of(WarningTemplate.join(messages));
    }

    /**
     * Points the user at the 3T Lens monitor and notes that compare tasks need the background-task credential.
     *
     * @param tasks the compare units that were created
     */
    @Override
    public String monitorMessage(List tasks) {
        // The credential notice starts with a space, so it reads as a second sentence after either
        // intro.
        String intro = tasks.size() == 1 ? "Monitor it in 3T Lens." : "Monitor them in 3T Lens.";

        return intro + credentialNotice;
    }
}

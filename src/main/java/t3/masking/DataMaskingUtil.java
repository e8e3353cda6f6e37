package t3.masking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import app.utils.Feature;
import app.utils.PermissionChecker;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingVisitor;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.commands.MaskingCommand;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

/** Limits and lookups shared by data masking and the queries it reads with. */
public final class DataMaskingUtil {

    /** The documents a masking preview reads. */
    public static final int documentLimit = 100;

    /** The largest limit a masking source query takes. */
    public static final int MAX_LIMIT = Integer.MAX_VALUE;

    /** The documents read when rules are applied in this program; -1 reads all. */
    public static final long clientSideMaskingLimit = -1;

    private DataMaskingUtil() {
    }

    /** Whether the licence includes data masking. */
    public static boolean isDataMaskingEnabled() {
        return PermissionChecker.hasFeature(Feature.DATA_MASKING);
    }

    /** Rules are applied in this program as documents are copied. */
    public static boolean isClientSideMaskingEnabled() {
        return isDataMaskingEnabled();
    }

    /** The techniques that mask something. */
    public static List<MaskingType> getSupportedTechniques() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove on
        // it would throw.
        List<MaskingType> techniques = new ArrayList<>(Arrays.asList(MaskingType.values()));
        techniques.remove(MaskingType.NOT_MASKED);
        return techniques;
    }

    /** The node at the rule's path in the document; empty when a name is missing or an array is in the way. */
    public static Optional<DocumentNode> findField(DocumentAttribute document, MaskingVisitor rule) {
        DocumentNode current = document;
        for (String name : rule.getCollection().getNames()) {
            // A node that is not a container, or is a DocumentElement, can't be walked into, so
            // the path ends empty.
            if (!(current instanceof ContainerNode) || current instanceof DocumentElement) {
                return Optional.empty();
            }
            current = current.getChild(name);
            // A null child means the name is missing at this level.
            if (current == null) {
                return Optional.empty();
            }
        }
        // An empty path leaves current at the document itself, which counts as no field.
        return current == document ? Optional.empty() : Optional.of(current);
    }

    /** The text cut to at most {@code maxWidth} characters, "..." marking the cut. */
    public static String abbreviate(String text, int maxWidth) {
        // Null is returned as null.
        if (text == null || text.length() <= maxWidth) {
            return text;
        }
        // StringUtils.abbreviate throws for a width under 4, so the text is cut without "...". For
        // example ("abcdef", 3) gives "abc", and a negative width gives "".
        if (maxWidth < 4) {
            return text.substring(0, Math.max(0, maxWidth));
        }
        // For example ("abcdefgh", 6) gives "abc...".
        return StringUtils.abbreviate(text, maxWidth);
    }

    /** What a run did: the number of units run and, per unit, its id, rule count and documents copied. */
    public static Document createExecutionDetails(List collectedInfo) {
        // A null list gives 0 units and an empty details list. Otherwise the list is copied, so
        // later changes to the caller's list don't show.
        Document details = new Document("units", collectedInfo == null ? 0 : collectedInfo.size());
        details.put("details", collectedInfo == null ? List.of() : new ArrayList<>(collectedInfo));
        return details;
    }

    /** The text the telemetry log gives a masking command that ran. */
    public static String describeCommand(MaskingCommand command) {
        // A null command gives empty text.
        return command == null ? "" : command.describe();
    }
}

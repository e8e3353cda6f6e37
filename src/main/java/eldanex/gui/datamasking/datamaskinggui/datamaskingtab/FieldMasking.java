package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.eclipse.swt.graphics.Image;
import org.pmw.tinylog.Logger;

import app.utils.docsview.BaseLabelProvider;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.sqlexport.model.MongoType;
import t3.utils.sqlexport.model.MongoTypeFactory;

public class FieldMasking implements Comparable {

    /* MongoDB node field type. */
    private final MongoType mongoType;

    private MaskingType masking;

    private final boolean detected;

    private boolean warnWhenNotMasked;

    /* Masking technique read from a configuration that this
    * version does not support. It is kept as is, but the field
    * is not masked while it is set. */
    private String unsupportedMethod;
    private boolean unsupported;

    private MaskingConfiguration configuration;

    public static FieldMasking create(MongoType fType, MaskingType masking, boolean wasDetected) {

        return new FieldMasking(fType, masking, wasDetected);
    }

    /** Factory method handling unknown masking type string values. */
    static FieldMasking create(MongoType type, String maskingType, boolean wasDetected) {

        // An unmatched name becomes NOT_MASKED; non-empty unknown text is also remembered as
        // unsupported, while null or empty simply means not masked.
        Optional matched = MaskingHelper.fromString(maskingType);
        FieldMasking field = create(type,
                 (MaskingType) matched.orElse(MaskingType.NOT_MASKED), wasDetected);

        if (matched.isEmpty()) {

            if (hasText(maskingType)) {

                field.setUnsupportedMethod(maskingType);
            }
        }

        return field;
    }

    private static boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Creates a new instance of FieldMasking.
     *
     * @param type the MongoDB field type, not null.
     */
    private FieldMasking(MongoType type, MaskingType masking, boolean wasDetected) {
        this.warnWhenNotMasked = false;
        this.configuration = new MaskingConfiguration();
        this.mongoType = type;
        this.masking = masking;
        this.detected = wasDetected;
    }

    /**
     * The textual description of this FieldMasking instance.
     *
     * <p>Format: line 1 is 'mongo field type description' plus sub-text indicating
     * if the item corresponds to a detected node field. Line 2 tells whether
     * the field is masked.
     *
     * @return a non-null {@link String}
     *     */
    public String getDescription() {

        StringBuilder text = new StringBuilder();

        text.append(mongoType.getFieldType()
                             .getDescription());
        if (detected) {
            text.append(" [Detected]");
        }
        text.append(System.lineSeparator());

        // Any value other than NOT_MASKED counts as masked, including an unsupported method, which
        // is stored as NOT_MASKED.
        if (masking ==
                 MaskingType.NOT_MASKED) {

            text.append("Not masked");

        } else {

            text.append("Masked");
        }

        return text.toString();
    }

    public MongoType getMongoType() {
        return mongoType;
    }

    public Image getIcon() {

        return BaseLabelProvider.getImage(mongoType.getFieldType());
    }

    public MaskingType getMasking() {
        return masking;
    }

    public boolean isDetected() {
        return detected;
    }

    /** Sets a new given masking type, clears any unsupported method and
     * creates a MaskingConfiguration object if there is none. */
    public FieldMasking setMasking(MaskingType nuMasking) {

        masking = nuMasking;

        unsupportedMethod = null;
        unsupported = false;

        // Restores a configuration that fromMap may have left null after a failed read.
        if (configuration == null) {
            configuration = new MaskingConfiguration();
        }

        return this;
    }

    /** Records a masking setting that this version does not support. */
    void setUnsupportedMethod(String methodAsString) {

        this.unsupportedMethod = methodAsString;
        this.unsupported = true;
    }

    public String getUnsupportedMethod() {
        return unsupportedMethod;
    }

    public boolean isUnsupported() {
        return unsupported;
    }

    public String getUnsupportedMessage() {

        if (!unsupported)
            return null;

        return "This field is configured with a data masking " +
                "technique this version does not support" +
                (unsupportedMethod == null ? "" : " ('" + unsupportedMethod + "')") +
                ". It is kept in the configuration, but the field will not be masked " +
                "until a supported technique is chosen here.";
    }

    /** Text representing current masking setting. */
    public String getDisplayText() {

        // An unsupported method takes precedence over the stored NOT_MASKED description.
        return unsupported ? getUnsupportedMessage() : masking.getDescription();
    }

    public boolean isWarnWhenNotMasked() {

        return warnWhenNotMasked;
    }

    public void setWarnWhenNotMasked(boolean warnWhenNotMasked) {
        this.warnWhenNotMasked = warnWhenNotMasked;
    }

    // Persistence and cloning methods

    /**
     * Creates a copy of this instance through its map representation.*/
    public FieldMasking copy() {

        // A round trip through the map, so the copy shares no mutable state, and the whole state
        // must survive toMap and fromMap.
        return FieldMasking.fromMap(
                        toMap());
    }

    /**
     * Return the latest configuration for this instance.*/
    public MaskingConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set this instance's configuration to the one passed.*/
    public void setConfiguration(MaskingConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Converts this instance to an abstract map representation.
     *
     * @return an abstract map representation.
     */
    public Map toMap() {

        Map result = new HashMap<>();

        result.put("mongoType", mongoType.getFieldType()
                                               .toString());

        // Writes the unrecognised text unchanged instead of NOT_MASKED, so the setting is not
        // lost.
        result.put("maskingMethod", unsupported ? unsupportedMethod : masking.toString());

        result.put("wasDetected", detected);

        result.put("configuration", configuration == null ? null : configuration.toMap());

        result.put("warnWhenNotMasked", warnWhenNotMasked);

        return result;
    }

    /**
     * Converts the abstract map representation back into a {@link FieldMasking}.
     *
     * @param mapRep the abstract map representation of a FieldMasking object.
     * @return a new {@link FieldMasking} instance with the state reconstructed
     *                             from this abstract map representation.
     */
    public static FieldMasking fromMap(Map mapRep) {

        FieldType nodeType = FieldType.fromString(
                (String) mapRep.get("mongoType"));

        // Rebuilds the type from a nameless node, so only the field type survives a round trip.
        MongoType mgDataType = MongoTypeFactory.create(
                new DocumentNode("", nodeType), false, true);

        String maskingTypeName = (String) mapRep.get("maskingMethod");

        Optional match = MaskingHelper.fromString(maskingTypeName);

        // Unboxing throws NullPointerException when the key is missing; both flags are required.
        boolean wasDetected = (boolean) mapRep.get("wasDetected");

        boolean whenNotMasked = (boolean) mapRep.get("warnWhenNotMasked");

        Object configurationMap = mapRep.get("configuration");

        MaskingConfiguration configuration = null;

        if (configurationMap != null) {

            try {
                configuration = MaskingConfiguration.fromMap((Map) configurationMap);

            } catch (Exception e) {

                Logger.error(e);
            }
        }

        FieldMasking result = FieldMasking.create(mgDataType,
                                                (MaskingType) match.orElse(MaskingType.NOT_MASKED), wasDetected);

        if (match.isEmpty()) {

            // Unlike create(String), a null or empty name is also marked unsupported here.
            result.setUnsupportedMethod(maskingTypeName);
        }

        result.setWarnWhenNotMasked(whenNotMasked);
        result.setConfiguration(configuration);

        return result;
    }

    /**
     * Compares {@link FieldMasking} instances by field type.
     */
    public int compareByType(@Nullable FieldMasking other) {
        // Despite @Nullable, null is rejected with NullPointerException.
        Objects.requireNonNull(other, "obj must not be null");

        // Sorted by the type's toString text, not by enum order.
        return this.getMongoType()
                   .getFieldType().toString()
                   .compareTo(
                           other.mongoType.getFieldType().toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldMasking)) return false;

        FieldMasking that = (FieldMasking) o;

        // The MongoType is compared by identity, so copies made through fromMap usually differ;
        // hashCode is not overridden.
        return mongoType == that.mongoType && masking == that.masking && detected == that.detected && warnWhenNotMasked == that.warnWhenNotMasked && Objects.equals(configuration, that.configuration);
    }
    /**
     * Compares {@link FieldMasking} instances by field type.
     */
    @Override
    public int compareTo(@Nullable Object o) {

        return compareByType((FieldMasking) o);
    }
}

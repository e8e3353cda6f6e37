/*
 * Builds the geo section of an index editor and keeps its fields in step with the IndexOptions
 * held by an IndexDefinition. createContents lays out 2D bound and bit-precision fields, a
 * 2dsphere version combo and, for servers below 4.9.0, a haystack bucket size field, then fills
 * them through populate. Every text edit runs applyValues, which re-reads each live control,
 * writes the parsed values back into the definition's options and fires an options-changed event
 * on the definition. The updating flag is raised while construction or populate writes into the
 * controls, so those programmatic edits are not sent back as user changes.
 */
package t3.eldanex.gui.index.options;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.model.IndexOptions;
import app.utils.DocumentMessages;
import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.connman.version.ServerVersion;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;

public class GeoIndexOptionsPage {
    /**
     * Preferred width hint for the label column of each section: 110 on Linux, 100 elsewhere; the
     * 25 minimum in each label's layout data lets the label shrink below that.
     */
    private static final int labelWidth = PlatformUtils.isLinux() ? 110 : 100;
    /**
     * True while createContents or populate is writing into the controls; applyValues returns at
     * once while it is set, so setText calls made during filling neither overwrite the model nor
     * fire change events.
     */
    private boolean updating;
    private Composite container;
    private Text lowerBoundText;
    private Text upperBoundText;
    private Text bitPrecisionText;
    private Combo sphereVersionCombo;
    /**
     * Source of the options that populate reads and applyValues writes; it also supplies the
     * server version and the read-only state.
     */
    private IndexDefinition indexDefinition;
    /**
     * Assigned only when the haystack section is built for a server below 4.9.0; every use of it
     * sits behind a disposed check.
     */
    private Text bucketSizeText;

    /**
     * Stores the definition before building anything, because populate and the listeners read it.
     * updating is held true for the whole build, so the modify listeners, which are attached
     * before the fields are filled, do not reach the model while populate sets their text.
     */
    public Composite createContents(IndexDefinition indexOptionsNode, Composite parent) {
        this.indexDefinition = indexOptionsNode;
        this.updating = true;
        this.container = new Composite(parent, SWT.NONE);
        this.container.setLayout(GridLayoutBuilder.create().margins(0, 10).spacing(5, 5).build());
        this.container.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        Label heading = new Label(this.container, SWT.NONE);
        heading.setLayoutData(GridDataBuilder.fill().span(3, 1).build());
        heading.setText("Geo options");
        heading.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        // Each section is its own three-column composite: label, input control and help icon, with
        // the section heading spanning all three columns.
        Composite geo2dSection = new Composite(this.container, SWT.NONE);
        geo2dSection.setLayout(GridLayoutBuilder.create().columns(3).margins(5, 8).build());
        geo2dSection.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        Label section2dHeading = new Label(geo2dSection, SWT.NONE);
        section2dHeading.setLayoutData(GridDataBuilder.fill().span(3, 1).build());
        section2dHeading.setText("2D");
        section2dHeading.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        Label lowerBoundLabel = new Label(geo2dSection, SWT.NONE);
        lowerBoundLabel.setLayoutData(GridDataBuilder.fill().minSize(25, SWT.DEFAULT).hint(labelWidth, SWT.DEFAULT).build());
        lowerBoundLabel.setText("Lower bound:");
        this.lowerBoundText = (Text) ToolBarFinder.TEXT.create(geo2dSection);
        this.lowerBoundText.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // Any edit re-runs applyValues for every field, not only this one; the same wiring is
        // repeated for the upper bound, bit precision and bucket size fields.
        this.lowerBoundText.addModifyListener(e -> {
            applyValues();
        });
        String lowerBoundDescription = "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n\nYou can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.";
        SwtUtils.addHelpIcon(geo2dSection, lowerBoundDescription, 400);
        Label upperBoundLabel = new Label(geo2dSection, SWT.NONE);
        upperBoundLabel.setLayoutData(GridDataBuilder.fill().minSize(25, SWT.DEFAULT).hint(labelWidth, SWT.DEFAULT).build());
        upperBoundLabel.setText("Upper bound:");
        this.upperBoundText = (Text) ToolBarFinder.TEXT.create(geo2dSection);
        this.upperBoundText.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        this.upperBoundText.addModifyListener(e2 -> {
            applyValues();
        });
        String upperBoundDescription = "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n\nYou can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.";
        SwtUtils.addHelpIcon(geo2dSection, upperBoundDescription, 400);
        Label bitPrecisionLabel = new Label(geo2dSection, SWT.NONE);
        bitPrecisionLabel.setLayoutData(GridDataBuilder.fill().minSize(25, SWT.DEFAULT).hint(labelWidth, SWT.DEFAULT).build());
        bitPrecisionLabel.setText("Bit precision:");
        this.bitPrecisionText = (Text) ToolBarFinder.TEXT.create(geo2dSection);
        this.bitPrecisionText.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        this.bitPrecisionText.addModifyListener(e3 -> {
            applyValues();
        });
        String bitPrecisionDescription = "By default, a 2d index on legacy coordinate pairs uses 26 bits of precision, which is roughly equivalent to 60 centimeters of precision using the default range of -180 to 180. Precision is measured by the size in bits of the geohash values used to store location data. You can configure geospatial indexes with up to 32 bits of precision.";
        SwtUtils.addHelpIcon(geo2dSection, bitPrecisionDescription, 400);
        Composite geoSphereSection = new Composite(this.container, SWT.NONE);
        geoSphereSection.setLayout(GridLayoutBuilder.create().margins(5, 8).columns(3).build());
        geoSphereSection.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        Label sphereHeading = new Label(geoSphereSection, SWT.NONE);
        sphereHeading.setLayoutData(GridDataBuilder.fill().span(3, 1).build());
        sphereHeading.setText("2D sphere");
        sphereHeading.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        Label sphereVersionLabel = new Label(geoSphereSection, SWT.NONE);
        sphereVersionLabel.setLayoutData(GridDataBuilder.fill().minSize(25, SWT.DEFAULT).hint(labelWidth, SWT.DEFAULT).build());
        sphereVersionLabel.setText("Sphere version:");
        this.sphereVersionCombo = new Combo(geoSphereSection, SWT.READ_ONLY);
        this.sphereVersionCombo.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // The item index equals the stored sphere version: index 0 means no explicit version,
        // index 1 is version 1, and so on. Both populate and applyValues rely on this positional
        // mapping.
        this.sphereVersionCombo.setItems(new String[]{"(default)", "Version 1", "Version 2"});
        this.sphereVersionCombo.select(0);
        // Version 3 is appended only for servers at 3.2 or newer, so the item count (3 or 4)
        // depends on the server and limits which indices populate can select.
        if (indexOptionsNode.getServerVersion().isAtLeast(ServerVersion.fromMajorMinor(3, 2))) {
            this.sphereVersionCombo.add("Version 3");
        }
        this.sphereVersionCombo.addSelectionListener(new SphereVersionListener(this));
        String sphereVersionDescription = "Choose the version of the 2dsphere index. MongoDB 2.6 introduced version 2 of 2dsphere indexes. Version 2 is the default version of 2dsphere indexes created in MongoDB 2.6.";
        SwtUtils.addHelpIcon(geoSphereSection, sphereVersionDescription, 400);
        // Geo haystack options are only offered for servers below 4.9.0; otherwise a stale bucket size is cleared
        if (indexOptionsNode.getServerVersion().isLessThan(ServerVersion.fromMajorMinorPatch(4, 9, 0))) {
            Composite geoHaySection = new Composite(this.container, SWT.NONE);
            geoHaySection.setLayout(GridLayoutBuilder.create().margins(5, 8).columns(3).build());
            geoHaySection.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
            Label geoHayHeading = new Label(geoHaySection, SWT.NONE);
            geoHayHeading.setLayoutData(GridDataBuilder.fill().span(3, 1).build());
            geoHayHeading.setText("Geo haystack");
            geoHayHeading.setFont(FontUtil.getFont(AppFont.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
            Label bucketSizeLabel = new Label(geoHaySection, SWT.NONE);
            bucketSizeLabel.setLayoutData(GridDataBuilder.fill().minSize(25, SWT.DEFAULT).hint(labelWidth, SWT.DEFAULT).build());
            bucketSizeLabel.setText("Bucket size:");
            this.bucketSizeText = (Text) ToolBarFinder.TEXT.create(geoHaySection);
            this.bucketSizeText.setLayoutData(GridDataBuilder.fill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
            this.bucketSizeText.addModifyListener(e4 -> {
                applyValues();
            });
            String bucketSizeDescription = "You must specify the bucketSize option when creating a geoHaystack index. A bucketSize of 5 creates an index that groups location values that are within 5 units from a specified longitude and latitude. The bucketSize determines the granularity of the index. As of MongoDB 4.4, Bucket Size/geoHaystack is deprecated.";
            SwtUtils.addHelpIcon(geoHaySection, bucketSizeDescription, 400);
        } else if (indexOptionsNode.getOptions().getBucketSize() != null) {
            indexOptionsNode.getOptions().setBucketSize((Double) null);
        }
        // Fills the fields from the current options while applyValues is still suppressed.
        populate(indexOptionsNode.getOptions());
        this.updating = false;
        return this.container;
    }

    /**
     * Copies the options into the controls, turning each value into text with
     * DocumentMessages.toText and skipping disposed controls. It raises updating itself, so it can
     * also be called after construction without the resulting modify events writing back into the
     * model.
     */
    public void populate(IndexOptions options) {
        this.updating = true;
        setTextIfPresent(this.lowerBoundText, DocumentMessages.toText(options.getLowerBound()));
        setTextIfPresent(this.upperBoundText, DocumentMessages.toText(options.getUpperBound()));
        setTextIfPresent(this.bitPrecisionText, DocumentMessages.toText(options.getBitPrecision()));
        if (!SwtUtils.isDisposed(this.sphereVersionCombo)) {
            Integer ver = options.getSphereVersion();
            int max = this.sphereVersionCombo.getItemCount();
            if (max > 0) {
                // A missing or out-of-range version falls back to "(default)". With four items, a
                // stored 2 selects "Version 2", while null or -1 selects index 0.
                if (ver == null || ver.intValue() < 0 || ver.intValue() > max) {
                    this.sphereVersionCombo.select(0);
                } else {
                    this.sphereVersionCombo.select(ver);
                }
            }
        }
        setTextIfPresent(this.bucketSizeText, DocumentMessages.toText(options.getBucketSize()));
        // In read-only mode every existing field is disabled; bucket size is checked on its own
        // because that field is built only for older servers.
        if (this.indexDefinition.isReadOnly() && !SwtUtils.isDisposed(this.container)) {
            if (!SwtUtils.isDisposed(this.lowerBoundText) && !SwtUtils.isDisposed(this.upperBoundText) && !SwtUtils.isDisposed(this.bitPrecisionText) && !SwtUtils.isDisposed(this.sphereVersionCombo)) {
                this.lowerBoundText.setEnabled(false);
                this.upperBoundText.setEnabled(false);
                this.bitPrecisionText.setEnabled(false);
                this.sphereVersionCombo.setEnabled(false);
            }
            if (!SwtUtils.isDisposed(this.bucketSizeText)) {
                this.bucketSizeText.setEnabled(false);
            }
        }
        this.updating = false;
    }

    /**
     * Rebuilds the geo part of the options from what the controls currently show. Each text is
     * parsed on its own, and blank or unparseable text stores null rather than keeping the
     * previous value: typing "2a" into bit precision clears the option, while "26" stores 26.
     * Every live control is written on each call, then one options-changed event is fired.
     */
    public void applyValues() {
        if (this.updating) {
            return;
        }
        if (!SwtUtils.isDisposed(this.bucketSizeText)) {
            Double bsize = null;
            String s = this.bucketSizeText.getText();
            if (!StringUtils.isBlank(s)) {
                try {
                    bsize = Double.valueOf(Double.parseDouble(s));
                } catch (NumberFormatException e) {
                }
            }
            this.indexDefinition.getOptions().setBucketSize(bsize);
        }
        if (!SwtUtils.isDisposed(this.sphereVersionCombo)) {
            // The combo index maps straight to the version number. Index 0, the "(default)" entry,
            // stores null so that no version is set; selecting "Version 3" stores 3.
            Integer ver = Integer.valueOf(this.sphereVersionCombo.getSelectionIndex());
            if (ver.intValue() == 0) {
                ver = null;
            }
            this.indexDefinition.getOptions().setSphereVersion(ver);
        }
        if (!SwtUtils.isDisposed(this.bitPrecisionText)) {
            String optionStr = this.bitPrecisionText.getText();
            Integer value = null;
            if (!StringUtils.isBlank(optionStr)) {
                try {
                    value = Integer.valueOf(Integer.parseInt(optionStr));
                } catch (NumberFormatException e2) {
                }
            }
            this.indexDefinition.getOptions().setBitPrecision(value);
        }
        if (!SwtUtils.isDisposed(this.upperBoundText)) {
            Double bsize2 = null;
            String s2 = this.upperBoundText.getText();
            if (!StringUtils.isBlank(s2)) {
                try {
                    bsize2 = Double.valueOf(Double.parseDouble(s2));
                } catch (NumberFormatException e3) {
                }
            }
            this.indexDefinition.getOptions().setUpperBound(bsize2);
        }
        if (!SwtUtils.isDisposed(this.lowerBoundText)) {
            Double bsize3 = null;
            String s3 = this.lowerBoundText.getText();
            if (!StringUtils.isBlank(s3)) {
                try {
                    bsize3 = Double.valueOf(Double.parseDouble(s3));
                } catch (NumberFormatException e4) {
                }
            }
            this.indexDefinition.getOptions().setLowerBound(bsize3);
        }
        // Fired once per call, after all fields are written, so listeners see the full set of new
        // values together.
        this.indexDefinition.fireOptionsChanged();
    }

    /**
     * Lets populate treat all text fields alike, including bucket size, whose section is built
     * only for older servers.
     */
    private void setTextIfPresent(Text textCtrl, String value) {
        if (SwtUtils.isDisposed(textCtrl)) {
            return;
        }
        textCtrl.setText(value);
    }
}

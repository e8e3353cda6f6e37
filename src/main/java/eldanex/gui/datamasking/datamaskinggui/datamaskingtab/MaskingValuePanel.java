/*
 * Shows a live masking preview: a sample typed into the left field appears in the right, read-only
 * field after the selected masking runs on it. Each input edit sends EXAMPLE_UPDATE to the
 * controller; updateOutput parses the sample to the field's SqlType, runs demoApply, formats the
 * result into lastValue, then defers fitOutputText, which abbreviates lastValue until it fits the
 * width left beside the input and arrow.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.control.MaskingController;
import t3.masking.DataMaskingUtil;
import t3.utils.sqlexport.types.SqlType;
import t3.utils.sqlexport.types.SqlTypes;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.SwtUtils;

public class MaskingValuePanel extends Composite {
    private final MaskingController controller;
    private final Text inputText;
    private final Text outputText;
    private final Label arrowLabel;
    /**
     * Full preview value before abbreviation; fitting always starts from this, not from the
     * field's text.
     */
    private String lastValue = "";

    public static MaskingValuePanel create(Composite parent, MaskingController controller) {
        return new MaskingValuePanel(parent, controller);
    }

    private MaskingValuePanel(Composite parent, MaskingController controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        setLayout(GridLayoutBuilder.create().numColumns(3).margins(5,5).equalWidth(false).build());
        setLayoutData(GridDataBuilder.defaults().align(SWT.CENTER,SWT.CENTER).grab(true,false).build());
        inputText = (Text)ToolBarFinder.TEXT.create(this);
        inputText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL,SWT.CENTER).grab(true,false).build());
        inputText.setTextLimit(40);
        inputText.setEnabled(true);
        inputText.setEditable(true);
        // Passes null data, so the controller learns only that the sample changed.
        inputText.addModifyListener(event -> this.controller.handleEvent(MaskingEvent.EXAMPLE_UPDATE, null));
        arrowLabel = new Label(this, SWT.NONE);
        arrowLabel.setLayoutData(GridDataBuilder.defaults().grab(false,false).align(SWT.CENTER,SWT.CENTER).build());
        arrowLabel.setText("\u2192");
        outputText = (Text) ToolBarFinder.TEXT.create(this);
        outputText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL,SWT.CENTER).grab(true,false).build());
        outputText.setEditable(false);

        // keep input and output fields equally wide
        addListener(SWT.Resize, event -> {
            try {
                // Example: input 200 px and output 100 px give both a width hint of 150; errors
                // are logged so a resize never throws out of the listener.
                int width = (inputText.getBounds().width + outputText.getBounds().width) / 2;
                ((GridData)inputText.getLayoutData()).widthHint = width;
                ((GridData)outputText.getLayoutData()).widthHint = width;
                layout();
            }
            catch (Exception e) {
                Logger.error(e);
            }
        });
    }

    private void scheduleFit() {
        SwtUtils.asyncExec(this::fitOutputText);
    }

    // shortens the shown value until it fits into the space left for the output field
    private void fitOutputText() {
        // The deferred call may run after disposal; then there is nothing to fit.
        if (SwtUtils.isDisposed(outputText)) {
            return;
        }

        // Measures in the output field's font; the GC is released in finally even if measuring
        // throws.
        GC gc = new GC(outputText);
        try {
            int i = gc.textExtent(lastValue).x;
            // Space left for the output: e.g. panel 500, input 220, arrow 20, zero left and right
            // margins, marginWidth 5 and spacing 5 give 500-220-20-10-5 = 245 px.
            int j = getBounds().width - inputText.getBounds().width - arrowLabel.getBounds().width -
                    ((GridLayout)getLayout()).marginLeft - ((GridLayout)getLayout()).marginRight -
                    2 * ((GridLayout)getLayout()).marginWidth - ((GridLayout)getLayout()).horizontalSpacing;
            if (i > j) {
                // k counts dropped characters; each pass abbreviates to length minus k and
                // remeasures until the text fits within j minus 2 px or k reaches the full length.
                int k = 0;
                String string = DataMaskingUtil.abbreviate(lastValue, lastValue.length() - k);
                int m = gc.textExtent(string).x;
                while (m > j - 2 && k < lastValue.length()) {
                    k++;
                    string = DataMaskingUtil.abbreviate(lastValue, lastValue.length() - k);
                    m = gc.textExtent(string).x;
                }

                outputText.setText(string);
            }
            else {
                outputText.setText(lastValue);
            }

            layout(true, true);
        }
        finally {
            gc.dispose();
        }
    }

    /**
     * Applies the masking only if MaskingHelper lists it for the field's type; otherwise the
     * sample is echoed. On a parse failure the error is logged, lastValue becomes the raw input,
     * and only the deferred fit writes it to the output.
     */
    public void updateOutput(FieldMasking fieldRef) {
        MaskingType mask = fieldRef.getMasking();
        SqlType type = fieldRef.getMongoType();
        if (MaskingHelper.techniquesFor(type).contains(mask)) {
            try {
                lastValue = formatValue(mask.demoApply(parseValue(inputText.getText(), type), fieldRef.getConfiguration(), type), type);
                outputText.setText(lastValue);
            }
            catch (ConversionException e) {
                Logger.error(e.getMessage());
                lastValue = inputText.getText();
            }
        }
        else {
            lastValue = inputText.getText();
            outputText.setText(lastValue);
        }
        // Scheduled on every path, so even after a failure the output ends up showing lastValue,
        // abbreviated if needed.
        scheduleFit();
    }

    public void setInputText(String text) {
        inputText.setText(text);
    }

    /**
     * Flips enabled and editable each on its own; from the constructor's true/true they stay
     * equal, so isEditable follows the toggle.
     */
    public void toggleEditable() {
        inputText.setEnabled(!inputText.isEnabled());
        inputText.setEditable(!inputText.getEditable());
    }

    public boolean isEditable() {
        return inputText.isEnabled() && inputText.getEditable();
    }

    /**
     * Null becomes empty text; a Date under DATE is shown as year-month-day, T, time with
     * milliseconds and a numeric zone offset; anything else uses toString.
     */
    private static String formatValue(Object value, SqlType type) {
        if (value == null) {
            return "";
        }
        if (type == SqlTypes.DATE) {
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ").format(value);
            }
            return value.toString();
        }
        return value.toString();
    }

    /**
     * Any failure, such as NumberFormatException from "12a" for INTEGER or the boolean branch's
     * own exception, is rethrown as a new ConversionException naming value and type.
     */
    private static Object parseValue(String value, SqlType type) throws ConversionException {
        try {
            return convertValue(value, type);
        }
        catch (Exception e) {
            throw new ConversionException(value, type);
        }
    }

    /**
     * DOUBLE and REAL both parse to Double; BOOLEAN takes only true or false in any case, so
     * "TRUE" works and "yes" throws; every other type, DATE included, returns the string
     * unchanged.
     */
    private static Object convertValue(String value, SqlType type) throws ConversionException {
        if (type == SqlTypes.INTEGER) {
            return Integer.parseInt(value);
        } else if (type == SqlTypes.STRING) {
            return value;
        } else if (type == SqlTypes.DOUBLE) {
            return Double.parseDouble(value);
        } else if (type == SqlTypes.LONG) {
            return Long.parseLong(value);
        } else if (type == SqlTypes.REAL) {
            return Double.parseDouble(value);
        } else if (type == SqlTypes.BOOLEAN) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                throw new ConversionException(value, type);
            }
        }
        else return value;
    }

}

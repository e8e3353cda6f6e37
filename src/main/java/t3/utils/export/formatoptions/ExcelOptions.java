/*
 * Holds the Excel settings of an export in one mutable object: the file format, sheet name, header
 * row, column auto-sizing, cell alignment, font style and the columns written. Every setting has a
 * default, so a fresh instance is usable as it is. The nested enums give the choices, and
 * CellAlignment carries the Apache POI alignment that each choice stands for. ExportRunner reads
 * this object for each Excel unit and, when the column list is empty, fills it with sampled fields
 * during a run.
 */
package t3.utils.export.formatoptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

import t3.utils.export.fields.ExportField;

/**
 * Excel settings of an export.
 */
public class ExcelOptions {

    public enum ExcelFormat {
        XLSX, XLS
    }

    /**
     * Each constant wraps the Apache POI HorizontalAlignment of the same name, so callers can pass
     * getAlignment() straight to a cell style.
     */
    public enum CellAlignment {
        GENERAL(HorizontalAlignment.GENERAL), LEFT(HorizontalAlignment.LEFT), CENTER(HorizontalAlignment.CENTER),
        RIGHT(HorizontalAlignment.RIGHT);

        private final HorizontalAlignment alignment;

        CellAlignment(HorizontalAlignment alignment) {
            this.alignment = alignment;
        }

        public HorizontalAlignment getAlignment() {
            return alignment;
        }
    }

    public enum FontStyle {
        NORMAL, BOLD, ITALIC, BOLD_ITALIC
    }

    /**
     * These defaults give an XLSX file with a sheet named "Export", a header row, auto-sized
     * columns, general alignment and bold font style.
     */
    private ExcelFormat format = ExcelFormat.XLSX;
    private String sheetName = "Export";
    private boolean writeHeader = true;
    private boolean autoSizeColumns = true;
    private CellAlignment cellAlignment = CellAlignment.GENERAL;
    private FontStyle fontStyle = FontStyle.BOLD;
    /**
     * An empty list means no columns were chosen; ExportRunner then sets sampled top-level field
     * names for the run and puts a new empty list back at its end.
     */
    private List<ExportField> fields = new ArrayList<>();

    public ExcelFormat getFormat() {
        return format;
    }

    public void setFormat(ExcelFormat format) {
        this.format = format;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isWriteHeader() {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }

    public boolean isAutoSizeColumns() {
        return autoSizeColumns;
    }

    public void setAutoSizeColumns(boolean autoSizeColumns) {
        this.autoSizeColumns = autoSizeColumns;
    }

    public CellAlignment getCellAlignment() {
        return cellAlignment;
    }

    public void setCellAlignment(CellAlignment cellAlignment) {
        this.cellAlignment = cellAlignment;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change these options.
     */
    public List<ExportField> getFields() {
        return fields;
    }

    /**
     * Replaces the list reference; the list passed in is kept, not copied.
     */
    public void setFields(List<ExportField> fields) {
        this.fields = fields;
    }
}

/*
 * Writes exported documents as rows of a spreadsheet file, one column per configured export field,
 * in field order. The XLS format uses an in-memory HSSF workbook; every other format uses a
 * streaming XLSX workbook. The expected call order is open, then writeDocument for each document,
 * then finish, then close. open creates the file stream and the sheet, finish sizes the columns
 * and writes the workbook, and rowIndex is shared across all the row-writing methods. Fields
 * holding embedded documents or arrays are left blank and collected for the warning.
 */
package t3.utils.export.task.sink;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.pmw.tinylog.Logger;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.export.fields.ExportField;
import t3.utils.export.formatoptions.ExcelOptions;
import t3.utils.export.formatoptions.ExcelOptions.ExcelFormat;
import app.utils.hex.MongoConverter;

public class ExcelSink implements Sink {

    private final Path filePath;
    private final ExcelOptions excelOptions;
    private FileOutputStream fileStream;
    private final Workbook workbook;
    /**
     * The index of the next row to create. When the header is enabled it takes row 0, so data
     * starts at row 1.
     */
    int rowIndex = 0;

    /**
     * Field names found holding container values. The linked set keeps first-seen order and drops
     * duplicates for the warning text.
     */
    private final Set<String> embeddedDocumentFields = new LinkedHashSet<>();
    private Sheet sheet;

    private final CellStyle dataStyle;
    private final CellStyle headerStyle;

    private final MongoConverter valueFormatter = new MongoConverter();

    public ExcelSink(final Path filePath, final ExcelOptions excelOptions) {
        this.filePath = filePath;
        // Any format other than XLS falls through to the streaming workbook.
        if(excelOptions.getFormat().equals(ExcelFormat.XLS)){
            workbook = new HSSFWorkbook();
        }
        else{
            workbook = new SXSSFWorkbook();
        }
        this.excelOptions = excelOptions;
        // Styles belong to the workbook, and both builders read excelOptions, so these calls must
        // come after both fields are assigned.
        dataStyle = createDataStyle();
        headerStyle = createHeaderStyle();
    }

    @Override
    public void open() {
        // 1. Instantiate stream
        try {
            // A bare file name has no parent; otherwise missing directories are created before the
            // stream opens.
            if(filePath.getParent() != null){
                filePath.getParent().toFile().mkdirs();
            }
            fileStream = new FileOutputStream(filePath.toFile());
        } catch (FileNotFoundException e) {
            // The missing-file case is reported as an unchecked InvalidPathException carrying the
            // path text.
            throw new InvalidPathException(filePath.toString(), "File not found");
        }

        // 2. Instantiate new workbook sheet
        sheet = workbook.createSheet(excelOptions.getSheetName());

        // A streaming sheet keeps only recent rows in memory, so columns must be tracked before
        // any row is written for autoSizeColumn in finish to work.
        if(sheet instanceof SXSSFSheet streamSheet) {
            streamSheet.trackAllColumnsForAutoSizing();
        }

        // 3. Write header if enabled
        if(excelOptions.isWriteHeader()){
            writeHeaderRow();
        }
    }

    private void writeHeaderRow(){
        // The header always takes the current row, 0 on a fresh sink, and advances the counter for
        // the data rows.
        Row headerRow = sheet.createRow(rowIndex++);
        List<String> fieldNames = excelOptions.getFields().stream().map(ExportField::getName).toList();
        for(int i=0; i < fieldNames.size(); i++){
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(fieldNames.get(i));
            applyStyle(cell, headerStyle);
        }
    }

    private void applyStyle(Cell cell, CellStyle cellStyle){
        cell.setCellStyle(cellStyle);
    }

    @Override
    public void writeDocument(final DocumentAttribute document, final RowProgressListener progressListener) {
        // Every document gets a row, even when none of its fields resolve, which gives an empty
        // row.
        Row row = sheet.createRow(rowIndex++);
        List<ExportField> fields = excelOptions.getFields();

        for(int i=0; i < fields.size(); i++)
        {
            Cell cell = row.createCell(i);
            String fieldName = fields.get(i).getName();
            // The field name is resolved as a path into the document. A null node leaves the cell
            // empty and unstyled.
            DocumentNode node = document.resolvePathString(fieldName);

            if(node != null){
                final Object value = node.getValue();
                // A present field with a null value also leaves the cell blank and unstyled.
                if (value == null) {
                    continue;
                }

                // The casts expect the node value to match its type. For example, NUMBER_INT 5
                // becomes numeric 5. Container types leave the cell empty but still styled and
                // record the field name.
                switch(node.getType()){
                    case BOOLEAN:
                        cell.setCellValue((boolean)value); break;
                    case STRING: case SYMBOL: case DATE:
                        String stringVal = valueFormatter.toText(node);
                        cell.setCellValue(stringVal); break;
                    case NUMBER_INT:
                        cell.setCellValue((int)value); break;
                    case NUMBER_LONG:
                        cell.setCellValue((long)value); break;
                    case NUMBER:
                        cell.setCellValue((double)value); break;
                    case CODE_WITH_SCOPE: case ARRAY: case OBJECT: case DOCUMENT:
                        embeddedDocumentFields.add(fieldName); break;
                    default:
                        // Types not listed here are written as text produced by the formatter.
                        cell.setCellValue(valueFormatter.convert(node)); break;
                }
                applyStyle(cell, dataStyle);
            }
        }
    }

    @Override
    public void finish(final RowProgressListener progressListener) {
        // Sizing must happen before the write, since the written workbook holds the column widths.
        autoSizeColumns();
        try {
            workbook.write(fileStream);
        } catch (IOException e) {
            // A write failure is logged and rethrown, so the export does not count as finished.
            Logger.error("Could not write to " + fileStream.toString());
            throw new UncheckedIOException("Could not write to " + filePath, e);
        }
    }

    private void autoSizeColumns(){
        // Column count equals field count, the same range that writeDocument fills.
        int headerSize = excelOptions.getFields().size();
        if(excelOptions.isAutoSizeColumns()){
            for(int i = 0; i < headerSize; i++){
                sheet.autoSizeColumn(i);
            }
        }
    }

    private CellStyle createDataStyle(){
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(excelOptions.getCellAlignment().getAlignment());
        return cellStyle;
    }

    private CellStyle createHeaderStyle(){
        // Create font
        Font headerFont = workbook.createFont();
        // Any other font style leaves the header font at its defaults.
        switch(excelOptions.getFontStyle()){
            case ITALIC: headerFont.setItalic(true); break;
            case BOLD: headerFont.setBold(true); break;
            case BOLD_ITALIC: headerFont.setItalic(true); headerFont.setBold(true); break;
            default: break;
        }

        // Create cell style
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setAlignment(excelOptions.getCellAlignment().getAlignment());
        headerStyle.setFont(headerFont);

        return headerStyle;
    }

    @Override
    public void close() {
        if(fileStream != null){
            try {
                // The workbook is closed before the stream. If open never created the stream,
                // nothing is closed.
                workbook.close();
                fileStream.close();
            } catch (IOException e) {
                Logger.error("Failed to close file: " + fileStream.toString());
            }
        }
    }

    @Override
    public String getWarning() {
        // Returns null when no embedded values were met; otherwise the field names are joined with
        // ", ".
        if (!embeddedDocumentFields.isEmpty()) {
            return "The CSV output contains JSON text because the following fields\n" +
                    "were found to contain embedded documents:\n\n" + String.join(", ", embeddedDocumentFields);
        }
        return null;
    }

}

/*
 * Checked exception for a text value that could not be converted to a given SqlType; the message
 * names both.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.sqlexport.types.SqlType;

class ConversionException extends Exception {

    public ConversionException(String value, SqlType type) {
        super(String.format("Failed to convert string: %s to type %s", value, type.toString()));
    }
}

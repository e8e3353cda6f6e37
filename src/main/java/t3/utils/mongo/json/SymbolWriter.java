/*
 * Writes a value as its JSON-escaped text between a symbol template's prefix and suffix, giving
 * Symbol(value) by default.
 */
package t3.utils.mongo.json;

import app.utils.IncompatibleMessages;
import t3.utils.mongo.json.template.SymbolTemplate;
import t3.utils.text.Escapers;

class SymbolWriter extends ValueWriter {

    private final SymbolTemplate template;

    public SymbolWriter(SymbolTemplate template) {
        this.template = template;
    }

    public SymbolWriter() {
        this.template = SymbolTemplate.createSymbol();
    }

    @Override
    public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
        openWrap();
        
        String prefix = template.getPrefix();
        
        // Only the value is escaped, while prefix and suffix are appended as given; for example,
        // a"b with the quoted-symbol template gives Symbol("a\"b").
        append(buf, prefix);
        append(buf, Escapers.JSON_ESCAPER.escape(value.toString()));
        append(buf, template.getSuffix());
        
        closeWrap();
    }

}

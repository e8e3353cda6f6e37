/*
 * A restorable state descriptor of type "DatabaseInfoBar", at version 1, built either empty or
 * from a property map; createRestorable turns it into a DatabaseInfoBar bound to this descriptor
 * and the given parent.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.Restorable;
import t3.utils.state.CompositeKind;

public class DatabaseInfoBarDescriptor extends CompositeBase  {

    public DatabaseInfoBarDescriptor() {
        super();
    }

    public DatabaseInfoBarDescriptor(Map<String, Object> properties) {
        super(properties);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "DatabaseInfoBar";
    }

    @Override
    public Restorable createRestorable(CompositeKind parent) {
        return createInfoBar(parent);
    }

    public DatabaseInfoBar createInfoBar(CompositeKind parent) {
        return new DatabaseInfoBar(this, parent);
    }

}

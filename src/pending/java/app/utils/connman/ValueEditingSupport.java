/*
 * Lets table cells edit the value of EditableRow elements as text. Other elements show an empty
 * string and ignore edits.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.TableViewer;

import t3.utils.swt.TextEditingSupport;

    class ValueEditingSupport extends TextEditingSupport {
        final ConnectionTableModel owner;

        ValueEditingSupport(final ConnectionTableModel owner, final TableViewer viewer) {
            super(viewer);
            this.owner = owner;
        }

        @Override
        protected Object getValue(final Object element) {
            if (element instanceof EditableRow) {
                return ((EditableRow) element).value;
            }
            return "";
        }

        @Override
        protected void setValue(final Object element, final Object value) {
            if (element instanceof EditableRow) {
                final String str = String.valueOf(value);
                // An empty entry is dropped, so the row keeps its old value. A null value becomes
                // the string "null" through String.valueOf and is accepted.
                if (isNonEmpty(str)) {
                    ((EditableRow) element).value = str;
                    // Refreshes only this row's labels so the new value appears at once.
                    getViewer().update(element, null);
                }
            }
        }

        /**
         * Only non-empty values are accepted.
         */
        private boolean isNonEmpty(final String str) {
            return !str.isEmpty();
        }
    }

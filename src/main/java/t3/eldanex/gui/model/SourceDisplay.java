/*
 * Adapts an ExportSourceItem to Describable by forwarding names and details to it, and builds a
 * "root > parent > child" path in both plain and styled form.
 */
package t3.eldanex.gui.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledStrings;
import t3.utils.export.Describable;
import t3.utils.export.source.ExportSourceItem;

public class SourceDisplay implements Describable {
    private final ExportSourceItem source;

    public SourceDisplay(ExportSourceItem source) {
        this.source = source;
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(getRootName());

        // The child is shown only under a non-blank parent; for example, root "db", parent "users"
        // and a blank child give "db > users", while a blank parent gives just "db" even when a
        // child exists.
        if (StringUtils.isNotBlank(getParentName())) {
            builder.append(" > ").append(getParentName());

            if (StringUtils.isNotBlank(getChildName())) {
                builder.append(" > ").append(getChildName());
            }
        }

        return builder.toString();
    }

    @Override
    public StyledString getStyledDescription() {
        StyledString styledString = new StyledString(getRootName());

        if( StringUtils.isNotBlank(getParentName()) ){
            // The parent and child parts are styled with their detail text through
            // StyledStrings.describe, while the root part is added as plain text.
            styledString.append(" > ").append(StyledStrings.describe(getParentName(), getParentDetail()));
            if( StringUtils.isNotBlank(getChildName()) ) {
                styledString.append(" > ").append(StyledStrings.describe(getChildName(), getChildDetail()));
            }
        }


        return styledString;
    }


    @Override
    public String getParentName() {
        return source.getParentLabel();
    }

    @Override
    public String getChildName() {
        return source.getChildLabel();
    }


    @Override
    public String getParentDetail() {
        return source.getParentDetail();
    }

    @Override
    public String getChildDetail() {
        return source.getChildDetail();
    }

    @Override
    public String getRootName() {
        return source.getRootName();
    }
}

/*
 * Holds, unchanged after construction, a tool id, a feature, an icon key and a Runnable action,
 * each read back by its own getter.
 */
package app.eldanex.gui;

import t3.utils.gui.icons.IconKey;

class ToolbarItem
{
    private final app.utils.ToolId provider;
    private final app.utils.Feature appFeature;
    private final IconKey icon;
    private final Runnable action;

    /**
     * No argument is checked, so a null passed here is returned as is by the matching getter.
     */
    public ToolbarItem(app.utils.ToolId provider, app.utils.Feature appFeature,
                       IconKey icon, Runnable action)
    {
        this.provider = provider;
        this.appFeature = appFeature;
        this.icon = icon;
        this.action = action;
    }

    public app.utils.ToolId getProvider()
    {
        return provider;
    }

    public app.utils.Feature getAppFeature()
    {
        return appFeature;
    }

    public IconKey getIcon()
    {
        return icon;
    }

    public Runnable getAction()
    {
        return action;
    }
}

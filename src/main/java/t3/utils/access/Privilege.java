/*
 * Pairs one resource pattern with a list of actions and shows a fixed icon for privileges. Copying
 * replaces both the pattern and the action list, so a copy can be edited without touching the
 * original.
 */
package t3.utils.access;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class Privilege implements Cloneable
{
    protected ResourcePattern resource;

    /**
     * getActions returns this live list and setActions stores the caller's list without copying
     * it, so outside edits change this privilege.
     */
    protected List actions = new ArrayList();

    public Privilege()
    {
        // Starts with an empty namespace pattern so the resource is never null
        this.resource = ResourcePattern.forNamespace("","");
    }

    public Privilege(ResourcePattern resource)
    {
        // Unlike the no-arg constructor, this keeps whatever pattern is passed, so copyTo's
        // resource.clone() needs it to be non-null.
        this.resource = resource;
    }

    public ResourcePattern getResource()
    {
        return resource;
    }

    public void setResource(ResourcePattern resource)
    {
        this.resource = resource;
    }

    public List getActions()
    {
        return actions;
    }

    public void setActions(List actions)
    {
        this.actions = actions;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Privilege c = new Privilege();
        // copyTo overwrites the default empty namespace pattern set by the no-arg constructor.
        copyTo(c);
        return c;
    }

    public void copyTo(Privilege clone)
    {
        try
        {
            clone.resource = (ResourcePattern) resource.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }

        // A new list, so adding or removing actions on the copy leaves this list alone, though the
        // action elements themselves are shared.
        clone.actions = new ArrayList(actions);
    }

    public static Image getIcon()
    {
        return IconRegistry.getImage(IconKey.Privilege);
    }

}

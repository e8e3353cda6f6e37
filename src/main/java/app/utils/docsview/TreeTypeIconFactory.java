/*
 * A shared IconFactory, created lazily under a lock on the first getInstance call, that loads its
 * icons from the "treeTypeIcons/" resource folder.
 */
package app.utils.docsview;

public class TreeTypeIconFactory extends IconFactory
{
	protected static IconFactory instance;

	public static synchronized IconFactory getInstance()
	{
		if(instance == null)
			instance = new TreeTypeIconFactory();

		return instance;
	}

	@Override
	protected String getResourceFolder()
	{
		return "treeTypeIcons/";
	}
}

/*
 * Supplies field-type icons from the tableTypeIcons folder through one lazily created, shared
 * instance.
 */
package app.utils.docsview;

public class TableTypeIcons extends IconFactory {
	
	protected static IconFactory instance;

	@Override
	protected String getResourceFolder() {
		return "tableTypeIcons/";
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized IconFactory getInstance(){
		if( instance == null ){
			instance = new TableTypeIcons();
		}
		
		return instance;
	}

}

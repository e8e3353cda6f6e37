package t3.utils.swt.tabs;

/**
 * Gives the tab that commands of a tab's own tool bar act on.
 */
public interface TabHost {

	TabItem getActiveTab();
}

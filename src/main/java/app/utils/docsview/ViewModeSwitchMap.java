/*
 * Empty package-private class with no fields or methods.
 */
package app.utils.docsview;

class ViewModeSwitchMap {
}

/*
 * Holds the docs tree's selected node and its map of expanded nodes, and turns them into XML and
 * back through the shared XStream serializer. Reading is forgiving: any exception while parsing
 * yields a fresh, empty state instead of an error.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;

import app.utils.Serializer;

public class DocsTreeViewState implements ViewState {

  SortOrder selectedNode;
  LinkedHashMap expandedState = new LinkedHashMap();


  @Override
  public String asText() {
    return Serializer.getXStream().toXML(this);
  }

  @Override
  public boolean isEmpty() {
    // Empty means no selection and no expanded entries, which is also what a failed fromXml
    // returns.
    return this.selectedNode == null && this.expandedState.isEmpty();
  }

  public SortOrder getSelectedNode() {
    return selectedNode;
  }

  public void setSelectedNode(SortOrder selectedNode) {
    this.selectedNode = selectedNode;
  }

  public LinkedHashMap getExpandedState() {
    return expandedState;
  }

  public void setExpandedState(LinkedHashMap expandedState) {
    this.expandedState = expandedState;
  }

  /**
   * Applies the custom converter and the short type alias to the given XStream instance.
   */
  public static void registerConverters(XStream xstream) {
    xstream.registerConverter(new DocsTreeViewStateConverter());
    xstream.aliasType("DocsTreeViewState", DocsTreeViewState.class);
  }

  public static DocsTreeViewState fromXml(String xml) {
    try {
      return (DocsTreeViewState) Serializer.getXStream().fromXML(xml);
    } catch (Exception ex) {
      return new DocsTreeViewState();
    }
  }
}

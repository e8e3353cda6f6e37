/*
 * Holds the copy settings for one collection: the collection node, the export target mode and id
 * policy, a name, and the active, expanded and selected flags. It also holds the source and target
 * database node and server connection. The owning copier is fixed at construction, and every other
 * field is set and read through plain accessors. copy() builds a new instance field by field, and
 * clone() returns that copy.
 */
package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportTargetMode;

/**
 * Copy settings of a single collection, used by {@link CollectionCopier}.
 */
public class CompareSettings implements Cloneable
{
  private CollectionNode node;

  private ExportTargetMode exportType;
  private ExportIdPolicy exportSettings;

  /**
   * Package-private like expanded and selected, so classes in this package may set it without
   * going through setName.
   */
  String name;

  private boolean active;
  boolean expanded;

  boolean selected;

  private DatabaseNode sourceInfo;
  private MongoServerConnection sourceServer;

  private DatabaseNode targetInfo;
  private MongoServerConnection targetServer;

  /**
   * Fixed at construction; copy() passes this same copier to the new instance.
   */
  final CollectionCopier copier;

  CompareSettings(CollectionCopier collectionCopier)
  {
    copier = collectionCopier;
    // Set explicitly so a new settings object always starts collapsed.
    expanded = false;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  public void setNode(CollectionNode node)
  {
    this.node = node;
  }

  public CollectionNode getNode()
  {
    return node;
  }

  public ExportTargetMode getExportType()
  {
    return exportType;
  }

  public void setExportType(ExportTargetMode exportType)
  {
    this.exportType = exportType;
  }

  public ExportIdPolicy getExportSettings()
  {
    return exportSettings;
  }

  public void setExportSettings(ExportIdPolicy exportSettings)
  {
    this.exportSettings = exportSettings;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public void setExpanded(boolean p_expanded)
  {
    expanded = p_expanded;
  }

  public void setSourceInfo(DatabaseNode sourceInfo)
  {
    this.sourceInfo = sourceInfo;
  }

  public DatabaseNode getSourceInfo()
  {
    return sourceInfo;
  }

  public void setSourceServer(MongoServerConnection sourceServer)
  {
    this.sourceServer = sourceServer;
  }

  public MongoServerConnection getSourceServer()
  {
    return sourceServer;
  }

  public void setTargetInfo(DatabaseNode targetInfo)
  {
    this.targetInfo = targetInfo;
  }

  public DatabaseNode getTargetInfo()
  {
    return targetInfo;
  }

  public void setTargetServer(MongoServerConnection targetServer)
  {
    this.targetServer = targetServer;
  }

  /**
   * Writes the same field as setSourceInfo.
   */
  public void assignSourceInfo(DatabaseNode sourceInfo)
  {
    this.sourceInfo = sourceInfo;
  }

  public MongoServerConnection getTargetServer()
  {
    return targetServer;
  }

  // Makes a copy of these settings.
  protected CompareSettings copy()
  {
    // The setters store references, so the copy shares the node, database nodes and server
    // connections with this object. All eleven settable fields are carried over, and the copier is
    // shared too.
    CompareSettings settings = new CompareSettings(copier);
    settings.setExportType(getExportType());
    settings.setExportSettings(getExportSettings());
    settings.setName(getName());
    settings.setActive(isActive());
    settings.setExpanded(isExpanded());
    settings.setSourceInfo(getSourceInfo());
    settings.setSourceServer(getSourceServer());
    settings.setNode(getNode());
    settings.setTargetServer(getTargetServer());
    settings.setTargetInfo(getTargetInfo());
    settings.setSelected(isSelected());
    return settings;
  }

  /**
   * This body never throws CloneNotSupportedException, because it calls copy() instead of
   * Object.clone.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}

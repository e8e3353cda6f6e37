package app.share.model;

import org.bson.types.ObjectId;

/**
 * Base for share entries; exposes the state, type and id of the wrapped share data.
 */
public class ShareEntryBase
{
  /**
   * Subclasses read fields of this shared data object directly; nothing here copies it.
   */
  protected ShareData shareData;

  /**
   * The data is held by reference, so later changes to it appear through every getter.
   */
  public ShareEntryBase( ShareData shareData )
  {
    this.shareData = shareData;
  }

  public ShareState getState()
  {
    return shareData.state;
  }

  public ShareTargetType getType()
  {
    return shareData.type;
  }

  public ObjectId getId()
  {
    return shareData.id;
  }
}

/*
 * Share entry that also exposes the name stored in the share data.
 */
package app.share.model;

public class ShareOwnerInfo extends ShareEntryBase
{
  public ShareOwnerInfo( ShareData shareData )
  {
    super( shareData );
  }

  public String getName()
  {
    return shareData.name;
  }
}

/*
 * Share entry that adds nothing to the state, type and id accessors.
 */
package app.share.model;

public class ShareEntryView extends ShareEntryBase
{
  public ShareEntryView( ShareData shareData )
  {
    super( shareData );
  }
}

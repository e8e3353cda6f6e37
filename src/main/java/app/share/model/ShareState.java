/*
 * States a share can be in. Each constant is annotated so Gson maps it to and from the matching
 * uppercase string in JSON.
 */
package app.share.model;

import com.google.gson.annotations.SerializedName;

public enum ShareState
{
  @SerializedName( "CONNECTED" ) CONNECTED,
  @SerializedName( "DISCONNECTED" ) DISCONNECTED,
  @SerializedName( "HEARTBEAT" ) HEARTBEAT,
  @SerializedName( "NEW" ) NEW,
  @SerializedName( "CHANGED" ) CHANGED,
  @SerializedName( "DELETED" ) DELETED,
  @SerializedName( "ACCEPTED" ) ACCEPTED,
  @SerializedName( "EXPIRED" ) EXPIRED,
  @SerializedName( "INVITATION" ) INVITATION,
}

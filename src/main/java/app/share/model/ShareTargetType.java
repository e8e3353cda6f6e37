/*
 * Kinds of share target. Gson maps each constant to its identically spelled JSON string.
 */
package app.share.model;

import com.google.gson.annotations.SerializedName;

public enum ShareTargetType
{
  @SerializedName( "FOLDER" )FOLDER,
  @SerializedName( "INVITATION" )INVITATION,
  @SerializedName( "RESOURCE" )RESOURCE,
  @SerializedName( "QUICKSHARE" )QUICKSHARE,
  @SerializedName( "SERVICE" )SERVICE,
}

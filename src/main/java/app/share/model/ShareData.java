package app.share.model;

import org.bson.types.ObjectId;

/**
 * One message of the team-sharing server about something shared with the user, as Gson reads it:
 * what it is about ({@link #type}), what happened to it ({@link #state}), its id and its name. The
 * share entries read the fields directly.
 */
public class ShareData
{
  /**
   * Gson matches these field names to the JSON keys, so renaming a field loses its value.
   */
  ObjectId id;
  String name;
  ShareState state;
  ShareTargetType type;
}

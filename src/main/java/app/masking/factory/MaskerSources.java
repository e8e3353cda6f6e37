package app.masking.factory;

import app.masking.QueryRequest;
import app.query.masking.MaskerSource;
import pii.page.DerivedViewPages;

/** Builds the masker source of a derived result, which carries its memory across the pages. */
public final class MaskerSources {

   private MaskerSources() {
   }

   /**
    * The request names the derived result whose pages share one memory.
    */
   public static MaskerSource fromRequest(QueryRequest request) {
      return DerivedViewPages.forScope(request);
   }
}

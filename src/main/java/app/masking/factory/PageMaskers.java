package app.masking.factory;

import app.masking.QueryRequest;
import app.query.masking.Masker;
import pii.page.PiiPageMasker;

/** Builds the page masker of a query: the PII scanner bound to the query's remembered fields. */
public final class PageMaskers {

   private PageMaskers() {
   }

   /**
    * Nothing is cached here; each call goes to PiiPageMasker.
    */
   public static Masker forRequest(QueryRequest request) {
      return PiiPageMasker.forSettings(request);
   }
}

/*
 * Builds the shared MaskingService returned by MaskingService.getDefault. It uses the viewer PII
 * masking feature flag as the policy and PageMaskers for per-request maskers. Remembered fields
 * are counted against the default registry, and FirstLookGuard.guardFind starts first looks.
 */
package app.masking;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

import app.scan.condition.FlagCondition;
import app.query.masking.FirstLookHandle;
import app.query.masking.Masker;
import app.masking.factory.PageMaskers;
import app.query.lookup.FirstLookGuard;
import app.query.remembered.RememberedFieldCounter;
import app.query.remembered.RememberedFieldsRegistry;
import app.utils.FeatureFlag;

final class DefaultPolicy {
   private DefaultPolicy() {
   }

   /**
    * Created once, when the class is initialized. The casts fix which functional interface each
    * lambda becomes, because the service takes raw types.
    */
   static final MaskingService DEFAULT
      = new MaskingService(
            new FlagCondition(FeatureFlag.VIEWER_PII_MASKING::isEnabled),
            (Function<QueryRequest, Masker>) request -> PageMaskers.forRequest(request),
            (ToIntBiFunction<QueryRequest, List>) (request, fields) -> RememberedFieldCounter.countHidden(request,
               fields,
               RememberedFieldsRegistry.defaultRegistry()),
            (Function<QueryRequest, FirstLookHandle>) request -> FirstLookGuard.guardFind(request));
}

/*
 * Decides whether PII masking applies to a connection and, when it does, supplies maskers,
 * remembered-field counts and first-look handles. Each public entry point consults the policy
 * through isEnabled, which treats a throwing policy as enabled. The injected functions run only
 * after that check. Their runtime or linkage failures fall back to hiding: the list masker for
 * pages, every field hidden as generic for counts, and no handle for first looks. Masker, count
 * and first-look failures warn once per instance and log repeats at debug level; policy failures
 * are logged only the first time.
 */
package app.masking;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import org.pmw.tinylog.Logger;

import app.scan.condition.Condition;
import app.query.masking.FieldCategory;
import app.query.masking.FirstLookHandle;
import app.query.masking.ListMasker;
import app.query.masking.Masker;
import app.query.masking.MaskingMode;
import app.query.masking.MaskingUtils;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;

public final class MaskingService {
   private final Condition policy;
   /**
    * Maps a QueryRequest to the Masker used for COMPLETE mode.
    */
   private final Function maskerFactory;
   /**
    * Takes a request and a field list and returns how many fields were hidden.
    */
   private final ToIntBiFunction rememberedHider;
   /**
    * Takes a request and must return a FirstLookHandle.
    */
   private final Function firstLookStarter;
   /**
    * One-shot flags that let each failure kind reach warn level once per service; compareAndSet
    * keeps this true even when failures happen concurrently.
    */
   private final AtomicBoolean firstLookWarned = new AtomicBoolean();
   private final AtomicBoolean maskerWarned = new AtomicBoolean();
   private final AtomicBoolean policyWarned = new AtomicBoolean();
   private final AtomicBoolean rememberedWarned = new AtomicBoolean();

   public MaskingService(Condition policy, Function maskerFactory) {
      // Without a counter, the count is 0 even when the policy passes and fields are present.
      this(policy, maskerFactory, (request, fields) -> 0);
   }

   public MaskingService(Condition policy,
                         Function maskerFactory,
                         ToIntBiFunction rememberedHider) {
      // Defaults to never starting a first look.
      this(policy, maskerFactory, rememberedHider, request -> FirstLookHandle.NONE);
   }

   public MaskingService(Condition policy,
                         Function maskerFactory,
                         ToIntBiFunction rememberedHider,
                         Function firstLookStarter) {
      this.policy = Objects.requireNonNull(policy, "policy");
      this.maskerFactory = Objects.requireNonNull(maskerFactory, "maskerFactory");
      this.rememberedHider = Objects.requireNonNull(rememberedHider, "rememberedHider");
      this.firstLookStarter = Objects.requireNonNull(firstLookStarter, "firstLookStarter");
   }

   public static MaskingService getDefault() {
      return DefaultPolicy.DEFAULT;
   }

   // A failing policy keeps masking on
   public boolean isEnabled(MongoServerConnection scope) {
      try {
         // A null scope goes straight to the policy, and the condition alone decides how it is
         // judged.
         return policy.accepts(scope);
      } catch (RuntimeException | LinkageError e) {
         logPolicyFailure(e);
         return true;
      }
   }

   public Masker mask(QueryRequest request, MaskingMode mode) {
      // A null request gives a null scope for the policy check, but the factory still receives the
      // null request.
      return maskWith(request == null ? null : request.getConnection(),
         mode,
         () -> maskerFactory.apply(request));
   }

   public Masker maskWith(MongoServerConnection scope,
                          MaskingMode mode,
                          Supplier masker) {
      // The policy is checked first, so a disabled scope never builds a masker.
      if (!isEnabled(scope)) {
         return Masker.NO_OP;
      }
      // Any mode other than COMPLETE, including null, gets the shared ListMasker without calling
      // the supplier.
      if (mode != MaskingMode.COMPLETE) {
         return ListMasker.INSTANCE;
      }
      try {
         // The supplier runs only here, so building a masker, and any failure doing so, happens
         // only for COMPLETE mode on an enabled scope.
         return (Masker) masker.get();
      } catch (RuntimeException | LinkageError e) {
         logMaskerFailure(e);
         // A failed build falls back to ListMasker, the same result a non-COMPLETE mode gets.
         return ListMasker.INSTANCE;
      }
   }

   public int countRemembered(QueryRequest request,
                              List fields) {
      // The request is wrapped in a supplier, so it reaches the counter only after the emptiness
      // and policy checks pass.
      return countRememberedWith(request == null ? null : request.getConnection(),
         () -> request,
         fields);
   }

   public int countRememberedWith(MongoServerConnection scope,
                                  Supplier requestSupplier,
                                  List fields) {
      return countRememberedFrom(scope,
         f -> rememberedHider.applyAsInt((QueryRequest) requestSupplier.get(), f),
         fields);
   }

   public int countRememberedFrom(MongoServerConnection scope,
                                  ToIntFunction counter,
                                  List fields) {
      // Null or empty lists return 0 before the policy is consulted, so neither the policy nor the
      // counter runs for them.
      if (fields == null || fields.isEmpty()) {
         return 0;
      }
      if (!isEnabled(scope)) {
         return 0;
      }
      try {
         return counter.applyAsInt(fields);
      } catch (RuntimeException | LinkageError e) {
         // For example, three fields with one null give the sum of hideCounted over the two
         // non-null fields.
         var hidden = countFallbackHidden(fields);
         logRememberedFailure(e);
         return hidden;
      }
   }

   public FirstLookHandle firstLook(QueryRequest request) {
      // The scope is the request's connection, or null for a null request.
      if (!isEnabled(request == null ? null : request.getConnection())) {
         return FirstLookHandle.NONE;
      }
      try {
         // A starter that returns a non-FirstLookHandle throws ClassCastException, which is caught
         // like any other runtime failure.
         return (FirstLookHandle) firstLookStarter.apply(request);
      } catch (RuntimeException | LinkageError e) {
         logFirstLookFailure(e);
         return FirstLookHandle.NONE;
      }
   }

   private void logMaskerFailure(Throwable e) {
      final var message = "PII page masker could not be built, the page is hidden: {}";
      // Only the exception class name is logged, not its message or stack trace.
      if (maskerWarned.compareAndSet(false, true)) {
         Logger.warn(message, e.getClass().getName());
      } else {
         Logger.debug(message, e.getClass().getName());
      }
   }

   private void logFirstLookFailure(Throwable e) {
      final var message = "PII first look could not be requested: {}";
      if (firstLookWarned.compareAndSet(false, true)) {
         Logger.warn(message, e.getClass().getName());
      } else {
         Logger.debug(message, e.getClass().getName());
      }
   }

   // Hides every field as generic when the remembered fields cannot be applied
   private int countFallbackHidden(List fields) {
      var hidden = 0;
      for (var field : (List<DocumentAttribute>) fields) {
         // Null entries add nothing; each other field adds whatever hideCounted reports for hiding
         // it as GENERIC.
         hidden = hidden + (field == null ? 0 : MaskingUtils.hideCounted(field, FieldCategory.GENERIC));
      }
      return hidden;
   }

   private void logRememberedFailure(Throwable e) {
      final var message = "PII remembered fields could not be applied, the page is hidden: {}";
      if (rememberedWarned.compareAndSet(false, true)) {
         Logger.warn(message, e.getClass().getName());
      } else {
         Logger.debug(message, e.getClass().getName());
      }
   }

   private void logPolicyFailure(Throwable e) {
      if (policyWarned.compareAndSet(false, true)) {
         // Unlike the other failure logs, this one includes the stack trace, and later policy
         // failures are not logged at all.
         Logger.warn(e, "PII masking policy failed; masking stays on");
      }
   }
}

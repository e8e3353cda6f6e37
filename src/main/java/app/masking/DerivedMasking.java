/*
 * Supplies maskers for derived views by passing each use through a MaskingService with one fixed
 * connection scope. The MaskerSource is built lazily on first use. Masker creation and
 * remembered-field counting share it, so the service's policy check and fallbacks wrap both.
 * First-look handles are never issued for these views.
 */
package app.masking;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import app.query.masking.FirstLookHandle;
import app.query.masking.Masker;
import app.query.masking.MaskerProvider;
import app.query.masking.MaskerSource;
import app.query.masking.MaskingMode;
import app.masking.factory.MaskerSources;
import app.utils.connman.MongoServerConnection;

public final class DerivedMasking implements MaskerProvider {
   private final MaskingService service;
   private final MongoServerConnection scope;
   /**
    * Produces the MaskerSource; it is called under the lock only while no source has been stored
    * yet.
    */
   private final Supplier memoryFactory;
   private final Object lock = new Object();
   private MaskerSource masker;

   DerivedMasking(MaskingService service, MongoServerConnection scope, Supplier memoryFactory) {
      this.service = Objects.requireNonNull(service, "service");
      this.scope = scope;
      this.memoryFactory = Objects.requireNonNull(memoryFactory, "memoryFactory");
   }

   public static DerivedMasking create(
      MongoServerConnection scope,
      Supplier requestSupplier) {
      Objects.requireNonNull(requestSupplier, "scope");
      // The request is read from the supplier only when the masker source is first needed, not
      // when this object is created.
      return new DerivedMasking(MaskingService.getDefault(),
         scope,
         () -> MaskerSources.fromRequest((QueryRequest) requestSupplier.get()));
   }

   @Override
   public Masker maskerFor(MaskingMode mode) {
      // The supplier defers building the source, so a disabled policy or a mode other than
      // COMPLETE never triggers it.
      return service.maskWith(scope, mode, () -> getMasker().masker());
   }

   @Override
   public FirstLookHandle newHandle() {
      return FirstLookHandle.NONE;
   }

   public int countRemembered(List fields) {
      // If building the source or counting throws, the service catches it and instead hides every
      // field as generic.
      return service.countRememberedFrom(scope, (ToIntFunction<List>) f -> getMasker().countMasked(f), fields);
   }

   private MaskerSource getMasker() {
      // The lock makes concurrent first calls share one source instead of building two.
      synchronized (lock) {
         if (masker == null) {
            // If the factory throws, the field stays null and the next call tries again.
            masker = (MaskerSource) memoryFactory.get();
         }
         return masker;
      }
   }

   @Override
   public String toString() {
      return "DerivedViewMasking";
   }
}

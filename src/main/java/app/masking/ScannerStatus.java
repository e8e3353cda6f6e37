/*
 * Reports whether the PII scanner is unavailable by reading its state from a supplier on each
 * call; a failed read counts as unavailable.
 */
package app.masking;

import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import app.scan.engine.ScannerState;

public final class ScannerStatus {
   private final Supplier stateSupplier;

   public ScannerStatus(Supplier stateSupplier) {
      this.stateSupplier = stateSupplier;
   }

   public static ScannerStatus getDefault() {
      return DefaultHolder.DEFAULT;
   }

   public boolean isUnavailable() {
      try {
         // Any other state, including null, counts as available.
         return stateSupplier.get() == ScannerState.UNAVAILABLE;
      } catch (RuntimeException | LinkageError e) {
         Logger.debug(e, "The state of the PII scanner could not be read");
         return true;
      }
   }
}

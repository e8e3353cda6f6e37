/*
 * Holds the shared ScannerStatus, which reads the default scanner's state afresh on each check.
 */
package app.masking;

import app.scan.engine.Scanners;

final class DefaultHolder {
   private DefaultHolder() {
   }

   static final ScannerStatus DEFAULT = new ScannerStatus(() -> Scanners.defaultScanner().state());
}

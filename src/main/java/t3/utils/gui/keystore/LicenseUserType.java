package t3.utils.gui.keystore;

/**
 * Types of license users: commercial or non-commercial.
 */
public enum LicenseUserType {
   /**
    * Declaration order fixes ordinal(), so reordering the constants changes ordinal values.
    */
   CommercialLicenseUser,
   NonCommercialLicenseUser
}

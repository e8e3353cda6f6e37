/*
 * Presents the session-based Access Manager state as a LicenseEntry for the UI. The identity
 * fields are copied once from the token given to the constructor, while the status is rebuilt on
 * every call from the AccessManager singleton. Because getDisplayInfoString also goes through
 * getStatus, the shown text follows the current session rather than the state at construction.
 */
package t3.common.license;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Locale;

import app.session.AccessManager;
import app.session.RefreshWindow;
import app.utils.Edition;
import t3.common.license.LicenseEntry;
import t3.common.license.LicenseStatusInfo;
import t3.common.license.LicenseVisitor;

// Fake license object used in the UI to display Access Manager license info    
public class AccessManagerLicense implements LicenseEntry {
	
	/**
	 * Copied once at construction and never refreshed, so they reflect the token as it was when
	 * this entry was built.
	 */
	private final String customerName, contactEmail, organization, administrator;

	AccessManagerLicense(ChatTab token) {	
		customerName = token.getCustomerName();
		contactEmail = token.getContactEmail();
		organization = token.getOrganization();							
		administrator = token.getAdministrator();
	}
	
	@Override
	public String getName() {
		return "";
	}
	
	@Override
	public String getDisplayName() {
		return "Access Manager License";
	}
	
	@Override
	public String getDisplayInfoString() {
		// Goes through getStatus, so the AccessManager is queried each time this text is shown.
		return getStatus().getTitle();
	}
		

	@Override
	public Object accept(LicenseVisitor visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public EnumSet getEditions() {
		// access manager users get the enterprise edition
		return EnumSet.of(Edition.ENTERPRISE);
	}
	@Override
	public String toCrashReportEditionFieldText() {
		// not supported for access manager licenses
		return "";
	}


	@Override
	public LicenseStatusInfo getStatus() {
		// Nothing is cached; token, session key and expiry are read fresh on every call.
		AccessManager m = AccessManager.getInstance();
		RefreshWindow refreshToken = RefreshWindow.fromToken(m.getToken());
		String key = m.getSessionKey();
		Instant expiry = m.getExpiry();
		
		// If any one of the three is missing, the result is the unavailable status, so a partly
		// set up session shows no details.
		if ((refreshToken==null) || (key==null) || (expiry==null)) {
			return LicenseStatusInfo.unavailable();
		}					
		
		// The expiry has an unpadded day, a full English month name and a four-digit year in the
		// machine's default zone, so one instant can show a different day on machines in other
		// zones.
		String exp = DateTimeFormatter.ofPattern("d MMMM yyyy" , Locale.ENGLISH).withZone( ZoneId.systemDefault() ).format(expiry); //$NON-NLS-1$
			
		// The text spans several lines: the administrator from the token, the session key labelled
		// as the license ID, then the formatted expiry.
		return LicenseStatusInfo.withInfo("Your license is administered by: "+administrator+"\nLicense ID: " //$NON-NLS-1$ //$NON-NLS-2$
				+key+"\nExpires on "+exp); //$NON-NLS-1$
	}
		
	public String getCustomerName() {
		return customerName;
	}
	@Override
	public boolean isManaged() {
		return true;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getOrganization() {
		return organization;
	}

}

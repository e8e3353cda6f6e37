// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value detectors and field-name hints. Each detector finds candidates with a pattern and
 * validates them (Luhn for cards, mod 97 for IBANs, octet ranges for IPv4, group counts for IPv6,
 * real calendar dates); a span a detector accepts is blanked so later detectors do not read it
 * again. Thread-safe: the patterns are shared, matchers are made per call.
 */
final class Detectors {

	private static final Pattern EMAIL = Pattern.compile(
			"(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,24}(?![A-Za-z0-9])");
	private static final Pattern IBAN = Pattern.compile(
			"(?<![A-Za-z0-9])[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?(?![A-Za-z0-9])");
	private static final Pattern CARD = Pattern.compile("(?<![\\d-])\\d(?:[ -]?\\d){12,18}(?![\\d-])");
	private static final Pattern SSN = Pattern.compile(
			"(?<![\\d-])(?!000|666|9\\d\\d)\\d{3}-(?!00)\\d{2}-(?!0000)\\d{4}(?![\\d-])");
	private static final Pattern IPV4 = Pattern.compile(
			"(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?![\\d.])");
	private static final Pattern IPV6 = Pattern.compile("(?<![0-9A-Fa-f:])[0-9A-Fa-f:]*:[0-9A-Fa-f:]*(?![0-9A-Fa-f:])");
	private static final Pattern MAC = Pattern.compile(
			"(?<![0-9A-Fa-f:-])[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(?:\\1[0-9A-Fa-f]{2}){4}(?![0-9A-Fa-f:-])");
	private static final Pattern PHONE_INTERNATIONAL = Pattern.compile(
			"(?<![\\w+])\\+\\d{1,3}(?:[ .-]?\\(?\\d{1,4}\\)?){2,6}(?!\\w)");
	private static final Pattern PHONE_NORTH_AMERICA = Pattern.compile(
			"(?<![\\w])(?:\\(\\d{3}\\) ?|\\d{3}[ .-])\\d{3}[ .-]\\d{4}(?!\\w)");
	private static final Pattern ISO_DATE = Pattern.compile(
			"(?<![\\w-])(\\d{4})-(\\d{2})-(\\d{2})(?![\\w-])");
	private static final Pattern SLASH_DATE = Pattern.compile(
			"(?<![\\w/.])(\\d{1,2})[/.](\\d{1,2})[/.](\\d{4})(?![\\w/.])");

	/** Field names (lower case, without separators) that name a category on their own. */
	private static final Map<String, Category> NAME_HINTS = Map.ofEntries(
			Map.entry("name", Category.NAME), Map.entry("fullname", Category.NAME),
			Map.entry("firstname", Category.NAME), Map.entry("lastname", Category.NAME),
			Map.entry("surname", Category.NAME), Map.entry("givenname", Category.NAME),
			Map.entry("familyname", Category.NAME), Map.entry("middlename", Category.NAME),
			Map.entry("address", Category.ADDRESS), Map.entry("street", Category.ADDRESS),
			Map.entry("streetaddress", Category.ADDRESS), Map.entry("city", Category.ADDRESS),
			Map.entry("zip", Category.ADDRESS), Map.entry("zipcode", Category.ADDRESS),
			Map.entry("postcode", Category.ADDRESS), Map.entry("postalcode", Category.ADDRESS),
			Map.entry("dob", Category.DOB), Map.entry("birthdate", Category.DOB),
			Map.entry("dateofbirth", Category.DOB), Map.entry("birthday", Category.DOB),
			Map.entry("ssn", Category.SSN), Map.entry("socialsecuritynumber", Category.SSN),
			Map.entry("passport", Category.NATIONAL_ID), Map.entry("passportnumber", Category.NATIONAL_ID),
			Map.entry("nationalid", Category.NATIONAL_ID), Map.entry("taxid", Category.NATIONAL_ID),
			Map.entry("password", Category.CREDENTIALS), Map.entry("passwd", Category.CREDENTIALS),
			Map.entry("secret", Category.CREDENTIALS), Map.entry("apikey", Category.CREDENTIALS),
			Map.entry("accesstoken", Category.CREDENTIALS), Map.entry("token", Category.CREDENTIALS),
			Map.entry("diagnosis", Category.HEALTH), Map.entry("medicalcondition", Category.HEALTH),
			Map.entry("bloodtype", Category.HEALTH), Map.entry("medication", Category.HEALTH),
			Map.entry("deviceid", Category.DEVICE_ID), Map.entry("imei", Category.DEVICE_ID),
			Map.entry("macaddress", Category.DEVICE_ID), Map.entry("udid", Category.DEVICE_ID));

	private Detectors() {
	}

	/** The category a field name points to by itself, or null. */
	static Category forFieldName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder key = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				key.append(Character.toLowerCase(c));
			}
		}
		return NAME_HINTS.get(key.toString());
	}

	/** Adds to {@code found} every category detected in the text of one value. */
	static void detect(String text, Set<Category> found) {
		if (text == null || text.isEmpty()) {
			return;
		}
		StringBuilder work = new StringBuilder(text);
		scan(work, EMAIL, Category.EMAIL, found, m -> true);
		scan(work, IBAN, Category.BANK_ACCOUNT, found, m -> isIban(m.group()));
		scan(work, SSN, Category.SSN, found, m -> true);
		scan(work, CARD, Category.CREDIT_CARD, found, m -> isLuhn(digits(m.group())));
		scan(work, MAC, Category.DEVICE_ID, found, m -> true);
		scan(work, IPV4, Category.IP_ADDRESS, found, Detectors::isIpv4);
		scan(work, IPV6, Category.IP_ADDRESS, found, m -> isIpv6(m.group()));
		scan(work, ISO_DATE, Category.DOB, found,
				m -> isDate(m.group(1), m.group(2), m.group(3)));
		scan(work, SLASH_DATE, Category.DOB, found,
				m -> isDate(m.group(3), m.group(2), m.group(1)) || isDate(m.group(3), m.group(1), m.group(2)));
		scan(work, PHONE_INTERNATIONAL, Category.PHONE, found, m -> countDigits(m.group(), 8, 15));
		scan(work, PHONE_NORTH_AMERICA, Category.PHONE, found, m -> true);
	}

	private interface Check {
		boolean accept(Matcher match);
	}

	private static void scan(StringBuilder work, Pattern pattern, Category category, Set<Category> found,
			Check check) {
		Matcher matcher = pattern.matcher(work);
		int from = 0;
		while (from <= work.length() && matcher.find(from)) {
			if (matcher.end() > matcher.start() && check.accept(matcher)) {
				found.add(category);
				// Blanked with spaces so the offsets stay and no later detector sees the span.
				for (int i = matcher.start(); i < matcher.end(); i++) {
					work.setCharAt(i, ' ');
				}
			}
			from = Math.max(matcher.end(), matcher.start() + 1);
		}
	}

	private static String digits(String text) {
		StringBuilder digits = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	private static boolean countDigits(String text, int min, int max) {
		int count = digits(text).length();
		return count >= min && count <= max;
	}

	/** Luhn checksum over 13 to 19 digits that are not all one digit. */
	static boolean isLuhn(String digits) {
		if (digits.length() < 13 || digits.length() > 19 || digits.chars().distinct().count() == 1) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubled) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/** IBAN check: 15 to 34 characters whose rearranged numeric form is 1 modulo 97. */
	static boolean isIban(String text) {
		String iban = text.replace(" ", "").toUpperCase(Locale.ROOT);
		if (iban.length() < 15 || iban.length() > 34) {
			return false;
		}
		String rearranged = iban.substring(4) + iban.substring(0, 4);
		StringBuilder numeric = new StringBuilder(rearranged.length() * 2);
		for (int i = 0; i < rearranged.length(); i++) {
			numeric.append(Character.getNumericValue(rearranged.charAt(i)));
		}
		return new BigInteger(numeric.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}

	private static boolean isIpv4(Matcher match) {
		for (int g = 1; g <= 4; g++) {
			String octet = match.group(g);
			if (Integer.parseInt(octet) > 255 || (octet.length() > 1 && octet.charAt(0) == '0')) {
				return false;
			}
		}
		return true;
	}

	/** Eight groups of 1 to 4 hex digits, or fewer with one "::". */
	static boolean isIpv6(String text) {
		int gap = text.indexOf("::");
		if (gap != text.lastIndexOf("::") || text.contains(":::")) {
			return false;
		}
		if (gap < 0) {
			return groups(text) == 8;
		}
		int before = gap == 0 ? 0 : groups(text.substring(0, gap));
		int after = gap + 2 == text.length() ? 0 : groups(text.substring(gap + 2));
		return before >= 0 && after >= 0 && before + after <= 7 && text.length() > 2;
	}

	private static int groups(String part) {
		String[] groups = part.split(":", -1);
		for (String group : groups) {
			if (group.isEmpty() || group.length() > 4) {
				return -1;
			}
		}
		return groups.length;
	}

	private static boolean isDate(String year, String month, String day) {
		try {
			int y = Integer.parseInt(year);
			LocalDate.of(y, Integer.parseInt(month), Integer.parseInt(day));
			return y >= 1900 && y <= 2100;
		} catch (DateTimeException | NumberFormatException e) {
			return false;
		}
	}

	static Set<Category> newSet() {
		return EnumSet.noneOf(Category.class);
	}
}

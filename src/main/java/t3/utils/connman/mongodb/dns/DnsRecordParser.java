package t3.utils.connman.mongodb.dns;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Interprets the results of a {@code Dnsapi.dll} DNS query.
 * <p>
 * {@code DnsQuery_W} returns a linked list of {@code DNS_RECORDW} records. Each record starts with the pointer to
 * the next record, followed by the name pointer, the record type, and, after further header fields, the record data
 * at {@link #DATA_OFFSET}.
 */
final class DnsRecordParser {

	static final short TXT_TYPE = 16;
	static final short SRV_TYPE = 33;

	/**
	 * The cap stops the walk on a cyclic or corrupt list. Records beyond it are ignored.
	 */
	private static final int MAX_RECORDS = 4096;

	private static final int NEXT_RECORD_OFFSET = 0;
	/**
	 * The type follows the next and name pointers: offset 16 with 64-bit pointers, 8 with 32-bit.
	 * The data then starts at 32 or 24.
	 */
	static final int TYPE_OFFSET = 2 * Native.POINTER_SIZE;
	static final int DATA_OFFSET = 2 * Native.POINTER_SIZE + 16;

	/**
	 * SRV data holds the target pointer first, then three unsigned shorts. With 64-bit pointers,
	 * priority is at 40, weight at 42 and port at 44.
	 */
	private static final int SRV_PRIORITY_OFFSET = DATA_OFFSET + Native.POINTER_SIZE;
	private static final int SRV_WEIGHT_OFFSET = SRV_PRIORITY_OFFSET + 2;
	private static final int SRV_PORT_OFFSET = SRV_PRIORITY_OFFSET + 4;

	/*
	 * The TXT data starts with the string count, followed by the pointers to the contained strings.
	 */
	private static final int TXT_STRINGS_OFFSET = DATA_OFFSET + Native.POINTER_SIZE;

	private DnsRecordParser() {
	}

	/*
	 * Collects the data of the records of the queried type from the linked record list, skipping the records of
	 * other types.
	 */
	static List collectRecords(final Pointer recordList, final short recordType) {
		final List records = new ArrayList<>();
		Pointer record = recordList;
		int visited = 0;
		while (record != null && visited < MAX_RECORDS) {
			visited++;
			// Records of other types in the list, such as aliases, are skipped.
			if (record.getShort(TYPE_OFFSET) == recordType) {
				final String data = recordType == SRV_TYPE ? formatSrvRecord(record) : readTxtRecord(record);
				// SRV records without a target are dropped.
				if (data != null) {
					records.add(data);
				}
			}
			record = record.getPointer(NEXT_RECORD_OFFSET);
		}
		return records;
	}

	/*
	 * SRV data as "priority weight port target".
	 */
	private static String formatSrvRecord(final Pointer record) {
		final Pointer target = record.getPointer(DATA_OFFSET);
		if (target == null) {
			return null;
		}
		// Read as unsigned, so a port of 65535 prints as 65535 and not -1.
		return Short.toUnsignedInt(record.getShort(SRV_PRIORITY_OFFSET)) + " " +
				Short.toUnsignedInt(record.getShort(SRV_WEIGHT_OFFSET)) + " " +
				Short.toUnsignedInt(record.getShort(SRV_PORT_OFFSET)) + " " +
				target.getWideString(0);
	}

	/*
	 * TXT data as the concatenation of all the strings of the record.
	 */
	private static String readTxtRecord(final Pointer record) {
		// With 64-bit pointers, the count sits at 32 and the first string pointer at 40.
		final int stringCount = record.getInt(DATA_OFFSET);
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < stringCount; i++) {
			// Computed in long, so a large count cannot overflow the offset.
			final Pointer string = record.getPointer((long) TXT_STRINGS_OFFSET + (long) i * Native.POINTER_SIZE);
			if (string != null) {
				text.append(string.getWideString(0));
			}
		}
		return text.toString();
	}

}

package t3.utils.connman.mongodb.dns;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import app.utils.Marker;

/**
 * JNA binding of the Windows DNS client API, {@code Dnsapi.dll}.
 */
interface Dnsapi extends Library, Marker {

	int DNS_QUERY_STANDARD = 0;
	int DNS_FREE_RECORD_LIST = 1;

	/**
	 * JNA binds these methods by name, so the names must match the DLL exports exactly.
	 */
	int DnsQuery_W(WString name, short type, int options, Pointer extra, PointerByReference results, Pointer reserved);

	void DnsRecordListFree(Pointer recordList, int freeType);

}

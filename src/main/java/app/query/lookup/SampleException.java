/*
 * Unchecked sampling failure carrying an ErrorCode and an optional detail. The factories keep only
 * names, either scanner error codes or exception simple class names, and never the underlying
 * message.
 */
package app.query.lookup;

import app.scan.engine.ScannerErrorCode;

public class SampleException extends RuntimeException {

    private final ErrorCode code;
    private final String detail;

    private SampleException(ErrorCode code, String detail) {
        // Gives "CAP" without detail and "SCAN_REJECTED: BUSY" with it.
        super(detail == null ? code.name() : code.name() + ": " + detail);
        this.code = code;
        this.detail = detail;
    }

    public static SampleException capExceeded() {
        return new SampleException(ErrorCode.CAP, null);
    }

    public static SampleException interrupted() {
        return new SampleException(ErrorCode.INTERRUPTED, null);
    }

    public static SampleException scanRejected(ScannerErrorCode code) {
        return new SampleException(ErrorCode.SCAN_REJECTED, code.name());
    }

    public static SampleException scanRejectedFor(Class exceptionType) {
        return new SampleException(ErrorCode.SCAN_REJECTED, exceptionType.getSimpleName());
    }

    public static SampleException driverError(Class exceptionType) {
        return new SampleException(ErrorCode.DRIVER, exceptionType.getSimpleName());
    }

    public static SampleException conversionError(Class exceptionType) {
        return new SampleException(ErrorCode.CONVERSION, exceptionType.getSimpleName());
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}

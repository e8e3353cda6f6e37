package t3.utils.hex.paging;

import org.pmw.tinylog.Logger;

import app.masking.MaskingService;
import app.query.masking.FirstLookHandle;
import app.query.masking.Masker;
import app.query.masking.MaskerProvider;
import app.query.masking.MaskingMode;
import app.utils.connman.MongoServerConnection;
import t3.utils.query.spec.QuerySpec;

/**
 * A {@link MaskerProvider} that derives a request's masking protection from the
 * {@link MaskingService} and the request's connection.  For every page it asks the
 * service for a {@link Masker} (standard or partial) and for a fresh first-look
 * handle.  When the service is not enabled for the connection, it yields the no-op
 * {@link Masker#NO_OP} and {@link FirstLookHandle#NONE}.
 */
final class ServicePageProtection implements MaskerProvider {

    private final MaskingService protectionSource;
    private final MongoServerConnection connection;
    private final QuerySpec request;

    ServicePageProtection(
            final MaskingService protectionSource,
            final MongoServerConnection connection,
            final QuerySpec request) {
        this.protectionSource = protectionSource;
        this.connection = connection;
        this.request = request;
    }

    @Override
    public Masker maskerFor(final MaskingMode mode) {
        // Enabled state is checked on every call, so a change for the connection applies from the
        // next page.
        if (!this.protectionSource.isEnabled(this.connection)) {
            return Masker.NO_OP;
        }
        return this.protectionSource.mask(ProtectionFactory.protectionOf(this.connection, this.request), mode);
    }

    @Override
    public FirstLookHandle newHandle() {
        if (!this.protectionSource.isEnabled(this.connection)) {
            return FirstLookHandle.NONE;
        }
        // Failing to get a first look must not fail the page; masking then proceeds without
        // waiting.
        try {
            return this.protectionSource.firstLook(
                    ProtectionFactory.protectionOf(this.connection, this.request));
        } catch (final RuntimeException | LinkageError neverPage) {
            Logger.debug(
                    "PII first look could not be requested for a page: {}",
                    neverPage.getClass().getName());
            return FirstLookHandle.NONE;
        }
    }

    @Override
    public String toString() {
        return "ServicePageProtection";
    }

}

/*
 * Maps a throwable to an ErrorClassification made of a category name, an error code and the simple
 * class name of the deepest cause in its getCause chain. classify tries the categories in a fixed
 * order, and the first one that matches wins. The order is a MongoCommandException anywhere in the
 * chain, then a class simply named as one of the two security exceptions, then timeouts, SSL hints
 * and finally any I/O or socket error. Each private helper scans the whole chain, starting from
 * the given throwable.
 */
package app.utils.connman;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Classifies an exception into a high-level error category.
 * Inputs are raw messages, causes, and SSL indicators.
 */
public class ErrorClassifier {

    public static ErrorClassification classify(Throwable t) {
        // A null input gets an empty root name, since there is no chain to walk.
        if (t == null)
            return new ErrorClassification("UNKNOWN", 0, "");

        String root = rootCause(t).getClass().getSimpleName();

        MongoCommandException cmd = (MongoCommandException) findCause(t, MongoCommandException.class);

        // Only command errors carry a nonzero code, taken from the exception's getErrorCode.
        if (cmd != null)
            return new ErrorClassification("MONGO_COMMAND", cmd.getErrorCode(), root);

        if (hasCauseNamed(t, "MongoSecurityException", "MongoAuthenticationException"))
            return new ErrorClassification("AUTH", 0, root);

        // Timeouts are checked before network errors because SocketTimeoutException is itself an
        // IOException and would otherwise be classified as NETWORK.
        if (isTimeout(t))
            return new ErrorClassification("TIMEOUT", 0, root);

        // SSL must also come before NETWORK, as the javax.net.ssl exceptions are IOExceptions too.
        if (isSsl(t))
            return new ErrorClassification("SSL", 0, root);

        if (isNetwork(t))
            return new ErrorClassification("NETWORK", 0, root);

        return new ErrorClassification("UNKNOWN", 0, root);
    }

    private static boolean isTimeout(Throwable t) {
        return findCause(t, MongoTimeoutException.class) != null ||
               findCause(t, SocketTimeoutException.class) != null;
    }

    private static boolean isNetwork(Throwable t) {
        return findCause(t, IOException.class) != null ||
               findCause(t, MongoSocketException.class) != null;
    }

    /**
     * Returns t itself when it has no cause.
     */
    private static Throwable rootCause(Throwable t) {
        Throwable cur = t;

        while (cur.getCause() != null)
            cur = cur.getCause();

        return cur;
    }

    private static Object findCause(Throwable t, Class type) {
        Throwable cur = t;
        
        while (cur != null) {
            if (type.isInstance(cur))
                return cur;

            cur = cur.getCause();
        }

        return null;
    }

    /**
     * Matches by simple class name only, so a class with one of these names counts whatever its
     * package, and no import of those types is needed.
     */
    private static boolean hasCauseNamed(Throwable t, String... names) {
        Throwable cur = t;
        while (cur != null) {
            String cls = cur.getClass().getSimpleName();
            for (String name : names) {
                if (name.equals(cls))
                    return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    private static boolean isSsl(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            if (containsSslHint(cur.getMessage()) ||
                    containsSslHint(cur.getClass().getSimpleName())) {
                return true;
            }

            cur = cur.getCause();
        }
        return false;
    }

    /**
     * Case-insensitive substring test, used on both messages and class names, so
     * SSLHandshakeException matches through its name even when its message is null.
     */
    private static boolean containsSslHint(String message) {
        if (message == null)
            return false;

        String lower = message.toLowerCase();

        return lower.contains("ssl") ||
                lower.contains("tls") ||
                lower.contains("notsslrecord");
    }
    
}

// Stand-in for the MongoDB database tools (mongodump, mongorestore), which no package registry
// serves: connecting, logging and file formats shared by the stand-in tools.
package stubs.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * The tools log to standard error, one line per event, each starting with a timestamp and a tab,
 * the way the real tools do.
 */
final class ToolSupport {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private ToolSupport() {
    }

    static void log(String message) {
        System.err.println(OffsetDateTime.now().format(TIME) + "\t" + message);
        System.err.flush();
    }

    static String progressBar(long done, long total) {
        int width = 24;
        int filled = total <= 0 ? width : (int) (width * done / total);
        return "[" + "#".repeat(filled) + ".".repeat(width - filled) + "]";
    }

    static String percent(long done, long total) {
        return String.format(java.util.Locale.ROOT, "%.1f%%", total <= 0 ? 100.0 : 100.0 * done / total);
    }

    /** A client for the connection options: --uri, or --host/--port with credentials and TLS. */
    static MongoClient connect(ToolArgs args) {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        if (args.has("uri")) {
            builder.applyConnectionString(new ConnectionString(args.get("uri")));
        } else {
            String host = args.has("host") ? args.get("host") : "localhost";
            String replicaSet = null;
            int slash = host.indexOf('/');
            if (slash >= 0) {
                replicaSet = host.substring(0, slash);
                host = host.substring(slash + 1);
            }
            List<ServerAddress> hosts = new ArrayList<>();
            for (String h : host.split(",")) {
                int colon = h.lastIndexOf(':');
                int port = args.has("port") ? Integer.parseInt(args.get("port")) : 27017;
                if (colon > 0) {
                    port = Integer.parseInt(h.substring(colon + 1));
                    h = h.substring(0, colon);
                }
                hosts.add(new ServerAddress(h, port));
            }
            String rs = replicaSet;
            builder.applyToClusterSettings(c -> {
                c.hosts(hosts);
                if (rs != null && !rs.isEmpty()) {
                    c.requiredReplicaSetName(rs);
                }
            });
            if (args.has("username")) {
                String source = args.has("authenticationDatabase") ? args.get("authenticationDatabase") : "admin";
                char[] password = args.has("password") ? args.get("password").toCharArray() : new char[0];
                String mechanism = args.get("authenticationMechanism");
                // Mechanisms other than the two SCRAM ones, such as MONGODB-AWS or MONGODB-X509,
                // fall through to the driver's default negotiation, and --awsSessionToken is never
                // read, unlike in the real tools.
                MongoCredential credential = "SCRAM-SHA-256".equals(mechanism)
                        ? MongoCredential.createScramSha256Credential(args.get("username"), source, password)
                        : "SCRAM-SHA-1".equals(mechanism)
                                ? MongoCredential.createScramSha1Credential(args.get("username"), source, password)
                                : MongoCredential.createCredential(args.get("username"), source, password);
                builder.credential(credential);
            }
            // Only two things are taken from the TLS options: whether TLS is on and whether
            // certificates are checked. CA and certificate-key files, their passwords, and
            // tlsAllowInvalidHostnames given on its own are ignored, although the real tools
            // honour them.
            if (args.has("tls") || args.has("ssl")) {
                boolean insecure = args.has("tlsInsecure") || args.has("tlsAllowInvalidCertificates")
                        || args.has("sslAllowInvalidCertificates");
                builder.applyToSslSettings(s -> {
                    s.enabled(true);
                    if (insecure) {
                        s.invalidHostNameAllowed(true);
                        s.context(trustAll());
                    }
                });
            }
        }
        builder.applyToClusterSettings(c -> c.serverSelectionTimeout(10, java.util.concurrent.TimeUnit.SECONDS));
        return MongoClients.create(builder.build());
    }

    private static SSLContext trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, new SecureRandom());
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes one document as BSON. */
    static void writeBson(OutputStream out, Document document) throws IOException {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        new DocumentCodec().encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
        buffer.pipe(out);
    }

    /** Reads the next BSON document, or null at the end of the stream. */
    static Document readBson(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] size = new byte[4];
        try {
            data.readFully(size);
        } catch (EOFException e) {
            return null;
        }
        int length = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] bytes = new byte[length];
        System.arraycopy(size, 0, bytes, 0, 4);
        data.readFully(bytes, 4, length - 4);
        return new DocumentCodec().decode(new RawBsonDocument(bytes).asBsonReader(),
                org.bson.codecs.DecoderContext.builder().build());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

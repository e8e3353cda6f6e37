// Stand-in for mongodump, which no package registry serves: dumps through the MongoDB Java driver
// and prints log lines in the form the real tool prints them. Its archive format is its own (read
// by the mongorestore stand-in), not the real tool's.
package stubs.tools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

/**
 * Usage: mongodump [connection options] [--db=DB [--collection=C [--query=JSON|--queryFile=FILE]]]
 * [--out=DIR | --archive=FILE] [--gzip] [--dumpDbUsersAndRoles] [--oplog]
 */
public final class MongoDumpStandIn {

    static final String VERSION = "100.9.4";

    private MongoDumpStandIn() {
    }

    public static void main(String[] argv) {
        System.exit(run(ToolArgs.parse(argv)));
    }

    static int run(ToolArgs args) {
        if (args.has("help")) {
            help();
            return 0;
        }
        if (args.has("version")) {
            System.out.println("mongodump version: " + VERSION);
            System.out.println("stand-in of the MongoDB database tools");
            return 0;
        }
        if ((args.has("query") || args.has("queryFile")) && !args.has("collection")) {
            ToolSupport.log("Failed: cannot dump using a query without a specified collection");
            return 1;
        }
        try (MongoClient client = ToolSupport.connect(args)) {
            // Only the presence of local.oplog.rs is checked, so no oplog entries are captured and
            // no oplog.bson is written, unlike mongodump, which records the oplog for a
            // point-in-time dump.
            if (args.has("oplog") && !client.getDatabase("local").listCollectionNames().into(new ArrayList<>()).contains("oplog.rs")) {
                ToolSupport.log("Failed: error getting oplog start: no oplog found; --oplog needs a replica set member");
                return 1;
            }
            Document query = null;
            if (args.has("queryFile")) {
                query = Document.parse(Files.readString(Paths.get(args.get("queryFile"))));
            } else if (args.has("query")) {
                query = Document.parse(args.get("query"));
            }
            boolean gzip = args.has("gzip");
            List<String[]> namespaces = namespaces(client, args);
            if (args.has("archive")) {
                String file = args.get("archive");
                try (OutputStream raw = file == null || file.equals("-") ? System.out : Files.newOutputStream(Paths.get(file));
                        OutputStream out = new BufferedOutputStream(gzip ? new GZIPOutputStream(raw) : raw)) {
                    ToolSupport.writeBson(out, new Document("standInArchive", 1));
                    for (String[] ns : namespaces) {
                        dumpToArchive(client, ns[0], ns[1], query, out);
                    }
                }
            } else {
                // --out=- makes a folder named "-" here, unlike mongodump, which writes the
                // collection's BSON to standard output.
                Path dir = Paths.get(args.has("out") ? args.get("out") : "dump");
                for (String[] ns : namespaces) {
                    dumpToFolder(client, ns[0], ns[1], query, dir, gzip);
                }
                // Without --db the flag is silently skipped here, where mongodump refuses to run,
                // and with it only users are written, with no roles file as mongodump also writes.
                if (args.has("dumpDbUsersAndRoles") && args.has("db")) {
                    dumpUsers(client, args.get("db"), dir);
                }
            }
            return 0;
        } catch (Exception e) {
            ToolSupport.log("Failed: " + e.getMessage());
            return 1;
        }
    }

    /** Database and collection pairs to dump; system collections and admin/local/config are skipped unless named. */
    private static List<String[]> namespaces(MongoClient client, ToolArgs args) {
        List<String[]> namespaces = new ArrayList<>();
        List<String> databases = args.has("db") ? List.of(args.get("db"))
                : client.listDatabaseNames().into(new ArrayList<>()).stream()
                        .filter(d -> !d.equals("local") && !d.equals("config")).toList();
        for (String db : databases) {
            List<String> collections = args.has("collection") ? List.of(args.get("collection"))
                    : client.getDatabase(db).listCollectionNames().into(new ArrayList<>()).stream()
                            .filter(c -> !c.startsWith("system.")).sorted().toList();
            for (String collection : collections) {
                namespaces.add(new String[] { db, collection });
            }
        }
        return namespaces;
    }

    private static List<Document> read(MongoClient client, String db, String collection, Document query) {
        MongoCollection<Document> source = client.getDatabase(db).getCollection(collection);
        return (query == null ? source.find() : source.find(query)).into(new ArrayList<>());
    }

    private static Document metadata(MongoClient client, String db, String collection) {
        List<Document> indexes = client.getDatabase(db).getCollection(collection).listIndexes().into(new ArrayList<>());
        // Options are always empty and no collection UUID is recorded, unlike mongodump's
        // metadata, which carries the collection's options such as capped size or validator.
        return new Document("options", new Document()).append("indexes", indexes)
                .append("collectionName", collection).append("type", "collection");
    }

    private static void dumpToFolder(MongoClient client, String db, String collection, Document query, Path dir, boolean gzip)
            throws IOException {
        Path folder = dir.resolve(db);
        Files.createDirectories(folder);
        String suffix = gzip ? ".gz" : "";
        Path file = folder.resolve(collection + ".bson" + suffix);
        ToolSupport.log("writing " + db + "." + collection + " to " + file);
        List<Document> documents = read(client, db, collection, query);
        long total = documents.size();
        try (OutputStream raw = Files.newOutputStream(file); OutputStream out = new BufferedOutputStream(gzip ? new GZIPOutputStream(raw) : raw)) {
            long done = 0;
            for (Document document : documents) {
                ToolSupport.writeBson(out, document);
                done++;
            }
            // Progress is logged once after all documents are written, where mongodump prints
            // progress at intervals during a long dump.
            ToolSupport.log(ToolSupport.progressBar(done, total) + "  " + db + "." + collection + "  " + done + "/" + total
                    + "  (" + ToolSupport.percent(done, total) + ")");
        }
        byte[] meta = metadata(client, db, collection).toJson().getBytes(StandardCharsets.UTF_8);
        Path metaFile = folder.resolve(collection + ".metadata.json" + suffix);
        try (OutputStream raw = Files.newOutputStream(metaFile); OutputStream out = gzip ? new GZIPOutputStream(raw) : raw) {
            out.write(meta);
        }
        ToolSupport.log("done dumping " + db + "." + collection + " (" + total + " document" + (total == 1 ? "" : "s") + ")");
    }

    private static void dumpToArchive(MongoClient client, String db, String collection, Document query, OutputStream out)
            throws IOException {
        ToolSupport.log("writing " + db + "." + collection + " to archive");
        List<Document> documents = read(client, db, collection, query);
        long total = documents.size();
        ToolSupport.writeBson(out, new Document("ns", db + "." + collection).append("count", total)
                .append("metadata", metadata(client, db, collection)));
        for (Document document : documents) {
            ToolSupport.writeBson(out, document);
        }
        ToolSupport.log(ToolSupport.progressBar(total, total) + "  " + db + "." + collection + "  " + total + "/" + total
                + "  (" + ToolSupport.percent(total, total) + ")");
        ToolSupport.log("done dumping " + db + "." + collection + " (" + total + " document" + (total == 1 ? "" : "s") + ")");
    }

    private static void dumpUsers(MongoClient client, String db, Path dir) throws IOException {
        ToolSupport.log("dumping users and roles for " + db);
        MongoDatabase database = client.getDatabase(db);
        List<Document> users;
        try {
            users = database.runCommand(new Document("usersInfo", 1)).getList("users", Document.class, List.of());
        } catch (RuntimeException e) {
            users = List.of();
        }
        Path file = dir.resolve(db).resolve("$admin.system.users.bson");
        Files.createDirectories(file.getParent());
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
            for (Document user : users) {
                ToolSupport.writeBson(out, user);
            }
        }
        ToolSupport.log("done dumping users and roles for " + db + " (" + users.size() + " users)");
    }

    private static void help() {
        System.out.println("Usage:");
        System.out.println("  mongodump <options> <connection-string>");
        System.out.println();
        System.out.println("Export the content of a running server into .bson files (stand-in).");
        System.out.println();
        System.out.println("general options:");
        System.out.println("      --help                                                print usage");
        System.out.println("      --version                                             print the tool version and exit");
        System.out.println("connection options:");
        System.out.println("  -h, --host=<hostname>                                     mongodb host to connect to (setname/host1,host2 for replica sets)");
        System.out.println("      --port=<port>                                         server port");
        System.out.println("uri options:");
        System.out.println("      --uri=mongodb-uri                                     mongodb uri connection string");
        System.out.println("ssl options:");
        System.out.println("      --ssl                                                 connect to a mongod or mongos that has ssl enabled");
        System.out.println("      --sslCAFile=<filename>                                the .pem file containing the root certificate chain");
        System.out.println("      --sslPEMKeyFile=<filename>                            the .pem file containing the certificate and key");
        System.out.println("      --sslPEMKeyPassword=<password>                        the password to decrypt the sslPEMKeyFile");
        System.out.println("      --sslAllowInvalidCertificates                         bypass the validation for server certificates");
        System.out.println("      --sslAllowInvalidHostnames                            bypass the validation for server name");
        System.out.println("      --tls                                                 connect to a mongod or mongos that has tls enabled");
        System.out.println("      --tlsCAFile=<filename>                                the .pem file containing the root certificate chain");
        System.out.println("      --tlsCertificateKeyFile=<filename>                    the .pem file containing the certificate and key");
        System.out.println("      --tlsCertificateKeyFilePassword=<password>            the password to decrypt the key file");
        System.out.println("      --tlsAllowInvalidCertificates                         bypass the validation for server certificates");
        System.out.println("      --tlsAllowInvalidHostnames                            bypass the validation for server name");
        System.out.println("      --tlsInsecure                                         bypass the validation for server certificates and names");
        System.out.println("authentication options:");
        System.out.println("  -u, --username=<username>                                 username for authentication");
        System.out.println("  -p, --password=<password>                                 password for authentication");
        System.out.println("      --authenticationDatabase=<database-name>              database that holds the user's credentials");
        System.out.println("      --authenticationMechanism=<mechanism>                 authentication mechanism to use");
        System.out.println("      --awsSessionToken=<aws-session-token>                 session token for MONGODB-AWS");
        System.out.println("namespace options:");
        System.out.println("  -d, --db=<database-name>                                  database to use");
        System.out.println("  -c, --collection=<collection-name>                        collection to use");
        System.out.println("query options:");
        System.out.println("  -q, --query=                                              query filter, as a JSON string");
        System.out.println("      --queryFile=                                          path to a file containing a query filter (JSON)");
        System.out.println("      --readPreference=<string>|<json>                      specify either a preference mode or a document");
        System.out.println("output options:");
        System.out.println("  -o, --out=<directory-path>                                output directory, or '-' for stdout (default: 'dump')");
        System.out.println("      --gzip                                                compress archive or collection output with Gzip");
        System.out.println("      --oplog                                               use oplog for taking a point-in-time snapshot");
        System.out.println("      --archive=<file-path>                                 dump as an archive to the specified path");
        System.out.println("      --dumpDbUsersAndRoles                                 dump user and role definitions for the specified database");
    }
}

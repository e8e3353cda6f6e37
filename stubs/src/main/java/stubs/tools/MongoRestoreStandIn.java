// Stand-in for mongorestore, which no package registry serves: restores mongodump folders, single
// .bson files and the mongodump stand-in's archives through the MongoDB Java driver, and prints log
// lines in the form the real tool prints them.
package stubs.tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bson.Document;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;

/**
 * Usage: mongorestore [connection options] [--drop] [--gzip] [--nsInclude=PATTERN]...
 * [--nsFrom=A --nsTo=B] (--archive=FILE | --dir=DIR | DIR | --db=D --collection=C FILE.bson)
 */
public final class MongoRestoreStandIn {

    private MongoRestoreStandIn() {
    }

    public static void main(String[] argv) {
        System.exit(run(ToolArgs.parse(argv)));
    }

    private static long restored;
    private static long failed;

    static int run(ToolArgs args) {
        if (args.has("help")) {
            help();
            return 0;
        }
        if (args.has("version")) {
            System.out.println("mongorestore version: " + MongoDumpStandIn.VERSION);
            System.out.println("stand-in of the MongoDB database tools");
            return 0;
        }
        restored = 0;
        failed = 0;
        try (MongoClient client = ToolSupport.connect(args)) {
            boolean gzip = args.has("gzip");
            if (args.has("archive")) {
                String file = args.get("archive");
                ToolSupport.log("preparing collections to restore from");
                try (InputStream raw = file == null || file.equals("-") ? System.in : Files.newInputStream(Paths.get(file));
                        InputStream in = new BufferedInputStream(gzip ? new GZIPInputStream(raw) : raw)) {
                    restoreArchive(client, args, in);
                }
            } else {
                String target = args.has("dir") ? args.get("dir") : args.positional.isEmpty() ? "dump" : args.positional.get(0);
                Path path = Paths.get(target);
                if (Files.isRegularFile(path)) {
                    if (!args.has("db") || !args.has("collection")) {
                        ToolSupport.log("Failed: --db and --collection are needed to restore the single file " + path);
                        return 1;
                    }
                    restoreFile(client, args, args.get("db"), args.get("collection"), path, gzip);
                } else if (Files.isDirectory(path)) {
                    ToolSupport.log("preparing collections to restore from");
                    restoreFolder(client, args, path, gzip);
                } else {
                    ToolSupport.log("Failed: mongorestore target '" + target + "' not found");
                    return 1;
                }
            }
            ToolSupport.log(restored + " document(s) restored successfully. " + failed + " document(s) failed to restore.");
            return 0;
        } catch (Exception e) {
            ToolSupport.log("Failed: " + e.getMessage());
            return 1;
        }
    }

    /** The target namespace after --nsFrom/--nsTo, or null when --nsInclude leaves the source out. */
    static String mapNamespace(ToolArgs args, String ns) {
        List<String> includes = args.all("nsInclude");
        if (!includes.isEmpty() && includes.stream().noneMatch(p -> glob(p).matcher(ns).matches())) {
            return null;
        }
        // Renaming here understands only an exact namespace or a pair ending in ".*", with each
        // nsFrom matched to the nsTo at the same position; the real mongorestore also accepts
        // asterisks elsewhere and $variable$ names in these patterns.
        List<String> from = args.all("nsFrom");
        List<String> to = args.all("nsTo");
        for (int i = 0; i < from.size() && i < to.size(); i++) {
            if (from.get(i).equals(ns)) {
                return to.get(i);
            }
            if (from.get(i).endsWith(".*") && to.get(i).endsWith(".*") && ns.startsWith(from.get(i).substring(0, from.get(i).length() - 1))) {
                return to.get(i).substring(0, to.get(i).length() - 1) + ns.substring(from.get(i).length() - 1);
            }
        }
        return ns;
    }

    private static Pattern glob(String pattern) {
        return Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }

    private static void restoreFolder(MongoClient client, ToolArgs args, Path dir, boolean gzip) throws IOException {
        String suffix = ".bson" + (gzip ? ".gz" : "");
        List<Path> databases;
        try (Stream<Path> list = Files.list(dir)) {
            databases = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path database : databases) {
            ToolSupport.log("checking for collection data in " + database);
            List<Path> files;
            try (Stream<Path> list = Files.list(database)) {
                files = list.filter(f -> f.getFileName().toString().endsWith(suffix) && !f.getFileName().toString().startsWith("$"))
                        .sorted().toList();
            }
            for (Path file : files) {
                String name = file.getFileName().toString();
                String collection = name.substring(0, name.length() - suffix.length());
                String ns = mapNamespace(args, database.getFileName() + "." + collection);
                if (ns == null) {
                    continue;
                }
                int dot = ns.indexOf('.');
                Path meta = database.resolve(collection + ".metadata.json" + (gzip ? ".gz" : ""));
                Document metadata = null;
                if (Files.exists(meta)) {
                    ToolSupport.log("reading metadata for " + ns + " from " + meta);
                    try (InputStream raw = Files.newInputStream(meta); InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
                        metadata = Document.parse(new String(ToolSupport.readAll(in), StandardCharsets.UTF_8));
                    }
                }
                restoreCollection(client, args, ns.substring(0, dot), ns.substring(dot + 1), readFile(file, gzip), file.toString(), metadata);
            }
        }
    }

    private static void restoreFile(MongoClient client, ToolArgs args, String db, String collection, Path file, boolean gzip)
            throws IOException {
        ToolSupport.log("the --db and --collection args should only be used when restoring from a BSON file. Other uses are deprecated and will not exist in the future; use --nsInclude instead");
        restoreCollection(client, args, db, collection, readFile(file, gzip), file.toString(), null);
    }

    private static List<Document> readFile(Path file, boolean gzip) throws IOException {
        List<Document> documents = new ArrayList<>();
        try (InputStream raw = Files.newInputStream(file); InputStream in = new BufferedInputStream(gzip ? new GZIPInputStream(raw) : raw)) {
            for (Document d = ToolSupport.readBson(in); d != null; d = ToolSupport.readBson(in)) {
                documents.add(d);
            }
        }
        return documents;
    }

    private static void restoreArchive(MongoClient client, ToolArgs args, InputStream in) throws IOException {
        Document header = ToolSupport.readBson(in);
        if (header == null || !header.containsKey("standInArchive")) {
            throw new IOException("not an archive written by the mongodump stand-in");
        }
        for (Document prelude = ToolSupport.readBson(in); prelude != null; prelude = ToolSupport.readBson(in)) {
            String source = prelude.getString("ns");
            long count = ((Number) prelude.get("count")).longValue();
            List<Document> documents = new ArrayList<>();
            for (long i = 0; i < count; i++) {
                documents.add(ToolSupport.readBson(in));
            }
            String ns = mapNamespace(args, source);
            if (ns == null) {
                continue;
            }
            ToolSupport.log("reading metadata for " + ns + " from archive");
            int dot = ns.indexOf('.');
            restoreCollection(client, args, ns.substring(0, dot), ns.substring(dot + 1), documents, "archive",
                    prelude.get("metadata", Document.class));
        }
    }

    private static void restoreCollection(MongoClient client, ToolArgs args, String db, String collection, List<Document> documents,
            String from, Document metadata) {
        String ns = db + "." + collection;
        MongoCollection<Document> target = client.getDatabase(db).getCollection(collection);
        if (args.has("drop")) {
            ToolSupport.log("dropping collection " + ns + " before restoring");
            target.drop();
        }
        ToolSupport.log("restoring " + ns + " from " + from);
        long ok = 0;
        long bad = 0;
        if (!documents.isEmpty()) {
            try {
                ok = target.insertMany(documents, new InsertManyOptions().ordered(false)).getInsertedIds().size();
            } catch (MongoBulkWriteException e) {
                bad = e.getWriteErrors().size();
                ok = documents.size() - bad;
                e.getWriteErrors().stream().limit(3).forEach(w -> ToolSupport.log("continuing through error: " + w.getMessage()));
            }
        }
        // The size reported is the sum of the documents' JSON text lengths, logged once as already
        // complete, whereas the real tool reports the BSON bytes it has read as the restore goes
        // on.
        long size = documents.stream().mapToLong(d -> d.toJson().length()).sum();
        ToolSupport.log(ToolSupport.progressBar(size, size) + "  " + ns + "  " + size + "B/" + size + "B  (" + ToolSupport.percent(size, size) + ")");
        ToolSupport.log("finished restoring " + ns + " (" + ok + " document" + (ok == 1 ? "" : "s") + ", " + bad + " failure" + (bad == 1 ? "" : "s") + ")");
        restored += ok;
        failed += bad;
        // Only the indexes list of the metadata is used; the collection options stored there are
        // not applied when the collection is created, unlike the real tool.
        List<Document> indexes = metadata == null ? List.of() : metadata.getList("indexes", Document.class, List.of()).stream()
                .filter(i -> !"_id_".equals(i.getString("name"))).toList();
        if (indexes.isEmpty()) {
            ToolSupport.log("no indexes to restore for collection " + ns);
        } else {
            ToolSupport.log("restoring indexes for collection " + ns + " from metadata");
            for (Document index : indexes) {
                // Each index is rebuilt from its key, name and unique flag alone, so other index
                // options in the metadata, such as a TTL or a partial filter, are lost; the real
                // tool keeps them.
                target.createIndex(index.get("key", Document.class), new IndexOptions().name(index.getString("name"))
                        .unique(Boolean.TRUE.equals(index.getBoolean("unique"))));
            }
        }
    }

    private static void help() {
        System.out.println("Usage:");
        System.out.println("  mongorestore <options> <connection-string> <directory or file to restore>");
        System.out.println();
        System.out.println("Restore backups generated with mongodump to a running server (stand-in).");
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
        System.out.println("  -d, --db=<database-name>                                  database to use when restoring from a BSON file");
        System.out.println("  -c, --collection=<collection-name>                        collection to use when restoring from a BSON file");
        System.out.println("      --nsInclude=<namespace-pattern>                       include matching namespaces");
        System.out.println("      --nsFrom=<namespace-pattern>                          rename matching namespaces, must have matching nsTo");
        System.out.println("      --nsTo=<namespace-pattern>                            rename matched namespaces, must have matching nsFrom");
        System.out.println("input options:");
        System.out.println("      --dir=<directory-name>                                input directory");
        System.out.println("      --gzip                                                decompress gzipped input");
        System.out.println("      --archive=<filename>                                  restore dump from the specified archive file");
        System.out.println("restore options:");
        System.out.println("      --drop                                                drop each collection before import");
    }
}

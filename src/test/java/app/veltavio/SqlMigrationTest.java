/*
 * Runs each test once against MariaDB and once against PostgreSQL, moving data between SQL tables
 * and collections of an in-process MongoServer. Each SQL kind gets its own Mongo database, named
 * after the kind, so the two runs never share a collection. Tests drop their tables and
 * collections before use so a rerun starts empty. open aborts a test rather than failing it when
 * the SQL server cannot be reached. The cases cover column type mapping into BSON, the way back
 * with nested values as JSON text, a table name containing an underscore, and importing a query
 * result.
 */
package app.veltavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.veltavio.column.ColumnSpec;
import t3.veltavio.metadata.MetadataReader;
import t3.veltavio.model.SqlConnection;

/**
 * SQL migration both ways and SQL import against MariaDB and PostgreSQL (started by .ci/run, see
 * the README; addresses from workbench.mariadb.url / workbench.postgres.url) and an in-process
 * MongoDB.
 */
class SqlMigrationTest {

	private static MongoServer server;
	private static MongoClient mongo;

	@BeforeAll
	static void start() {
		server = new MongoServer(new MemoryBackend());
		mongo = MongoClients.create("mongodb://localhost:" + server.bind().getPort());
	}

	@AfterAll
	static void stop() {
		mongo.close();
		server.shutdownNow();
	}

	/**
	 * A system property wins, then the environment variable, then the fallback; a value that is
	 * null or only whitespace falls back to the default.
	 */
	private static String setting(String property, String env, String fallback) {
		String value = System.getProperty(property, System.getenv(env));
		return value == null || value.isBlank() ? fallback : value;
	}

	/**
	 * Any kind other than mariadb selects the PostgreSQL URL.
	 */
	private static SqlConnection sqlConnection(String server) {
		SqlConnection connection = new SqlConnection();
		connection.setJdbcUrl(server.equals("mariadb")
				? setting("workbench.mariadb.url", "WORKBENCH_MARIADB_URL", "jdbc:mariadb://127.0.0.1:13306/workbench_test")
				: setting("workbench.postgres.url", "WORKBENCH_POSTGRES_URL", "jdbc:postgresql://127.0.0.1:15432/workbench_test"));
		connection.setUserName(setting("workbench.sql.user", "WORKBENCH_SQL_USER", "workbench"));
		connection.setPassword(setting("workbench.sql.password", "WORKBENCH_SQL_PASSWORD", "workbench").toCharArray(), false);
		return connection;
	}

	/**
	 * Assumptions.abort throws, so the null return is never reached; an unreachable server marks
	 * the test aborted instead of failed, and the message names the JDBC URL tried.
	 */
	private static Connection open(SqlConnection connection) {
		try {
			return connection.open();
		} catch (SQLException e) {
			Assumptions.abort("SQL server not reachable at " + connection.getJdbcUrl() + ": " + e.getMessage());
			return null;
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void tableToCollectionAndBack(String kind) throws Exception {
		SqlConnection settings = sqlConnection(kind);
		SqlFormat format = settings.getSqlFormat();
		try (Connection sql = open(settings); Statement s = sql.createStatement()) {
			// Both tables are dropped, the copy target included, so nothing from an earlier run
			// remains in either.
			s.execute("DROP TABLE IF EXISTS people");
			s.execute("DROP TABLE IF EXISTS people_copy");
			// The columns span the mappings checked below: a DECIMAL with scale 2, a BIGINT value
			// above the int range (9000000000 > 2147483647), a double, a boolean and a nullable
			// timestamp; the second row has NULL name and born.
			s.execute("CREATE TABLE people (id INTEGER, name VARCHAR(40), balance DECIMAL(10,2), big BIGINT, "
					+ "score DOUBLE PRECISION, active BOOLEAN, born TIMESTAMP NULL)");
			s.execute("INSERT INTO people VALUES (1, 'Ada', 12.50, 9000000000, 1.5, TRUE, '1990-05-01 10:00:00'), "
					+ "(2, NULL, 0.10, 1, 2.0, FALSE, NULL)");

			MongoCollection<Document> people = mongo.getDatabase(kind).getCollection("people");
			people.drop();
			long written = SqlToMongoMigration.migrateTable(sql, format, new TableName(null, null, "people"), people, null);
			assertEquals(2, written);
			Document ada = people.find(new Document("id", 1)).first();
			assertEquals("Ada", ada.get("name"));
			// Decimal128 equality compares the stored representation, so 12.50 must keep its scale
			// of 2; a value of 12.5 would not be equal.
			assertEquals(new Decimal128(new BigDecimal("12.50")), ada.get("balance"));
			assertEquals(9000000000L, ada.get("big"));
			assertEquals(1.5, ada.get("score"));
			assertEquals(true, ada.get("active"));
			assertTrue(ada.get("born") instanceof Date);
			// A SQL NULL leaves the field out of the document instead of storing null.
			assertTrue(!people.find(new Document("id", 2)).first().containsKey("name"));

			// Back to SQL: nested values become JSON text, ObjectIds their hex form.
			people.updateOne(new Document("id", 1), new Document("$set", new Document("tags", List.of("a", "b"))
					.append("ref", new ObjectId("0123456789abcdef01234567"))));
			assertEquals(2, MongoToSqlMigration.migrateCollection(people, null, sql, format, "people_copy", null));
			try (ResultSet rs = s.executeQuery("SELECT name, big, tags, ref FROM people_copy ORDER BY id")) {
				assertTrue(rs.next());
				assertEquals("Ada", rs.getString(1));
				assertEquals(9000000000L, rs.getLong(2));
				// The column text is wrapped as the value of a field because Document.parse needs
				// an object, so JSON array text can be compared as a list.
				assertEquals(List.of("a", "b"), Document.parse("{\"v\": " + rs.getString(3) + "}").get("v"));
				assertEquals("0123456789abcdef01234567", rs.getString(4));
				assertTrue(rs.next());
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void fieldOfMixedTypesKeepsArraysAndDatesAsJsonText(String kind) throws Exception {
		SqlConnection settings = sqlConnection(kind);
		SqlFormat format = settings.getSqlFormat();
		try (Connection sql = open(settings); Statement s = sql.createStatement()) {
			s.execute("DROP TABLE IF EXISTS mixed_copy");
			MongoCollection<Document> mixed = mongo.getDatabase(kind).getCollection("mixed");
			mixed.drop();
			// A millisecond timestamp ending in 123 checks that milliseconds survive the trip
			// through JSON text.
			Date when = new Date(1700000000123L);
			mixed.insertMany(List.of(new Document("_id", 1).append("v", "text"),
					new Document("_id", 2).append("v", List.of("a", "b")), new Document("_id", 3).append("v", when)));
			assertEquals(3, MongoToSqlMigration.migrateCollection(mixed, null, sql, format, "mixed_copy", null));
			try (ResultSet rs = s.executeQuery("SELECT v FROM mixed_copy ORDER BY " + format.quote("_id"))) {
				assertTrue(rs.next());
				// The string stays plain text, while the array and the date come back as JSON text
				// that parses to the original values.
				assertEquals("text", rs.getString(1));
				assertTrue(rs.next());
				assertEquals(List.of("a", "b"), Document.parse("{\"v\": " + rs.getString(1) + "}").get("v"));
				assertTrue(rs.next());
				assertEquals(when, Document.parse("{\"v\": " + rs.getString(1) + "}").get("v"));
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void tableWithAnUnderscoreMigratesBesideATableItsNameAlsoMatches(String kind) throws Exception {
		SqlConnection settings = sqlConnection(kind);
		try (Connection sql = open(settings); Statement s = sql.createStatement()) {
			s.execute("DROP TABLE IF EXISTS pick_a");
			s.execute("DROP TABLE IF EXISTS pickxa");
			// In JDBC metadata name patterns an underscore matches any one character, so pick_a as
			// a pattern also matches pickxa; the second table has a different column to tell the
			// two apart.
			s.execute("CREATE TABLE pick_a (id INTEGER)");
			s.execute("CREATE TABLE pickxa (other INTEGER)");
			s.execute("INSERT INTO pick_a VALUES (7)");
			MongoCollection<Document> target = mongo.getDatabase(kind).getCollection("pick_a");
			target.drop();
			assertEquals(1, SqlToMongoMigration.migrateTable(sql, settings.getSqlFormat(), new TableName(null, null, "pick_a"), target, null));
			assertEquals(7, target.find().first().get("id"));
			// Only pick_a's own id column is read, not pickxa's other column.
			assertEquals(List.of("id"), MetadataUtils.getTable(new MetadataReader(sql), null, null, "pick_a").getColumns().stream()
					.map(ColumnSpec::getName).toList());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void queryResultImportsIntoACollection(String kind) throws Exception {
		SqlConnection settings = sqlConnection(kind);
		try (Connection sql = open(settings)) {
			MongoCollection<Document> target = mongo.getDatabase(kind).getCollection("imported");
			target.drop();
			// A query with no table still imports: its single row becomes one document, with the
			// column aliases as field names.
			assertEquals(1, SqlToMongoMigration.importQuery(sql, "SELECT 40 + 2 AS answer, 'x' AS label", target, null));
			List<Document> docs = target.find().into(new ArrayList<>());
			// Read as a Number because the SQL type of 40 + 2, and so the Java type stored, can
			// differ between the two servers.
			assertEquals(42, ((Number) docs.get(0).get("answer")).intValue());
			assertEquals("x", docs.get(0).get("label"));
		}
	}
}

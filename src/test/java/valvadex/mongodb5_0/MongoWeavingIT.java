/*
 * Runs the synchronous and reactive MongoDB drivers against an in-memory server and checks the
 * step lines printed for each command. start() runs once, warms up both clients and then sends all
 * console output into one shared buffer. Each test calls run(), which clears that buffer,
 * optionally opens a trace context on the test thread, runs the commands, and returns the captured
 * lines. Each assertion compares a line with the prefix held in step.
 */
package valvadex.mongodb5_0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import reactor.core.publisher.Mono;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

class MongoWeavingIT {
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static MongoDatabase shop;
	static com.mongodb.reactivestreams.client.MongoCollection<Document> reactiveOrders;
	static String step;

	@BeforeAll
	static void start() {
		MongoServer server = new MongoServer(new MemoryBackend());
		String uri = server.bindAndGetConnectionString();
		step = "step " + uri.substring(10) + "[STANDALONE] | shop {\"";
		shop = MongoClients.create(uri).getDatabase("shop");
		reactiveOrders = com.mongodb.reactivestreams.client.MongoClients.create(uri).getDatabase("shop").getCollection("orders");
		// both clients reach the server before the traced commands
		shop.getCollection("orders").countDocuments();
		Mono.from(reactiveOrders.countDocuments()).block();
		// Redirection happens after the warm-up, so the buffer holds only test output; standard
		// error joins it so the logged failure in the last test is captured too.
		System.setOut(new PrintStream(output, true));
		System.setErr(System.out);
	}

	static List<String> run(boolean traced, int steps, Runnable commands) throws InterruptedException {
		output.reset();
		if (traced) {
			TraceContextManager.start();
		}
		commands.run();
		TraceContextManager.end();
		// an asynchronous step may print after the reply
		for (int i = 0; i < 50 && output.toString().split("step ").length <= steps; i++) {
			Thread.sleep(100);
		}
		// The extra pause lets unexpected late lines arrive, so the size assertions can catch
		// them.
		Thread.sleep(300);
		return output.toString().lines().toList();
	}

	static void assertInsertAndFind(List<String> lines) {
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith(step + "insert\":orders} |  | "));
		assertTrue(lines.get(1).startsWith(step + "find\":orders} |  | "));
	}

	static void find() {
		shop.getCollection("orders").find(new Document("a", 1)).first();
	}

	@Test
	void syncCommandsAreRecordedOnTracedThreadsOnly() throws Exception {
		Runnable insertAndFind = () -> {
			shop.getCollection("orders").insertOne(new Document("a", 1));
			find();
		};
		assertInsertAndFind(run(true, 2, insertAndFind));
		// The same commands without a context must print nothing, so recording depends on the
		// calling thread's context.
		assertEquals(List.of(), run(false, 0, insertAndFind));
	}

	@Test
	void asyncCommandsAreRecordedThroughTheirConnection() throws Exception {
		Runnable insertAndFind = () -> {
			Mono.from(reactiveOrders.insertOne(new Document("a", 2))).block();
			Mono.from(reactiveOrders.find(new Document("a", 2)).first()).block();
		};
		assertInsertAndFind(run(true, 2, insertAndFind));
		assertEquals(List.of(), run(false, 0, insertAndFind));
	}

	@Test
	void paramModeFollowsTheConfiguration() throws Exception {
		System.setProperty("trace_mongodb_param_enabled", "true");
		ConfObserver.run();
		String line = run(true, 1, MongoWeavingIT::find).get(0);
		// The property is cleared before asserting, so a failed assertion cannot leave parameter
		// mode on for other tests.
		System.clearProperty("trace_mongodb_param_enabled");
		ConfObserver.run();
		// In parameter mode the filter value becomes ? in the command text, and the real value
		// appears in the parameter column.
		assertTrue(line.startsWith(step + "find\":orders, \"filter\":?, ") && line.contains("} | {\"a\": 1} | "), line);
		assertTrue(run(true, 1, MongoWeavingIT::find).get(0).startsWith(step + "find\":orders} |  | "));
	}

	@Test
	void eachCommandReportsItsOwnCluster() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		String uri = server.bindAndGetConnectionString();
		// the other cluster selects its server while this command runs
		MongoCollection<Document> other = MongoClients.create(MongoClientSettings.builder().applyConnectionString(new ConnectionString(uri)).addCommandListener(new CommandListener() {
			public void commandStarted(CommandStartedEvent event) {
				find();
			}
		}).build()).getDatabase("shop").getCollection("orders");
		other.countDocuments();
		String line = run(true, 2, other::countDocuments).get(1);
		assertTrue(line.startsWith("step " + uri.substring(10) + "[STANDALONE] | shop {\"aggregate\""), line);
	}

	@Test
	void failedAndEmptyCommandsKeepTheirOutcome() throws Exception {
		List<String> lines = run(true, 1, () -> assertEquals(59, assertThrows(MongoCommandException.class, () -> shop.runCommand(new Document("nosuchcommand", 1))).getErrorCode()));
		assertEquals(1, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith(step + "nosuchcommand\":1} |  | "));
		// the server refuses an empty command itself; recording it fails and is only logged
		lines = run(true, 0, () -> assertThrows(MongoCommandException.class, () -> shop.runCommand(new Document())));
		assertEquals(1, lines.size(), lines.toString());
		// Only the logger's line, which carries the plug-in id prefix, reaches the buffer; no step
		// line is printed.
		assertTrue(lines.get(0).startsWith("[mongodb-5.0] "));
	}
}

package valvadex.agent;

import org.bson.Document;

import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import reactor.core.publisher.Mono;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the agent's host: traced commands through both drivers against an in-memory server.
 */
public class Example {
	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		String uri = server.bindAndGetConnectionString();
		try (var client = MongoClients.create(uri); var reactive = com.mongodb.reactivestreams.client.MongoClients.create(uri)) {
			var orders = client.getDatabase("shop").getCollection("orders");
			var reactiveOrders = reactive.getDatabase("shop").getCollection("orders");
			orders.countDocuments();
			Mono.from(reactiveOrders.countDocuments()).block();
			TraceContextManager.start();
			orders.insertOne(new Document("a", 1));
			orders.find(new Document("a", 1)).first();
			Mono.from(reactiveOrders.insertOne(new Document("a", 2))).block();
			Mono.from(reactiveOrders.find(new Document("a", 2)).first()).block();
			System.setProperty("trace_mongodb_param_enabled", "true");
			ConfObserver.run();
			orders.find(new Document("a", 1)).first();
			TraceContextManager.end();
		}
		server.shutdownNow();
	}
}

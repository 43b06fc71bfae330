package valvadex.agent;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import reactor.core.publisher.Mono;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the agent's host: runs a few commands on a traced thread, through the sync and the
 * reactive-streams drivers, against an in-memory MongoDB server; each command prints one recorded step.
 */
public class Example {
	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		String uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
		try (MongoClient client = MongoClients.create(uri);
				com.mongodb.reactivestreams.client.MongoClient reactive = com.mongodb.reactivestreams.client.MongoClients.create(uri)) {
			MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
			com.mongodb.reactivestreams.client.MongoCollection<Document> reactiveOrders = reactive.getDatabase("shop").getCollection("orders");
			// both clients reach the server before the traced commands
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

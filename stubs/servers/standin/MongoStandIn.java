// Stand-in for the MongoDB server: mongo-java-server (in memory) on 127.0.0.1, port from the
// first argument (default 27017); a JSON seed file as the second argument ({"collection": [documents]})
// is loaded into the database "pg" once it listens.
// Run: java -cp <mongo-java-server class path> stubs/servers/standin/MongoStandIn.java [port] [seed.json]
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		if (args.length > 1) {
			Document seed = Document.parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
			try (MongoClient client = new MongoClient("127.0.0.1", port)) {
				MongoDatabase database = client.getDatabase("pg");
				for (Map.Entry<String, Object> collection : seed.entrySet()) {
					database.getCollection(collection.getKey()).insertMany((List<Document>) collection.getValue());
				}
			}
		}
		System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}

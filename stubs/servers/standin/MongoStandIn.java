// Stand-in for the MongoDB server: mongo-java-server (in memory) on 127.0.0.1, port from the
// first argument (default 27017).
// Run: java -cp <mongo-java-server class path> stubs/servers/standin/MongoStandIn.java [port]
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}

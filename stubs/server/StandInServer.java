// Stand-in for the app's server: HTTP on 127.0.0.1:55555 and the chat relay on 127.0.0.1:55556 over one in-memory store loaded from stubs/server/seed.json; started by tests in-process or on its own with main.
package server;

public class StandInServer {
	public final Store store;
	private final Http http;
	private final ChatRelay relay;

	private StandInServer(String seedPath) throws Exception {
		store = new Store(seedPath);
		relay = new ChatRelay(store);
		try {
			http = new Http(store);
		} catch (Exception e) {
			relay.stop();
			throw e;
		}
		relay.register(http);
		new Accounts(store, http);
		new Contacts(store, http, relay);
		new Counts(store, http);
		new Uploads(store, http);
		new WebPages(store, http);
		new Register(store, http);
		new Complaints(store, http);
		new GroupFilesNotices(store, http);
		new Workflows(store, http, seedPath);
		new WorkflowTasks(store, http, seedPath);
		new Notices(http, seedPath);
		new Attendance(store, http, seedPath);
		new Routine(store, http);
		new OrgAdmin(store, http);
		new Reports(store, http);
		new OutMail(store, http);
		new Documents(store, http, seedPath);
		new WorkRing(store, http, relay);
		new Profile(store, http);
		try {
			Media.start();
		} catch (Exception e) {
			http.stop();
			relay.stop();
			throw e;
		}
		http.start();
	}

	/** Starts on the seed named by the system property standin.seed, by default stubs/server/seed.json (relative to the project root). */
	public static StandInServer start() throws Exception {
		return start(System.getProperty("standin.seed", "stubs/server/seed.json"));
	}

	public static StandInServer start(String seedPath) throws Exception {
		// A server stopped a moment ago may still hold a port while its threads end: try again for 3 s.
		for (int tries = 0;; tries++) {
			try {
				return new StandInServer(seedPath);
			} catch (java.net.BindException e) {
				if (tries == 30)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Closes both ports and every connection; the next start loads the seed again. */
	public void stop() throws InterruptedException {
		http.stop();
		relay.stop();
		Media.stop();
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? args[0] : System.getProperty("standin.seed", "stubs/server/seed.json"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				s.stop();
			} catch (InterruptedException e) {
			}
		}));
		System.out.println("stand-in server: http://127.0.0.1:" + Http.PORT + "/, chat relay 127.0.0.1:" + ChatRelay.PORT
				+ ", users " + s.store.users.keySet());
		Thread.currentThread().join();
	}
}

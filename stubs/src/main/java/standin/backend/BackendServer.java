// Stand-in for the mod's backend on loopback: Supabase (PostgREST and Realtime), Mojang's name lookup, a public-IP echo and the TCP relay.
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * One public port serves REST, Mojang, the public IP and Realtime: a front reads each connection's
 * request line and pipes the connection to the websocket server for /realtime/ paths, otherwise to
 * the HTTP server. The relay listens on its own port. Data lives in an in-memory H2 database
 * (PostgreSQL mode) created from the schema.sql that ships with the mod.
 */
public final class BackendServer implements AutoCloseable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Connection db;
    private final HttpServer http;
    private final Realtime realtime;
    private final ServerSocket front;
    private final ServerSocket relay;
    private final Map<String, Socket> waitingHosts = new HashMap<>();
    private final Map<String, Socket> waitingJoiners = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 54321;
        int relayPort = 40000;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--relay-port" -> relayPort = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        BackendServer server = start(port, relayPort);
        System.out.println("Backend (REST, Realtime, Mojang, public IP) on http://" + LOOPBACK.getHostAddress() + ":" + server.port());
        System.out.println("Relay on " + LOOPBACK.getHostAddress() + ":" + server.relayPort());
    }

    /** Starts everything on loopback; a port of 0 takes a free one. */
    public static BackendServer start(int port, int relayPort) throws Exception {
        return new BackendServer(port, relayPort);
    }

    private BackendServer(int port, int relayPort) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (InputStream in = BackendServer.class.getResourceAsStream("/schema.sql"); Statement st = db.createStatement()) {
            if (in == null) throw new IOException("schema.sql is not on the classpath");
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.replaceAll("--.*", "").isBlank()) st.execute(sql);
            }
        }
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", new Rest(db)::handle);
        http.start();
        realtime = new Realtime(new InetSocketAddress(LOOPBACK, 0));
        front = new ServerSocket(port, 50, LOOPBACK);
        relay = new ServerSocket(relayPort, 50, LOOPBACK);
        acceptLoop(front, this::route);
        acceptLoop(relay, this::pair);
    }

    /** Port of REST, Realtime, Mojang and the public IP. */
    public int port() {
        return front.getLocalPort();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    /** Runs one SQL statement with bound arguments; returns its rows (none for an update). */
    public List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement st = db.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
                List<Map<String, Object>> rows = new ArrayList<>();
                if (st.execute()) {
                    ResultSet rs = st.getResultSet();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        }
    }

    @Override
    public void close() throws Exception {
        front.close();
        relay.close();
        synchronized (waitingHosts) {
            for (Socket s : waitingHosts.values()) s.close();
            for (Socket s : waitingJoiners.values()) s.close();
        }
        http.stop(0);
        realtime.stop(1000);
        synchronized (db) {
            db.close();
        }
    }

    /** Hands the connection to the websocket or HTTP server by its request line, with the client's address added. */
    private void route(Socket client) throws IOException {
        String line = readLine(client.getInputStream());
        if (line == null) {
            client.close();
            return;
        }
        String[] parts = line.split(" ");
        boolean ws = parts.length > 1 && parts[1].startsWith("/realtime/");
        Socket server = new Socket(LOOPBACK, ws ? realtime.port() : http.getAddress().getPort());
        server.getOutputStream().write((line + "\nX-Forwarded-For: " + client.getInetAddress().getHostAddress() + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        pipe(client, server);
    }

    /** The relay: "HOST code" waits for "JOIN code" (or the other way round), then both are piped. */
    private void pair(Socket socket) throws IOException {
        String line = readLine(socket.getInputStream());
        String[] parts = line == null ? new String[0] : line.trim().split("\\s+", 2);
        if (parts.length < 2 || !(parts[0].equals("HOST") || parts[0].equals("JOIN"))) {
            socket.close();
            return;
        }
        boolean host = parts[0].equals("HOST");
        Socket peer;
        synchronized (waitingHosts) {
            peer = (host ? waitingJoiners : waitingHosts).remove(parts[1]);
            if (peer == null) {
                Socket replaced = (host ? waitingHosts : waitingJoiners).put(parts[1], socket);
                if (replaced != null) replaced.close();
                return;
            }
        }
        pipe(socket, peer);
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private static void acceptLoop(ServerSocket server, Handler handler) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException e) {
                            closeQuietly(socket);
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /**
     * Reads up to and without the first \n, one byte at a time, so every byte after the line is
     * still in the socket for whoever reads next. Null at end of stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0 || line.size() > 8192) return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Copies bytes both ways; each way half-closes its end when done, and both close when both are done. */
    private static void pipe(Socket a, Socket b) {
        AtomicInteger open = new AtomicInteger(2);
        for (Socket[] way : new Socket[][] {{a, b}, {b, a}}) {
            daemon(() -> {
                try {
                    way[0].getInputStream().transferTo(way[1].getOutputStream());
                    way[1].shutdownOutput();
                } catch (IOException e) {
                    closeQuietly(a);
                    closeQuietly(b);
                }
                if (open.decrementAndGet() == 0) {
                    closeQuietly(a);
                    closeQuietly(b);
                }
            });
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "backend-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

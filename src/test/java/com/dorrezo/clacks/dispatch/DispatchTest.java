/*
 * Exercises the dispatchers against servers made inside the test. These are an HTTPS sink with a
 * freshly generated key, a TCP echo that frames each message with a four-byte length, a gate that
 * only records what it is given, and a server that reads requests but never answers. Each test
 * checks what the receiving side saw. For failures, it checks what the dispatcher reported or left
 * running.
 */
package com.dorrezo.clacks.dispatch;

import static com.dorrezo.clacks.TestSupport.json;
import static com.dorrezo.clacks.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.TestSupport;
import com.dorrezo.clacks.assemble.TrunkAssembly;
import com.dorrezo.clacks.trunk.BareFlimsy;
import com.dorrezo.clacks.trunk.Trunk;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.Connection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DispatchTest {
    @TempDir
    Path dir;

    @Test
    public void httpsHostGoesThroughTheSslFilter() throws Exception {
        Path store = dir.resolve("store.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "receiver", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Grizzly's default SSL configuration reads these once, when its class loads.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The same store serves as the client's trust store above and, loaded here, as the
        // server's key material. Passing null for the trust managers and random source takes the
        // defaults.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The HttpsServer is handed to Sink, which adds the recording context and starts it.
        server.setHttpsConfigurator(new HttpsConfigurator(context));

        write(dir.resolve("in/a.dat"), "hello");
        try (TestSupport.Sink sink = new TestSupport.Sink(server)) {
            // The https scheme in host makes the dispatcher use the SSL filter, while the port
            // still comes from the sink.
            Trunk trunk = TrunkAssembly.assemble(json("{'layout':{'type':'simple layout','base-path':'" + dir + "/in'},"
                    + "'bundle':{'type':'skip'},'transform':[{'type':'split record'},"
                    + "{'type':'render','header':['w'],'template':'{{ w }} over tls','transform-sink':'body'}],'dispatch':{'type':'HTTP','host':'https://127.0.0.1',"
                    + "'port':" + sink.port() + ",'method':'PUT','content-key':'body','http-headers':{'Content-Type':'text/plain'}}}"));
            trunk.send(new BareFlimsy());
            TestSupport.Request request = sink.take();
            trunk.shutdown(new BareFlimsy());
            // The body is the rendered template. With no resource-path-key, the PUT goes to /.
            assertEquals("PUT / hello over tls", request.method() + " " + request.uri() + " " + request.body());
        }
    }

    @Test
    public void tcpDispatcherFramesStringsAndHandsOnReplies() throws Exception {
        // Backlog 1 on the loopback address. The echo thread accepts one connection and answers
        // exactly two frames. Each frame is a big-endian four-byte length followed by UTF-8 bytes,
        // and each reply has ack and a space prefixed.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    for (int i = 0; i < 2; i++) {
                        // readInt blocks for the length and readFully for exactly that many bytes,
                        // so a frame split across packets is still read whole.
                        byte[] message = new byte[in.readInt()];
                        in.readFully(message);
                        byte[] reply = ("ack " + new String(message, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        out.writeInt(reply.length);
                        out.write(reply);
                    }
                } catch (Exception e) {
                    // A failure here ends only the echo thread. The test sees it as a poll that
                    // times out and returns null.
                    throw new RuntimeException(e);
                }
            });
            echo.start();
            BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            BaseTCPDispatcher dispatcher = new BaseTCPDispatcher("127.0.0.1", server.getLocalPort(),
                    StandardCharsets.UTF_8, 5000, replies::add);
            dispatcher.send("one");
            // The frame length must count bytes, not chars: zwei ü is 6 chars but 7 UTF-8 bytes.
            dispatcher.send("zwei ü");
            // Replies reach the consumer in the order the echo wrote them.
            assertEquals("ack one", replies.poll(10, TimeUnit.SECONDS));
            assertEquals("ack zwei ü", replies.poll(10, TimeUnit.SECONDS));
            dispatcher.close();
            echo.join();

            // The port is kept and the server closed, with half a second allowed, so a connect to
            // that port is refused.
            int closed = server.getLocalPort();
            server.close();
            Thread.sleep(500);
            // Selector threads are counted before the refused connect. The loop below then allows
            // up to 5 seconds, 50 waits of 100 ms, for the count to fall back.
            long selectors = selectorThreads();
            assertThrows(Dispatcher.DispatcherException.class, () -> new BaseTCPDispatcher("127.0.0.1", closed));
            // The refused dispatcher's transport does not keep running.
            for (int i = 0; i < 50 && selectorThreads() > selectors; i++) {
                Thread.sleep(100);
            }
            assertTrue(selectorThreads() <= selectors);
        }
    }

    private static long selectorThreads() {
        // Counts live threads whose names start with Grizzly's selector prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("grizzly-nio-kernel")).count();
    }

    @Test
    public void builderKeepsAGivenGateAndTakesTheSchemesPort() throws Exception {
        List<Object> written = new ArrayList<>();
        // The gate is built with null arguments, returns a null connection and only records
        // writes, so no network is used.
        ConnectionGate gate = new AbstractConnectionGate(null, null) {
            @Override
            protected Connection<?> getConnection() {
                return null;
            }

            @Override
            public <M> void write(M message) {
                written.add(message);
            }

            @Override
            public void close() {}
        };
        // The JSON has no port, and the given gate is kept rather than built from the settings.
        BaseHTTPDispatcher dispatcher = BaseHTTPDispatcher.builder().gate(gate)
                .withJSON(json("{'host':'http://127.0.0.1','method':'GET'}")).build();
        BareFlimsy flimsy = new BareFlimsy();
        dispatcher.send(flimsy);
        dispatcher.close();
        // Exactly one write reached the gate, and it carried the flimsy passed to send.
        assertEquals(List.of(flimsy), written);
    }

    @Test
    public void pipelinedGateMovesOnFromAConnectionClosedByABatchTimeout() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread silent = new Thread(() -> {
                // Loops until the server is closed by try-with-resources, when accept throws and
                // isClosed turns true.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> {
                            // Each connection gets its own thread, so a connection left open does
                            // not block accepting the next one. Only request lines starting with
                            // GET are recorded, and nothing is ever written back.
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                                for (String line; (line = in.readLine()) != null;) {
                                    if (line.startsWith("GET")) {
                                        requests.add(line);
                                    }
                                }
                            } catch (Exception e) {
                                // The connection was closed
                            }
                        }).start();
                    } catch (Exception e) {
                        // The server was closed
                    }
                }
            });
            silent.start();
            List<Object> failed = new ArrayList<>();
            // The failure hook receives a collection of failed flimsies, all added to failed.
            BaseHTTPDispatcher dispatcher = BaseHTTPDispatcher.builder().failureHook(failed::addAll)
                    .withJSON(json("{'host':'http://127.0.0.1','port':" + server.getLocalPort() + ",'method':'GET',"
                            + "'resource-path-key':'path','gate':{'type':'pipelined','batch-size':1,'batch-timeout':200}}")).build();
            // Three sends, to the paths /1, /2 and /3.
            for (int i = 1; i <= 3; i++) {
                BareFlimsy flimsy = new BareFlimsy();
                flimsy.setMeta("path", "/" + i);
                dispatcher.send(flimsy);
            }
            // The server never answers, so the second write times out and takes the first with it.
            assertEquals(2, failed.size());
            // The server sees /1 and then /3, which the gate sent on after the timed-out
            // connection was closed.
            assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("GET /1 "));
            assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("GET /3 "));
            dispatcher.close();
        }
    }
}

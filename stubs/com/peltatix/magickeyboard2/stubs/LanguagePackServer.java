// Stand-in for the language-pack download server (the host InstallLanguageActivity builds its URLs from, pref "languagePackUrl"): serves the files of a folder over HTTP on 127.0.0.1, as the real one serves <version>/<locale>.zip.
package com.peltatix.magickeyboard2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LanguagePackServer {
    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile int holdAfter = -1;
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private volatile boolean noLength;

    public LanguagePackServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL, ending in "/": a file root/a/b is served at url() + "a/b". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Like a stalled link: each response sends its first n bytes, then waits for release(). */
    public void holdAfter(int n) {
        gate = new CountDownLatch(1);
        holdAfter = n;
    }

    /** Like a server that streams its answers: responses carry no content length. */
    public void sendNoLength() {
        noLength = true;
    }

    public void release() {
        holdAfter = -1;
        gate.countDown();
    }

    public void stop() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        int held = holdAfter;
        CountDownLatch waitFor = gate;
        exchange.sendResponseHeaders(200, noLength ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (held >= 0 && held < body.length) {
                out.write(body, 0, held);
                out.flush();
                waitFor.await();
                out.write(body, held, body.length - held);
            } else {
                out.write(body);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

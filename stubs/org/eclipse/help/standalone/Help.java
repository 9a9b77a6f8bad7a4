package org.eclipse.help.standalone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Eclipse help server that the host application installs. "-command start"
 * serves the entries of the help plug-ins' doc.zip files under /help/topic/ on a free port of
 * "-host", and writes "-data"/.metadata/.connection once it listens; "-command shutdown" asks
 * the server of that data folder to stop. Other arguments are ignored.
 */
public final class Help {

    private static final String TOPIC_PATH = "/help/topic/";

    /* Held while the server runs on the data folder. */
    private static FileLock mLock;

    /**
     * Runs the command of the arguments.
     * 
     * @param args The command line, as StatsHelp builds it
     * @throws Exception If the command fails
     */
    public static void main(String[] args) throws Exception {
        File metadata = new File(getArgument(args, "-data"), ".metadata");
        File connection = new File(metadata, ".connection");
        String command = getArgument(args, "-command");
        metadata.mkdirs();
        // the server holds the lock while it runs: a second start exits, and a shutdown sees that
        // a server is there, even one that has not written its connection file yet
        mLock = FileChannel.open(new File(metadata, ".lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock();
        if ("start".equals(command) && (mLock != null)) {
            start(getArgument(args, "-host"), new File(getArgument(args, "-eclipsehome"), "plugins"), connection);
        } else if ("shutdown".equals(command) && (mLock == null)) {
            for (int index = 0; index < 300 && !connection.exists(); index++) {
                Thread.sleep(100);
            }
            Properties properties = new Properties();
            try (InputStream stream = new FileInputStream(connection)) {
                properties.load(stream);
            }
            URL url = new URL("http", properties.getProperty("host"),
                    Integer.parseInt(properties.getProperty("port")), "/help/shutdown");
            ((HttpURLConnection) url.openConnection()).getResponseCode();
        }
    }

    private static void start(String host, File plugins, File connection) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext(TOPIC_PATH, exchange -> showTopic(exchange, plugins));
        server.createContext("/help/shutdown", exchange -> {
            connection.delete();
            respond(exchange, 200, "stopped");
            System.exit(0);
        });
        server.start();
        
        // written whole under another name first, so that a reader never sees a part of it
        File written = new File(connection.getPath() + ".new");
        String text = "host=" + host + "\nport=" + server.getAddress().getPort() + "\n";
        Files.write(written.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(written.toPath(), connection.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /* Answers /help/topic/<plug-in>/<path> with the entry <path> of <plug-in>_<version>/doc.zip. */
    private static void showTopic(HttpExchange exchange, File plugins) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(TOPIC_PATH.length());
        int slash = path.indexOf('/');
        File[] folders = plugins.listFiles();
        if ((slash > 0) && (folders != null)) {
            for (File folder : folders) {
                File doc = new File(folder, "doc.zip");
                if (folder.getName().startsWith(path.substring(0, slash) + "_") && doc.exists()) {
                    try (ZipFile zip = new ZipFile(doc)) {
                        ZipEntry entry = zip.getEntry(path.substring(slash + 1));
                        if (entry != null) {
                            respond(exchange, 200, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                            return;
                        }
                    }
                }
            }
        }
        respond(exchange, 404, "Topic not found: " + path);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private static String getArgument(String[] args, String name) {
        for (int index = 0; index < args.length - 1; index++) {
            if (args[index].equals(name)) {
                return args[index + 1];
            }
        }
        return null;
    }

    private Help() {

    }
}

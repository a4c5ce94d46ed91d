/*
 * Stand-in for the directory's web server (Main.SEND_URL and the picture hosts), which can't be had
 * here. It serves one data folder:
 *   records.txt      one record a line, fields joined by ">" in the order that UpdateActivity reads;
 *   users/, sublist/ the pictures, answered to GET /users/<name> and /sublist/<name> (else 404);
 *   reports.txt      where action=debug appends the posted version and description.
 * A POST to /server.php with action=list answers every record, joined with "%%".
 * The app reaches it through the JVM settings http.proxyHost and http.proxyPort; it routes by path.
 * Run alone: java stubs/directory/DirectoryServer.java PORT FOLDER
 */
package directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryServer {
	private final HttpServer server;
	private final Path folder;

	public DirectoryServer(int port, File folder) throws IOException {
		this.folder = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/server.php") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = readForm(exchange);
			if ("list".equals(form.get("action"))) {
				List<String> records = new ArrayList<String>();
				for (String line : Files.readAllLines(folder.resolve("records.txt"), StandardCharsets.UTF_8))
					if (line.trim().length() > 0)
						records.add(line.trim());
				reply(exchange, 200, String.join("%%", records).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if ("debug".equals(form.get("action"))) {
				String report = form.get("version") + "\n" + form.get("description") + "\n\n";
				Files.write(folder.resolve("reports.txt"), report.getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				reply(exchange, 200, new byte[0]);
				return;
			}
		} else if (path.startsWith("/users/") || path.startsWith("/sublist/")) {
			Path file = folder.resolve(path.substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				reply(exchange, 200, Files.readAllBytes(file));
				return;
			}
		}
		reply(exchange, 404, new byte[0]);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		DirectoryServer server = new DirectoryServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("directory stand-in on 127.0.0.1:" + server.getPort() + " serving " + server.folder);
	}
}

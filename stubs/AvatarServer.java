// Stand-in for the game's server that receives custom avatars (the real one can't be had here).
// It takes DefineAvator's multipart/form-data POST, stores the picture as <dir>/<userId>.jpg
// and prints userId, SessionID and the size it stored.
// Run: java stubs/AvatarServer.java [port, default 8090] [dir, default avatars]

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvatarServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File dir = new File(args.length > 1 ? args[1] : "avatars");
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			// ISO-8859-1 keeps each byte of the picture as one char
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> fields = new HashMap<>();
			for (String part : body.split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(head, 0)));
				if (name.find()) {
					fields.put(name.group(1), part.substring(head + 4, part.length() - 2));
				}
			}
			byte[] picture = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
			File file = new File(dir, fields.get("userId") + ".jpg");
			Files.write(file.toPath(), picture);
			System.out.println("userId=" + fields.get("userId") + " SessionID=" + fields.get("SessionID")
					+ " stored " + picture.length + " bytes in " + file);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("avatar server on 127.0.0.1:" + port + ", storing in " + dir);
	}
}

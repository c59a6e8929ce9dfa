/*
 * Stand-in for the programme server, which can't be had. It is not part of the app: it serves the
 * schedules of a small data file the way the app's sync_url expects, so that LoadService and
 * SyncService have something to download (tests start it on loopback; see the README).
 *
 *   java stubs/ProgrammServer.java [port, default 18734] [data file, default stubs/programms.txt]
 *
 * GET /programm/<channel id> answers the channel's programmes for today and the next days, dated
 * from the current date, as <programme> elements with channel, title, start, stop and desc (times
 * "yyyyMMddHHmmss Z", the format ParserUtils reads). An unknown channel gets an empty list; any
 * other request gets 404 (or 405 for a method other than GET).
 *
 * Data file: one programme a line, "<channel id>|<HH:mm>|<title>|<description>", in time order per
 * channel; '#' starts a comment. A programme runs until the channel's next line starts; a line with
 * an empty title is a close-down (it ends the programme before it and starts none); the day's last
 * programme without a close-down runs until the next day's first one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProgrammServer {

	/** Days served: today and the next two. */
	public static final int DAYS = 3;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

	private ProgrammServer() {
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 18734;
		final Path data = Paths.get(args.length > 1 ? args[1] : "stubs/programms.txt");
		start(port, data);
		System.out.println("Programme server stand-in on http://127.0.0.1:" + port + "/programm/<channel id>");
	}

	/** Starts serving the data file on loopback; stop it with stop(0). */
	public static HttpServer start(int port, Path data) throws IOException {
		final Map<Long, List<String[]>> schedule = read(data);
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, schedule));
		server.start();
		return server;
	}

	/** Lines by channel id: {time of day, title, description}. */
	private static Map<Long, List<String[]>> read(Path data) throws IOException {
		final Map<Long, List<String[]>> schedule = new LinkedHashMap<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			final String[] part = line.split("\\|", -1);
			schedule.computeIfAbsent(Long.parseLong(part[0].trim()), id -> new ArrayList<>())
					.add(new String[] { part[1].trim(), part[2].trim(), part.length > 3 ? part[3].trim() : "" });
		}
		return schedule;
	}

	private static void answer(HttpExchange exchange, Map<Long, List<String[]>> schedule) throws IOException {
		try (exchange) {
			final String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else if (!path.matches("/programm/\\d{1,18}")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				final long channelId = Long.parseLong(path.substring("/programm/".length()));
				final byte[] body = xml(channelId, schedule.getOrDefault(channelId, List.of()))
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		}
	}

	private static String xml(long channelId, List<String[]> lines) {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
		final LocalDate today = LocalDate.now();
		final ZoneId zone = ZoneId.systemDefault();
		for (int day = 0; day < DAYS; day++) {
			for (int i = 0; i < lines.size(); i++) {
				final String[] line = lines.get(i);
				if (line[1].isEmpty()) {
					continue;
				}
				// The next line of the day, or the first one of the next day.
				final boolean last = i + 1 == lines.size();
				final LocalDate stopDate = today.plusDays(last ? day + 1 : day);
				final String stopTime = lines.get(last ? 0 : i + 1)[0];
				final ZonedDateTime start = ZonedDateTime.of(today.plusDays(day), LocalTime.parse(line[0]), zone);
				final ZonedDateTime stop = ZonedDateTime.of(stopDate, LocalTime.parse(stopTime), zone);
				xml.append("  <programme>\n")
						.append("    <channel>").append(channelId).append("</channel>\n")
						.append("    <title>").append(escape(line[1])).append("</title>\n")
						.append("    <start>").append(TIME.format(start)).append("</start>\n")
						.append("    <stop>").append(TIME.format(stop)).append("</stop>\n")
						.append("    <desc>").append(escape(line[2])).append("</desc>\n")
						.append("  </programme>\n");
			}
		}
		return xml.append("</tv>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

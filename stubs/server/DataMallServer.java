// Stand-in for LTA DataMall (http://datamall2.mytransport.sg/ltaodataservice/): answers the app's
// calls from a data file of our own (stubs/server/datamall.json), bus arrivals computed from the clock.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataMallServer {
    private static final String META = "http://datamall2.mytransport.sg/ltaodataservice/$metadata#";
    // A system property, so that every class loader's copy of this class sees the same file.
    private static final String FILE_PROPERTY = "datamall.file";
    private static final ZoneId SGT = ZoneId.of("Asia/Singapore");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final String[] LOADS = {"SEA", "SDA", "LSD"};
    private static final String[] TYPES = {"SD", "DD", "BD"};
    private static final String[] BUS_KEYS = {"OriginCode", "DestinationCode", "EstimatedArrival", "Latitude",
            "Longitude", "VisitNumber", "Load", "Feature", "Type"};

    /**
     * Starts the server on port 80 of the address that the hosts file gives datamall2.mytransport.sg,
     * unless it is already running; it answers on a daemon thread.
     */
    public static void start() throws IOException {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("datamall2.mytransport.sg"), 80), 0);
            server.createContext("/ltaodataservice/", DataMallServer::handle);
            // Started from a daemon thread, whose daemon status the server's thread takes on
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
        } catch (BindException e) {
            // already running
        }
    }

    /** Later answers come from the given data file (same format as stubs/server/datamall.json). */
    public static void setDataFile(String path) {
        System.setProperty(FILE_PROPERTY, path);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("AccountKey");
        String name = exchange.getRequestURI().getPath().substring("/ltaodataservice/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = null;
        int status = 200;
        // Any non-empty AccountKey passes here, whereas DataMall accepts only a key that it has
        // registered.
        if (key == null || key.isEmpty()) {
            status = 401;
        } else {
            try {
                // The rows come from a local JSON file that is read again on each request, not
                // from DataMall's live records.
                JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                        System.getProperty(FILE_PROPERTY, "stubs/server/datamall.json"))), StandardCharsets.UTF_8));
                String head = "{\"odata.metadata\":" + JSONObject.quote(META + name) + ",";
                switch (name) {
                    case "BusStops":
                    case "BusRoutes":
                    case "BusServices":
                        JSONArray all = data.getJSONArray(name), page = new JSONArray();
                        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
                        for (int i = skip; i < Math.min(all.length(), skip + 500); i++) {
                            page.put(all.get(i));
                        }
                        body = head + "\"value\":" + page + "}";
                        break;
                    case "BusArrivalv2":
                        String stop = query.getOrDefault("BusStopCode", "");
                        body = head + "\"BusStopCode\":" + JSONObject.quote(stop) + ",\"Services\":"
                                + arrivals(data, stop, query.get("ServiceNo")) + "}";
                        break;
                    case "TrainServiceAlerts":
                        body = head + "\"value\":" + data.getJSONObject(name) + "}";
                        break;
                    default:
                        status = 404;
                }
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                status = 500;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** One entry per service with a route row at the stop that runs now; its next buses come every frequency minutes from its first bus. */
    private static JSONArray arrivals(JSONObject data, String stopCode, String serviceNo) throws JSONException {
        ZonedDateTime now = ZonedDateTime.now(SGT);
        JSONArray routes = data.getJSONArray("BusRoutes"), services = new JSONArray();
        JSONObject stop = find(data.getJSONArray("BusStops"), "BusStopCode", stopCode, -1);
        double lat = stop == null ? 0 : stop.optDouble("Latitude", 0);
        double lng = stop == null ? 0 : stop.optDouble("Longitude", 0);
        int hhmm = now.getHour() * 100 + now.getMinute();
        String band = hhmm >= 630 && hhmm <= 830 ? "AM_Peak_Freq" : hhmm > 830 && hhmm < 1700 ? "AM_Offpeak_Freq"
                : hhmm >= 1700 && hhmm <= 1900 ? "PM_Peak_Freq" : "PM_Offpeak_Freq";
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            String no = route.getString("ServiceNo");
            if (!route.getString("BusStopCode").equals(stopCode) || serviceNo != null && !serviceNo.equals(no)
                    || !seen.add(no)) {
                continue;
            }
            JSONObject service = find(data.getJSONArray("BusServices"), "ServiceNo", no, route.getInt("Direction"));
            ZonedDateTime[] window = window(route, now);
            String freq = service == null ? "" : service.optString(band).replaceAll("\\D.*", "");
            // Not running now (or no buses in this frequency band): left out of the answer
            if (window == null || freq.isEmpty() || Integer.parseInt(freq) == 0) {
                continue;
            }
            // Arrival times follow a fixed timetable, one bus every frequency minutes from the
            // first bus, whereas DataMall gives live estimates. For example, with a first bus at
            // 0600, a frequency of 10 and now at 0613, k is (780 + 599) / 600 = 2, so the buses
            // come at 0620, 0630 and 0640.
            long step = Integer.parseInt(freq) * 60L;
            long k = (Duration.between(window[0], now).getSeconds() + step - 1) / step;
            // Load, Feature and Type are made up from a hash of the service number, not read from
            // the buses.
            int h = no.hashCode() & 0x7fffffff;
            JSONObject entry = new JSONObject().put("ServiceNo", no).put("Operator", route.optString("Operator"));
            for (int b = 0; b < 3; b++, k++) {
                ZonedDateTime time = window[0].plusSeconds(k * step);
                long minutes = Duration.between(now, time).toMinutes();
                // The position is invented: the latitude moves 0.002 per minute of wait from the
                // stop's, the longitude stays the stop's, and VisitNumber is always 1, whereas
                // DataMall reports where each bus is.
                String[] values = {service.optString("OriginCode"), service.optString("DestinationCode"),
                        time.format(ISO), String.format(Locale.ROOT, "%.6f", lat + minutes * 0.002),
                        String.format(Locale.ROOT, "%.6f", lng), "1", LOADS[(int) ((h + k) % 3)],
                        (h + k) % 4 == 3 ? "" : "WAB", TYPES[(int) ((h / 3 + k) % 3)]};
                JSONObject bus = new JSONObject();
                for (int j = 0; j < BUS_KEYS.length; j++) {
                    bus.put(BUS_KEYS[j], time.isAfter(window[1]) ? "" : values[j]);
                }
                entry.put(b == 0 ? "NextBus" : "NextBus" + (b + 1), bus);
            }
            services.put(entry);
        }
        return services;
    }

    /** The first and last bus of the service day (today's or yesterday's) that holds now, or null. */
    private static ZonedDateTime[] window(JSONObject route, ZonedDateTime now) {
        for (int back = 0; back <= 1; back++) {
            LocalDate day = now.toLocalDate().minusDays(back);
            String type = day.getDayOfWeek() == DayOfWeek.SATURDAY ? "SAT"
                    : day.getDayOfWeek() == DayOfWeek.SUNDAY ? "SUN" : "WD";
            String first = route.optString(type + "_FirstBus"), last = route.optString(type + "_LastBus");
            if (!first.matches("\\d{4}") || !last.matches("\\d{4}")) {
                continue;
            }
            ZonedDateTime from = at(day, first), to = at(day, last);
            if (Integer.parseInt(last) <= 200) {
                to = to.plusDays(1);
            }
            if (!now.isBefore(from) && !now.isAfter(to)) {
                return new ZonedDateTime[]{from, to};
            }
        }
        return null;
    }

    private static ZonedDateTime at(LocalDate day, String hhmm) {
        int t = Integer.parseInt(hhmm);
        return day.atStartOfDay(SGT).plusMinutes(t / 100 * 60 + t % 100);
    }

    private static JSONObject find(JSONArray rows, String key, String value, int direction) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString(key).equals(value)
                    && (direction < 0 || row.optInt("Direction") == direction)) {
                return row;
            }
        }
        return null;
    }
}

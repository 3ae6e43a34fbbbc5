/*
 * Serves the loopback interface with one handler for three paths. /api.php decodes the URL-safe
 * Base64 param value, routes it by type to an app-id key generator, the forecast model or the city
 * geocoder, and answers in unpadded URL-safe Base64. /me returns the city record picked at start
 * as JSON when any non-empty auth value is given, and /en/radar-mobile returns a fixed HTML page.
 * start and stop are synchronized over the static server and ipCity fields, and start must run
 * first because handle reads ipCity. Forecast values depend only on coordinates and the requested
 * times, and any RuntimeException while answering becomes a 400 reply.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for outside services that can't be had here: the app's weather server
 * (api.weather-service.example/api.php, which fronts a forecast service, a geocoder and a key for
 * IP location), the IP-location service (ipfind.co/me) and the radar web page
 * (maps.example/en/radar-mobile). It listens on 127.0.0.1 and does the work itself: forecasts come
 * from a plain, deterministic model of its own (place and time), places from the small table of
 * real cities below. It is not the real service and its data is not real weather.
 * Run: java server.WeatherStandInServer PORT [IP-location city]
 */
public class WeatherStandInServer {
    /** name | region (admin level 1) | country | country code | lat | lng | IANA timezone */
    static final String[] CITIES = {
            "Hanoi|Hanoi|Vietnam|VN|21.0285|105.8542|Asia/Ho_Chi_Minh",
            "Ho Chi Minh City|Ho Chi Minh City|Vietnam|VN|10.8231|106.6297|Asia/Ho_Chi_Minh",
            "London|England|United Kingdom|GB|51.5074|-0.1278|Europe/London",
            "Paris|Île-de-France|France|FR|48.8566|2.3522|Europe/Paris",
            "Berlin|Berlin|Germany|DE|52.5200|13.4050|Europe/Berlin",
            "Madrid|Community of Madrid|Spain|ES|40.4168|-3.7038|Europe/Madrid",
            "Rome|Lazio|Italy|IT|41.9028|12.4964|Europe/Rome",
            "Moscow|Moscow|Russia|RU|55.7558|37.6173|Europe/Moscow",
            "Cairo|Cairo Governorate|Egypt|EG|30.0444|31.2357|Africa/Cairo",
            "Lagos|Lagos|Nigeria|NG|6.5244|3.3792|Africa/Lagos",
            "Nairobi|Nairobi County|Kenya|KE|-1.2921|36.8219|Africa/Nairobi",
            "Johannesburg|Gauteng|South Africa|ZA|-26.2041|28.0473|Africa/Johannesburg",
            "Dubai|Dubai|United Arab Emirates|AE|25.2048|55.2708|Asia/Dubai",
            "Mumbai|Maharashtra|India|IN|19.0760|72.8777|Asia/Kolkata",
            "New Delhi|Delhi|India|IN|28.6139|77.2090|Asia/Kolkata",
            "Bangkok|Bangkok|Thailand|TH|13.7563|100.5018|Asia/Bangkok",
            "Singapore|Singapore|Singapore|SG|1.3521|103.8198|Asia/Singapore",
            "Beijing|Beijing|China|CN|39.9042|116.4074|Asia/Shanghai",
            "Tokyo|Tokyo|Japan|JP|35.6762|139.6503|Asia/Tokyo",
            "Seoul|Seoul|South Korea|KR|37.5665|126.9780|Asia/Seoul",
            "Sydney|New South Wales|Australia|AU|-33.8688|151.2093|Australia/Sydney",
            "Auckland|Auckland|New Zealand|NZ|-36.8485|174.7633|Pacific/Auckland",
            "New York|New York|United States|US|40.7128|-74.0060|America/New_York",
            "Chicago|Illinois|United States|US|41.8781|-87.6298|America/Chicago",
            "Los Angeles|California|United States|US|34.0522|-118.2437|America/Los_Angeles",
            "Anchorage|Alaska|United States|US|61.2181|-149.9003|America/Anchorage",
            "Toronto|Ontario|Canada|CA|43.6532|-79.3832|America/Toronto",
            "Mexico City|Mexico City|Mexico|MX|19.4326|-99.1332|America/Mexico_City",
            "São Paulo|São Paulo|Brazil|BR|-23.5505|-46.6333|America/Sao_Paulo",
            "Buenos Aires|Buenos Aires|Argentina|AR|-34.6037|-58.3816|America/Argentina/Buenos_Aires",
            "Reykjavik|Capital Region|Iceland|IS|64.1466|-21.9426|Atlantic/Reykjavik",
    };

    private static HttpServer server;
    private static String[] ipCity;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Weather stand-in server on http://127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public static synchronized int start(int port, String ipCityName) throws IOException {
        ipCity = CITIES[0].split("\\|");
        if (ipCityName != null) {
            List<String[]> found = search(ipCityName);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("no city in the table: " + ipCityName);
            }
            ipCity = found.get(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherStandInServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.equals("/api.php")) {
                String body = api(new String(Base64.getUrlDecoder().decode(queryValue(query, "param")),
                        StandardCharsets.UTF_8));
                send(ex, 200, "text/plain", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(body.getBytes(StandardCharsets.UTF_8)));
            } else if (path.equals("/me")) {
                String key = queryValue(query, "auth");
                if (key.isEmpty()) {
                    send(ex, 401, "application/json", "{\"error\":\"missing auth key\"}");
                    return;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                // Every caller gets the same place, chosen at start (the first table row unless a
                // city name was given), and only ip_address comes from the request, whereas a real
                // IP-location lookup varies with the caller's address.
                m.put("ip_address", ex.getRemoteAddress().getAddress().getHostAddress());
                m.put("country_code", ipCity[3]);
                m.put("city", ipCity[0]);
                m.put("region", ipCity[1]);
                m.put("country", ipCity[2]);
                m.put("latitude", Double.parseDouble(ipCity[4]));
                m.put("longitude", Double.parseDouble(ipCity[5]));
                m.put("timezone", ipCity[6]);
                send(ex, 200, "application/json", json(m));
            } else if (path.equals("/en/radar-mobile")) {
                send(ex, 200, "text/html", RADAR_PAGE);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The value of name in a query string ("" when absent), percent-decoded. */
    static String queryValue(String query, String name) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith(name + "=")) {
                    return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    /** Answers one decoded proxy parameter string: version=1&type=N&app_id=...&request=URL. */
    static String api(String params) {
        int at = params.indexOf("request=");
        if (at < 0) {
            throw new IllegalArgumentException("no request");
        }
        String request = params.substring(at + "request=".length());
        String type = queryValue(params.substring(0, at), "type");
        String appId = queryValue(params.substring(0, at), "app_id");
        if (type.equals("1")) {
            return UUID.nameUUIDFromBytes(("ipfind:" + appId).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
        }
        if (type.equals("2") || type.equals("5")) {
            String[] p = request.substring(request.lastIndexOf('/') + 1).split(",");
            double lat = Double.parseDouble(p[0]);
            double lon = Double.parseDouble(p[1]);
            return type.equals("2") ? forecast(lat, lon, Instant.now().getEpochSecond(), false)
                    : forecast(lat, lon, Long.parseLong(p[2]), true);
        }
        if (type.equals("4")) {
            String inner = request.contains("?") ? request.substring(request.indexOf('?') + 1) : "";
            List<Object> results = new ArrayList<>();
            String latlng = queryValue(inner, "latlng");
            if (!latlng.isEmpty()) {
                String[] p = latlng.split(",");
                // A reverse lookup always gives exactly one result, the nearest table city by
                // great-circle angle at any distance, where the Google Geocoding API normally
                // returns several results at different levels.
                String[] c = nearest(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("formatted_address", c[0] + ", " + c[1] + ", " + c[2]);
                r.put("address_components", List.of(component(c[0], c[0], "locality"),
                        component(c[1], c[1], "administrative_area_level_1"),
                        component(c[2], c[3], "country")));
                r.put("geometry", geometry(c));
                results.add(r);
            } else {
                // A forward lookup matches only text inside a table city's "name, country", so an
                // empty or unmatched address yields ZERO_RESULTS, and these results carry no
                // address_components.
                for (String[] c : search(queryValue(inner, "address"))) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("formatted_address", c[0] + ", " + c[2]);
                    r.put("geometry", geometry(c));
                    results.add(r);
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("results", results);
            m.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
            return json(m);
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("long_name", longName);
        m.put("short_name", shortName);
        m.put("types", List.of(type, "political"));
        return m;
    }

    private static Map<String, Object> geometry(String[] c) {
        Map<String, Object> loc = new LinkedHashMap<>();
        loc.put("lat", Double.parseDouble(c[4]));
        loc.put("lng", Double.parseDouble(c[5]));
        return Map.of("location", loc);
    }

    /** Cities whose "name, country" contains the text, case-insensitively. */
    static List<String[]> search(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String row : CITIES) {
            String[] c = row.split("\\|");
            if (!q.isEmpty() && (c[0] + ", " + c[2]).toLowerCase(Locale.ROOT).contains(q)) {
                found.add(c);
            }
        }
        return found;
    }

    static String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (String row : CITIES) {
            String[] c = row.split("\\|");
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(c[4]));
            double dl = Math.toRadians(Double.parseDouble(c[5]) - lon);
            double d = Math.acos(Math.max(-1, Math.min(1,
                    Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl))));
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    // ---- forecast model: °F, mph, in/h, hPa, fractions, epoch seconds ----

    /**
     * Type 2 (atTime false): currently at t, 48 hours from the current hour, 8 days from local
     * midnight. Type 5 (atTime true): currently at t, the 24 hours of the local day holding t.
     */
    static String forecast(double lat, double lon, long t, boolean atTime) {
        // The zone, offset and day boundaries come from the nearest table city rather than from
        // the true time zone of the point, so a place near a zone border can get its neighbour's
        // zone.
        String tz = nearest(lat, lon)[6];
        ZoneId zone = ZoneId.of(tz);
        LocalDate day = Instant.ofEpochSecond(t).atZone(zone).toLocalDate();
        long midnight = day.atStartOfDay(zone).toEpochSecond();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", lat);
        m.put("longitude", lon);
        m.put("timezone", tz);
        m.put("offset", TimeZone.getTimeZone(tz).getOffset(t * 1000L) / 3600000.0);
        m.put("currently", hour(lat, lon, t));
        List<Object> hours = new ArrayList<>();
        long first = atTime ? midnight : t - Math.floorMod(t, 3600);
        for (int i = 0; i < (atTime ? 24 : 48); i++) {
            hours.add(hour(lat, lon, first + i * 3600L));
        }
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < (atTime ? 1 : 8); i++) {
            days.add(day(lat, lon, day.plusDays(i), day.plusDays(i).atStartOfDay(zone).toEpochSecond()));
        }
        m.put("hourly", Map.of("data", hours));
        m.put("daily", Map.of("data", days));
        return json(m);
    }

    /** The model's state at epoch second t, metric: tempC, humidity, cloud, windMs, ... */
    private static double[] state(double lat, double lon, long t) {
        long seed = Double.doubleToLongBits(Math.round(lat * 100) / 100.0) * 31
                + Double.doubleToLongBits(Math.round(lon * 100) / 100.0);
        double hours = t / 3600.0;
        double doy = Math.floorMod(t, 31556952L) / 86400.0;   // day of the year, approximately
        double solarHour = Math.floorMod((long) ((t + lon * 240) / 60), 1440) / 60.0;
        double absLat = Math.abs(lat);
        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.25) * 0.17 * absLat * Math.signum(lat);
        double cloud = Math.min(1, Math.max(0, 1.3 * smooth(seed + 1, hours / 9) - 0.2));
        double daily = (2 + 3 * (1 - cloud)) * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double tempC = 28 - 0.4 * Math.max(0, absLat - 10) + season + daily + 10 * (smooth(seed, hours / 36) - 0.5);
        double humidity = Math.min(1, Math.max(0.2, 0.5 + 0.4 * cloud + 0.1 * (1 - absLat / 60)
                - 0.04 * daily));
        double wind = smooth(seed + 2, hours / 12);
        double windMs = 0.5 + 9 * wind * wind + 1.5 * cloud;
        double bearing = 360 * smooth(seed + 3, hours / 24);
        double pressure = 1022 - 18 * cloud + 4 * (smooth(seed + 4, hours / 48) - 0.5);
        double ozone = 260 + 60 * smooth(seed + 5, hours / 72) + 20 * absLat / 90;
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365.25);
        double phi = Math.toRadians(lat);
        double sinElev = Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        double uv = Math.max(0, 12 * Math.pow(Math.max(0, sinElev), 1.5) * (1 - 0.7 * cloud));
        double prob = Math.min(1, Math.max(0, (cloud - 0.65) / 0.35));
        double intensityIn = prob > 0.3 ? prob * prob * 0.12 : 0;
        return new double[]{tempC, humidity, cloud, windMs, bearing, pressure, ozone, uv, prob, intensityIn,
                sinElev};
    }

    private static Map<String, Object> hour(double lat, double lon, long t) {
        double[] s = state(lat, lon, t);
        double tempC = s[0], rh = s[1];
        double gamma = Math.log(rh) + 17.62 * tempC / (243.12 + tempC);
        double dewC = 243.12 * gamma / (17.62 - gamma);
        double vapour = rh * 6.105 * Math.exp(17.27 * tempC / (237.7 + tempC));
        double apparentC = tempC + 0.33 * vapour - 0.70 * s[3] - 4.00;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", t);
        String[] sky = sky(tempC, s, s[10] > 0);
        m.put("summary", sky[0]);
        m.put("icon", sky[1]);
        m.put("precipIntensity", round(s[9], 4));
        m.put("precipProbability", round(s[8], 2));
        if (s[8] > 0) {
            m.put("precipType", precipType(tempC));
        }
        m.put("temperature", round(tempC * 9 / 5 + 32, 2));
        m.put("apparentTemperature", round(apparentC * 9 / 5 + 32, 2));
        m.put("dewPoint", round(dewC * 9 / 5 + 32, 2));
        m.put("humidity", round(rh, 2));
        m.put("pressure", round(s[5], 1));
        m.put("windSpeed", round(s[3] * 2.23694, 2));
        m.put("windBearing", (long) s[4]);
        m.put("cloudCover", round(s[2], 2));
        m.put("uvIndex", Math.round(s[7]));
        m.put("ozone", round(s[6], 1));
        return m;
    }

    private static String precipType(double tempC) {
        return tempC <= 0 ? "snow" : tempC <= 2 ? "sleet" : "rain";
    }

    /** Dark Sky style summary and icon. */
    private static String[] sky(double tempC, double[] s, boolean dayTime) {
        String part = dayTime ? "-day" : "-night";
        if (s[9] > 0) {
            String type = precipType(tempC);
            String word = type.equals("rain") ? "Rain" : type.equals("snow") ? "Snow" : "Sleet";
            return new String[]{s[9] < 0.02 ? "Light " + word : s[9] > 0.08 ? "Heavy " + word : word, type};
        }
        String[] sky;
        if (s[3] * 2.23694 > 20) {
            sky = new String[]{"Windy", "wind"};
        } else if (s[1] > 0.95 && s[2] > 0.6) {
            sky = new String[]{"Foggy", "fog"};
        } else if (s[2] > 0.75) {
            sky = new String[]{"Overcast", "cloudy"};
        } else if (s[2] > 0.4) {
            sky = new String[]{"Mostly Cloudy", "partly-cloudy" + part};
        } else if (s[2] > 0.15) {
            sky = new String[]{"Partly Cloudy", "partly-cloudy" + part};
        } else {
            sky = new String[]{"Clear", "clear" + part};
        }
        if (s[1] >= 0.9 && tempC >= 20) {
            sky[0] = "Humid and " + sky[0];
        }
        return sky;
    }

    private static Map<String, Object> day(double lat, double lon, LocalDate date, long start) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, appMax = -Double.MAX_VALUE;
        double[] sums = new double[8];
        double prob = 0, uv = 0;
        Map<String, Object> wettest = null, noon = null;
        for (int i = 0; i < 24; i++) {
            Map<String, Object> h = hour(lat, lon, start + i * 3600L);
            double temp = (Double) h.get("temperature");
            min = Math.min(min, temp);
            max = Math.max(max, temp);
            appMax = Math.max(appMax, (Double) h.get("apparentTemperature"));
            String[] keys = {"precipIntensity", "dewPoint", "humidity", "pressure", "windSpeed", "cloudCover",
                    "ozone"};
            for (int k = 0; k < keys.length; k++) {
                sums[k] += (Double) h.get(keys[k]);
            }
            uv = Math.max(uv, (Long) h.get("uvIndex"));
            if ((Double) h.get("precipProbability") > prob) {
                prob = (Double) h.get("precipProbability");
                wettest = h;
            }
            if (i == 13) {
                noon = h;
            }
        }
        Map<String, Object> pick = wettest != null && (Double) wettest.get("precipIntensity") > 0 ? wettest : noon;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", start);
        m.put("summary", pick.get("summary"));
        m.put("icon", ((String) pick.get("icon")).replace("-night", "-day"));
        // Sunrise and sunset from the solar declination and the equation of time.
        double doy = date.getDayOfYear();
        double b = 2 * Math.PI * (doy - 81) / 364;
        double eqTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365);
        double cosHa = (Math.cos(Math.toRadians(90.833)) - Math.sin(Math.toRadians(lat)) * Math.sin(decl))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(decl));
        double haMinutes = 4 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        long utcMidnight = date.toEpochDay() * 86400L;
        double noonMinutes = 720 - 4 * lon - eqTime;
        m.put("sunriseTime", utcMidnight + Math.round((noonMinutes - haMinutes) * 60));
        m.put("sunsetTime", utcMidnight + Math.round((noonMinutes + haMinutes) * 60));
        m.put("moonPhase", round(((start + 43200 - 947182440L) / 86400.0 / 29.530588853) % 1, 2));
        m.put("precipIntensity", round(sums[0] / 24, 4));
        m.put("precipProbability", prob);
        if (prob > 0) {
            m.put("precipType", wettest.get("precipType"));
        }
        m.put("temperatureMin", min);
        m.put("temperatureMax", max);
        m.put("apparentTemperatureMax", appMax);
        m.put("dewPoint", round(sums[1] / 24, 2));
        m.put("humidity", round(sums[2] / 24, 2));
        m.put("pressure", round(sums[3] / 24, 1));
        m.put("windSpeed", round(sums[4] / 24, 2));
        m.put("windBearing", noon.get("windBearing"));
        m.put("cloudCover", round(sums[5] / 24, 2));
        m.put("uvIndex", (long) uv);
        m.put("ozone", round(sums[6] / 24, 1));
        return m;
    }

    /** Value noise in [0,1), smooth in x: cosine interpolation between hashed integer points. */
    private static double smooth(long seed, double x) {
        long i = (long) Math.floor(x);
        double f = (1 - Math.cos(Math.PI * (x - i))) / 2;
        return hash(seed, i) * (1 - f) + hash(seed, i + 1) * f;
    }

    private static double hash(long seed, long i) {
        long z = seed * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    // ---- minimal JSON writer: maps, lists, strings, numbers ----

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object v : (List<?>) o) {
                sb.append(sep);
                write(sb, v);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            sb.append(((Double) o).longValue());
        } else {
            sb.append(o);
        }
    }

    /** The radar page: shows the chosen place, overlay and metric, and defines the W object. */
    private static final String RADAR_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Radar</title></head>"
            + "<body style=\"margin:0;background:#1e3a5f;color:#fff;font:16px sans-serif\">"
            + "<div id=\"map\" style=\"padding:24px\"></div><script>"
            + "var q=new URLSearchParams(location.search);"
            + "var S={lat:+q.get('lat')||0,lng:+q.get('lng')||0,overlay:q.get('overlay')||'',metric:{}};"
            + "function draw(){document.getElementById('map').textContent='Radar (stand-in): '+S.overlay"
            + "+(S.metric[S.overlay]?' ['+S.metric[S.overlay]+']':'')+' at '+S.lat.toFixed(4)+', '+S.lng.toFixed(4);}"
            + "var W={store:{set:function(k,v){S[k]=v;draw();}},"
            + "overlays:new Proxy({},{get:function(o,id){return{setMetric:function(m){S.metric[id]=m;draw();}};}}),"
            + "maps:{setView:function(p){S.lat=+p[0];S.lng=+p[1];draw();}}};"
            + "draw();</script></body></html>";
}

/*
 * Stand-in for the app's API server, which can't be had here. It answers every endpoint the app's
 * api/ classes call, plus the seating chart page SeatingChartActivity loads, from its own seed data
 * (stubs/data/seed.json, loaded fresh on each start) and from earlier calls; its state lives in
 * memory. It listens on loopback only. Written from the app's callers and models.
 * Run alone with the README's command, from the project folder so that the client id and secret
 * are read from src/main/assets/settings.properties (default port 18642). In a test: ApiServer server = ApiServer.start(port); ... server.stop();
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public class ApiServer {
    public static final int DEFAULT_PORT = 18642;
    /** Read at start for the client id and secret the app sends; the seed's pair is used without it. */
    static final String SETTINGS_FILE = "src/main/assets/settings.properties";
    /** Overrides the seed's token lifetime (seconds) when set. */
    public static final String TOKEN_LIFETIME_PROPERTY = "standin.tokenLifetimeSeconds";

    private final HttpServer http;
    private final String clientId;
    private final String clientSecret;
    private final int searchLimit;
    private volatile long tokenLifetimeSeconds;

    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, JsonObject> activities = new HashMap<>();
    private final Map<String, JsonObject> instances = new HashMap<>();
    private final Map<String, JsonObject> gateways = new HashMap<>();
    private final Map<String, JsonObject> partners = new HashMap<>();
    private final Map<String, JsonObject> organizations = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> holdTokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextOrderId = 5001;

    private static final class Session {
        final JsonObject user;
        final long expiresAt;

        Session(JsonObject user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    /** An answer other than 200, with its JSON body. */
    private static final class Reply extends Exception {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();

        String param(String name) {
            String value = query.get(name);
            return value != null ? value : form.get(name);
        }
    }

    // ---------------------------------------------------------------- start / stop / settings

    private ApiServer(int port, JsonObject seed) throws IOException {
        JsonObject client = seed.getAsJsonObject("client");
        Properties settings = new Properties();
        Path settingsPath = Paths.get(SETTINGS_FILE);
        if (Files.isRegularFile(settingsPath)) {
            try (Reader reader = Files.newBufferedReader(settingsPath, StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        clientId = settings.getProperty("client_id", str(client, "client_id"));
        clientSecret = settings.getProperty("client_secret", str(client, "client_secret"));
        searchLimit = seed.get("ticket_search_limit").getAsInt();
        tokenLifetimeSeconds = Long.getLong(TOKEN_LIFETIME_PROPERTY, seed.get("token_lifetime_seconds").getAsLong());
        load(seed);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(null); // one dispatcher thread: requests are handled one after another
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with a fresh copy of the seed. */
    public static ApiServer start(int port) throws IOException {
        InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json not found on the class path (stubs/data)");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ApiServer(port, new JsonParser().parse(reader).getAsJsonObject());
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Lifetime of tokens issued from now on; expires_in tells the app the same. */
    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public long getTokenLifetimeSeconds() {
        return tokenLifetimeSeconds;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = start(port);
        System.out.println("API stand-in listening on " + server.getUrl());
        new CountDownLatch(1).await();
    }

    /** Indexes the seed and flattens each order's tickets into the ticket list. */
    private void load(JsonObject seed) {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject());
        }
        index(seed.getAsJsonArray("payment_gateways"), gateways);
        index(seed.getAsJsonArray("partners"), partners);
        index(seed.getAsJsonArray("organizations"), organizations);
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            events.put(str(event, "id"), event);
            for (JsonElement a : event.getAsJsonArray("activities")) {
                JsonObject activity = a.getAsJsonObject();
                activity.addProperty("event_id", str(event, "id"));
                activities.put(str(activity, "id"), activity);
                for (JsonElement i : activity.getAsJsonArray("instances")) {
                    JsonObject instance = i.getAsJsonObject();
                    instance.addProperty("event_id", str(event, "id"));
                    instance.addProperty("activity_id", str(activity, "id"));
                    instances.put(str(instance, "id"), instance);
                }
            }
        }
        for (JsonElement o : seed.getAsJsonArray("orders")) {
            JsonObject order = o.getAsJsonObject();
            JsonObject event = events.get(str(order, "event_id"));
            JsonArray seedTickets = (JsonArray) order.remove("tickets");
            orders.add(order);
            order.addProperty("full_name", str(order, "first_name") + " " + str(order, "last_name"));
            int n = 0;
            for (JsonElement t : seedTickets) {
                JsonObject s = t.getAsJsonObject();
                JsonObject type = byId(event.getAsJsonArray("ticket_types"), str(s, "type"));
                tickets.add(newTicket(order, event, type, byId(type.getAsJsonArray("prices"), str(s, "price")),
                        str(s, "instance"), str(s, "aitt"), str(s, "name"), str(s, "seat"), ++n, bool(s, "redeemed")));
            }
        }
    }

    private JsonObject newTicket(JsonObject order, JsonObject event, JsonObject type, JsonObject price,
                                 String instanceId, String aittId, String name, String seat, int n, boolean redeemed) {
        JsonObject t = new JsonObject();
        t.addProperty("id", str(order, "id") + "-" + n);
        t.addProperty("name", name != null ? name : str(order, "full_name"));
        t.addProperty("price", money(dec(price, "price")));
        t.addProperty("redeemed", redeemed);
        t.addProperty("ticket_type", type.getAsJsonArray("prices").size() > 1
                ? str(type, "name") + " (" + str(price, "name") + ")" : str(type, "name"));
        t.addProperty("promo_code", str(order, "promo_code"));
        t.addProperty("paid_date", str(order, "paid_date"));
        t.addProperty("seat_label", seat);
        t.addProperty("order_id", str(order, "id"));
        t.addProperty("event_id", str(event, "id"));
        t.addProperty("activity_id", str(instances.get(instanceId), "activity_id"));
        t.addProperty("activity_instance_id", instanceId);
        t.addProperty("activity_instance_ticket_type_id", aittId);
        t.addProperty("ticket_type_id", str(type, "id"));
        t.addProperty("ticket_type_price_id", str(price, "id"));
        return t;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request r = parse(exchange);
            if (r.path.startsWith("/seats/mobile/")) {
                // Loaded by the WebView, which sends no access token.
                sendBytes(exchange, 200, "text/html; charset=utf-8", seatingChart(r).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (r.path.equals("/token/trusted")) {
                requireMethod(r, "POST");
                send(exchange, 200, token(r));
                return;
            }
            Session session = authenticate(r);
            send(exchange, 200, route(r, session));
        } catch (Reply reply) {
            send(exchange, reply.status, reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, error("server_error", String.valueOf(e)));
        }
    }

    private JsonElement route(Request r, Session session) throws Reply {
        switch (r.method + " " + r.path) {
            case "GET /users/checkin_events.json": return checkinEvents();
            case "GET /events/activities.json": return eventActivities(r);
            case "GET /activities/instances.json": return activityInstances(r);
            case "GET /tickets/redeemed.json": return redeemedCount(r);
            case "GET /partners/details.json": return partnerDetails(r);
            case "GET /organizations/details.json": return organizationDetails(r);
            case "GET /users/event_permissions.json": return eventPermissions(r, session);
            case "GET /events/charities.json": return eventCharities(r);
            case "GET /tickets/search.json": return ticketSearch(r);
            case "GET /orders/search.json": return orderSearch(r);
            case "GET /orders/tickets.json": return orderTickets(r);
            case "PUT /tickets/status.json": return ticketStatus(r);
            case "GET /ticket_types/data.json": return ticketTypes(r);
            case "POST /orders/calculate.json": return calculate(r);
            case "POST /orders/create.json": return createOrder(r);
            default: throw new Reply(404, error("not_found", "No endpoint " + r.method + " " + r.path));
        }
    }

    // ---------------------------------------------------------------- sign-in and tokens

    private JsonElement token(Request r) throws Reply {
        if (!"password".equals(r.form.get("grant_type"))) {
            throw new Reply(400, error("unsupported_grant_type", "Only grant_type=password is supported"));
        }
        if (!clientId.equals(r.form.get("client_id")) || !clientSecret.equals(r.form.get("client_secret"))) {
            throw new Reply(401, error("invalid_client", "The client credentials are invalid"));
        }
        for (JsonObject user : users) {
            if (str(user, "username").equalsIgnoreCase(String.valueOf(r.form.get("username")))
                    && str(user, "password").equals(r.form.get("password"))) {
                long lifetime = tokenLifetimeSeconds;
                String accessToken = randomHex(20);
                sessions.put(accessToken, new Session(user, System.currentTimeMillis() + lifetime * 1000L));
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", accessToken);
                // The refresh token is random and stored nowhere, and token() accepts only
                // grant_type=password, so a refresh request gets unsupported_grant_type. An OAuth
                // 2 server instead accepts a refresh token it issued in a refresh_token grant.
                answer.addProperty("refresh_token", randomHex(20));
                answer.addProperty("token_type", "bearer");
                answer.addProperty("expires_in", lifetime);
                return answer;
            }
        }
        throw new Reply(400, error("invalid_grant", "Invalid username or password"));
    }

    private Session authenticate(Request r) throws Reply {
        String token = r.param("access_token");
        if (token == null || token.isEmpty()) {
            throw new Reply(401, error("invalid_token", "The access token is missing"));
        }
        Session session = sessions.get(token);
        if (session == null) {
            throw new Reply(401, error("invalid_token", "The access token is unknown"));
        }
        if (System.currentTimeMillis() >= session.expiresAt) {
            throw new Reply(401, error("invalid_token", "The access token has expired"));
        }
        return session;
    }

    // ---------------------------------------------------------------- events and dashboard

    private JsonElement checkinEvents() {
        JsonArray list = new JsonArray();
        for (JsonObject event : events.values()) {
            list.add(pick(event, "id", "name", "start_formatted", "dateless", "partner_id", "organization_id",
                    "modernism", "registration_timer", "required_fields"));
        }
        return answer(list);
    }

    private JsonElement eventActivities(Request r) throws Reply {
        JsonObject event = event(r.param("event_id"));
        boolean skipInstances = "1".equals(r.param("skip_instances"));
        JsonArray list = new JsonArray();
        for (JsonElement a : event.getAsJsonArray("activities")) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("Activity", pick(a.getAsJsonObject(), "id", "name", "summary", "details"));
            wrapper.add("ActivityInstance", skipInstances ? new JsonArray() : instancesOf(a.getAsJsonObject()));
            list.add(wrapper);
        }
        JsonObject data = new JsonObject();
        data.add("activities", list);
        return answer(data);
    }

    private JsonElement activityInstances(Request r) throws Reply {
        JsonObject activity = activities.get(r.param("activity_id"));
        if (activity == null) {
            throw notFound("activity_not_found", "No activity " + r.param("activity_id"));
        }
        return answer(instancesOf(activity));
    }

    private JsonArray instancesOf(JsonObject activity) {
        JsonArray list = new JsonArray();
        for (JsonElement i : activity.getAsJsonArray("instances")) {
            JsonObject instance = i.getAsJsonObject();
            JsonObject out = pick(instance, "id", "event_id", "activity_id", "start", "start_formatted", "end",
                    "date_summary", "venue");
            if (instance.has("venue")) {
                out.addProperty("event_venue_id", str(instance.getAsJsonObject("venue"), "id"));
            }
            JsonArray aitts = new JsonArray();
            if (instance.has("ticket_types")) {
                for (JsonElement t : instance.getAsJsonArray("ticket_types")) {
                    JsonObject aitt = pick(t.getAsJsonObject(), "id", "ticket_type_id", "max_allowed", "auto_register",
                            "selective_register");
                    aitt.addProperty("activity_instance_id", str(instance, "id"));
                    aitts.add(aitt);
                }
            }
            out.add("ActivityInstanceTicketType", aitts);
            list.add(out);
        }
        return list;
    }

    private JsonElement redeemedCount(Request r) throws Reply {
        event(r.param("event_id"));
        int total = 0;
        int redeemed = 0;
        for (JsonObject t : ticketsOf(r.param("event_id"), r.param("activity_id"), r.param("activity_instance_id"))) {
            total++;
            if (bool(t, "redeemed")) {
                redeemed++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("redeemed", redeemed);
        data.addProperty("total", total);
        data.addProperty("percent", total == 0 ? 0D : (double) redeemed / total);
        return answer(data);
    }

    private JsonElement partnerDetails(Request r) throws Reply {
        JsonObject partner = partners.get(r.param("id"));
        if (partner == null) {
            throw notFound("partner_not_found", "No partner " + r.param("id"));
        }
        JsonObject data = new JsonObject();
        data.add("Partner", partner);
        return answer(data);
    }

    /** The organization and its payment gateway (the partner's when the organization has none). */
    private JsonElement organizationDetails(Request r) throws Reply {
        JsonObject org = organizations.get(r.param("id"));
        if (org == null) {
            throw notFound("organization_not_found", "No organization " + r.param("id"));
        }
        int eventCount = 0;
        for (JsonObject event : events.values()) {
            eventCount += str(org, "id").equals(str(event, "organization_id")) ? 1 : 0;
        }
        JsonObject out = pick(org, "id", "type", "name", "active", "partner_id", "payment_gateway_id", "use_payment_intents");
        out.addProperty("event_count", eventCount);
        JsonObject data = new JsonObject();
        data.add("Organization", out);
        data.add("PaymentGateway", gatewayOf(org));
        return answer(data);
    }

    private JsonObject gatewayOf(JsonObject org) {
        String gatewayId = str(org, "payment_gateway_id");
        if (gatewayId == null && partners.containsKey(str(org, "partner_id"))) {
            gatewayId = str(partners.get(str(org, "partner_id")), "payment_gateway_id");
        }
        return gatewayId == null ? null : gateways.get(gatewayId);
    }

    private JsonElement eventPermissions(Request r, Session session) throws Reply {
        event(r.param("event_id"));
        return answer(session.user.getAsJsonObject("permissions"));
    }

    private JsonElement eventCharities(Request r) throws Reply {
        JsonObject event = event(r.param("event_id"));
        JsonArray list = new JsonArray();
        if (event.has("charities")) {
            for (JsonElement c : event.getAsJsonArray("charities")) {
                JsonObject wrapper = new JsonObject();
                wrapper.add("Charity", c);
                list.add(wrapper);
            }
        }
        return answer(list);
    }

    // ---------------------------------------------------------------- check-in lookups

    /** ticket_id_exact: the ticket with that id; ticket_id: ids containing the text, or amount_exceeded. */
    private JsonElement ticketSearch(Request r) {
        String exact = r.param("ticket_id_exact");
        String part = r.param("ticket_id");
        JsonArray list = new JsonArray();
        for (JsonObject t : ticketsOf(r.param("event_id"), null, null)) {
            String id = str(t, "id");
            if (exact != null ? id.equalsIgnoreCase(exact.trim())
                    : part != null && id.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT))) {
                list.add(ticketMap(t));
            }
        }
        if (exact == null && list.size() > searchLimit) {
            JsonObject tooMany = error("amount_exceeded", list.size() + " tickets match; at most " + searchLimit
                    + " are listed. Please narrow the search.");
            return tooMany;
        }
        return list;
    }

    private JsonElement orderSearch(Request r) {
        String eventId = r.param("event_id");
        if (r.param("order_id") != null) {
            JsonArray list = new JsonArray();
            for (JsonObject order : orders) {
                if (str(order, "event_id").equals(eventId) && str(order, "id").equalsIgnoreCase(r.param("order_id").trim())) {
                    JsonArray orderTickets = ticketMaps(ticketsOfOrder(order, null));
                    JsonObject map = orderMap(order, orderTickets.size());
                    map.add("tickets", orderTickets);
                    list.add(map);
                }
            }
            return list;
        }
        // Text search: orders whose name, email or id contains the text (with their tickets of the
        // instance), plus loose tickets whose holder name or id contains it.
        String text = String.valueOf(r.param("search")).trim().toLowerCase(Locale.ROOT);
        String instanceId = emptyToNull(r.param("activity_instance_id"));
        JsonArray foundOrders = new JsonArray();
        Set<String> listedOrders = new HashSet<>();
        for (JsonObject order : orders) {
            if (!str(order, "event_id").equals(eventId) || !(contains(order, "full_name", text)
                    || contains(order, "email", text) || contains(order, "id", text))) {
                continue;
            }
            List<JsonObject> orderTickets = ticketsOfOrder(order, instanceId);
            if (orderTickets.isEmpty()) {
                continue;
            }
            JsonObject wrapper = new JsonObject();
            wrapper.add("Order", orderMap(order, orderTickets.size()));
            wrapper.add("Ticket", ticketMaps(orderTickets));
            foundOrders.add(wrapper);
            listedOrders.add(str(order, "id"));
        }
        JsonArray looseTickets = new JsonArray();
        for (JsonObject t : ticketsOf(eventId, null, instanceId)) {
            if (!listedOrders.contains(str(t, "order_id")) && (contains(t, "name", text) || contains(t, "id", text))) {
                looseTickets.add(ticketMap(t));
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", foundOrders);
        data.add("tickets", looseTickets);
        return answer(data);
    }

    private JsonElement orderTickets(Request r) {
        for (JsonObject order : orders) {
            if (str(order, "event_id").equals(r.param("event_id")) && str(order, "id").equals(r.param("order_id"))) {
                return ticketMaps(ticketsOfOrder(order, null));
            }
        }
        return new JsonArray();
    }

    private JsonElement ticketStatus(Request r) {
        String status = r.param("status");
        JsonObject ticket = null;
        for (JsonObject t : ticketsOf(r.param("event_id"), null, null)) {
            if (str(t, "id").equals(r.param("ticket_id"))) {
                ticket = t;
            }
        }
        if (ticket == null) {
            return response(false, "ticket_not_found", "Ticket " + r.param("ticket_id") + " was not found for this event",
                    new JsonArray());
        }
        JsonArray data = new JsonArray();
        if (!"redeemed".equals(status) && !"available".equals(status)) {
            data.add(ticketMap(ticket));
            return response(false, "invalid_status", "Unknown status " + status, data);
        }
        if ("redeemed".equals(status) && bool(ticket, "redeemed")) {
            data.add(ticketMap(ticket));
            return response(false, "already_redeemed", "This ticket has already been redeemed", data);
        }
        ticket.addProperty("redeemed", "redeemed".equals(status));
        data.add(ticketMap(ticket));
        return response(true, "", "", data);
    }

    private List<JsonObject> ticketsOf(String eventId, String activityId, String instanceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tickets) {
            if (str(t, "event_id").equals(eventId)
                    && (emptyToNull(activityId) == null || activityId.equals(str(t, "activity_id")))
                    && (emptyToNull(instanceId) == null || instanceId.equals(str(t, "activity_instance_id")))) {
                list.add(t);
            }
        }
        return list;
    }

    private List<JsonObject> ticketsOfOrder(JsonObject order, String instanceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tickets) {
            if (str(t, "order_id").equals(str(order, "id"))
                    && (instanceId == null || instanceId.equals(str(t, "activity_instance_id")))) {
                list.add(t);
            }
        }
        return list;
    }

    /** A ticket as the app's TSATicket reads it (every value a string, redeemed a boolean). */
    private static JsonObject ticketMap(JsonObject t) {
        return pick(t, "id", "name", "price", "redeemed", "ticket_type", "promo_code", "paid_date", "seat_label",
                "order_id", "activity_id", "activity_instance_id");
    }

    private static JsonArray ticketMaps(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject t : list) {
            out.add(ticketMap(t));
        }
        return out;
    }

    private static JsonObject orderMap(JsonObject order, int ticketCount) {
        JsonObject map = pick(order, "id", "email", "promo_code", "full_name", "paid_date");
        map.addProperty("ticket_count", String.valueOf(ticketCount));
        map.addProperty("eventID", str(order, "event_id"));
        return map;
    }

    // ---------------------------------------------------------------- sales

    private JsonElement ticketTypes(Request r) throws Reply {
        JsonObject event = event(r.param("event_id"));
        JsonArray items = new JsonArray();
        for (JsonElement e : event.getAsJsonArray("ticket_types")) {
            JsonObject type = e.getAsJsonObject();
            JsonObject item = pick(type, "id", "name", "description", "total_available", "quantity_min", "quantity_max",
                    "tickets_per", "tickets_per_description", "sales_availability", "ticket_visibility",
                    "seating_category_key", "prices");
            item.addProperty("ticket_count", sold(event, str(type, "id")));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("ticket_types", items);
        data.add("currency", event.get("currency"));
        data.add("currency_symbol", event.get("currency_symbol"));
        return answer(data);
    }

    private int sold(JsonObject event, String typeId) {
        int count = 0;
        for (JsonObject t : ticketsOf(str(event, "id"), null, null)) {
            if (typeId.equals(str(t, "ticket_type_id"))) {
                count++;
            }
        }
        return count;
    }

    /** One requested ticket line of the app's "tickets" JSON, resolved against the seed. */
    private static final class Line {
        JsonObject type;
        JsonObject price;
        int quantity;
        String instanceId;
        String aittId;
        List<String> seatLabels = new ArrayList<>();
    }

    /** Prices, promo, fees and charity of a request; cash selects the cash fees. */
    private final class Quote {
        final JsonObject event;
        final List<Line> lines = new ArrayList<>();
        final JsonArray ticketRows = new JsonArray();
        final JsonArray charityRows = new JsonArray();
        final JsonArray details = new JsonArray();
        BigDecimal total;
        String promoCode;
        JsonObject charity;
        BigDecimal charityAmount = BigDecimal.ZERO;

        Quote(JsonObject event, String ticketsJson, String promo, boolean cash, String charityId, String charityValue,
              String defaultInstanceId) throws Reply {
            this.event = event;
            String symbol = str(event, "currency_symbol");
            BigDecimal subtotal = BigDecimal.ZERO.setScale(2);
            int count = 0;
            for (JsonElement e : parseArray(ticketsJson, "tickets")) {
                Line line = line(e.getAsJsonObject(), defaultInstanceId);
                lines.add(line);
                BigDecimal each = dec(line.price, "price");
                BigDecimal amount = each.multiply(BigDecimal.valueOf(line.quantity)).setScale(2, RoundingMode.HALF_UP);
                subtotal = subtotal.add(amount);
                count += line.quantity;
                JsonObject row = new JsonObject();
                row.addProperty("text", line.quantity + " x " + str(line.type, "name")
                        + (line.type.getAsJsonArray("prices").size() > 1 ? " (" + str(line.price, "name") + ")" : "")
                        + (line.seatLabels.isEmpty() ? "" : " " + String.join(",", line.seatLabels)));
                row.addProperty("value", symbol + money(amount));
                row.addProperty("quantity", line.quantity);
                row.addProperty("price_each", money(each));
                row.addProperty("ticket_type", str(line.type, "name"));
                row.addProperty("name", str(line.price, "name"));
                ticketRows.add(row);
            }
            if (emptyToNull(charityId) != null && emptyToNull(charityValue) != null) {
                charity = event.has("charities") ? byId(event.getAsJsonArray("charities"), charityId) : null;
                charityAmount = parseMoney(charityValue, "charity_amount");
                if (charity == null || charityAmount.signum() < 0) {
                    throw new Reply(400, response(false, "invalid_charity", "Unknown charity or negative amount", null));
                }
                if (charityAmount.signum() > 0) {
                    JsonObject row = pick(charity, "id", "name");
                    row.addProperty("value", symbol + money(charityAmount));
                    charityRows.add(row);
                }
            }
            BigDecimal discount = BigDecimal.ZERO.setScale(2);
            JsonObject found = findPromo(event, promo);
            total = subtotal;
            details.add(lineItem("subtotal", "Subtotal", subtotal, symbol));
            if (found != null) {
                promoCode = str(found, "code");
                discount = found.has("percent")
                        ? subtotal.multiply(dec(found, "percent")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                        : dec(found, "amount").min(subtotal);
                details.add(lineItem("promo", "Promo code " + promoCode, discount.negate(), symbol));
                total = total.subtract(discount);
            }
            JsonObject fees = event.has("fees") ? event.getAsJsonObject("fees").getAsJsonObject(cash ? "cash" : "card") : null;
            if (fees != null) {
                BigDecimal fee = dec(fees, "per_ticket").multiply(BigDecimal.valueOf(count))
                        .add(subtotal.subtract(discount).multiply(dec(fees, "percent")).divide(BigDecimal.valueOf(100)))
                        .setScale(2, RoundingMode.HALF_UP);
                if (fee.signum() > 0) {
                    details.add(lineItem("fees", cash ? "Service fee (cash)" : "Service fee (card)", fee, symbol));
                    total = total.add(fee);
                }
            }
            if (event.has("custom_fees") && count > 0) {
                for (JsonElement c : event.getAsJsonArray("custom_fees")) {
                    JsonObject custom = c.getAsJsonObject();
                    BigDecimal fee = dec(custom, "per_ticket").multiply(BigDecimal.valueOf(count)).setScale(2, RoundingMode.HALF_UP);
                    details.add(lineItem("custom_fee_" + str(custom, "id"), str(custom, "name"), fee, symbol));
                    total = total.add(fee);
                }
            }
            total = total.add(charityAmount).setScale(2, RoundingMode.HALF_UP);
            details.add(lineItem("total", "Total", total, symbol));
        }

        private Line line(JsonObject entry, String defaultInstanceId) throws Reply {
            Line line = new Line();
            line.type = byId(event.getAsJsonArray("ticket_types"), str(entry, "ticket_type_id"));
            line.price = line.type == null ? null : byId(line.type.getAsJsonArray("prices"), str(entry, "ticket_type_price_id"));
            try {
                line.quantity = Integer.parseInt(str(entry, "quantity").trim());
            } catch (RuntimeException e) {
                line.quantity = 0;
            }
            if (line.price == null || line.quantity <= 0) {
                throw new Reply(400, response(false, "invalid_ticket", "Unknown ticket type, price or quantity: " + entry, null));
            }
            line.aittId = emptyToNull(str(entry, "activity_instance_ticket_type_id"));
            line.instanceId = emptyToNull(str(entry, "activity_instance_id"));
            if (line.instanceId == null) {
                line.instanceId = emptyToNull(defaultInstanceId);
            }
            if (line.aittId != null) {
                JsonObject instance = instances.get(line.instanceId);
                JsonObject aitt = instance == null || !instance.has("ticket_types") ? null
                        : byId(instance.getAsJsonArray("ticket_types"), line.aittId);
                if (aitt == null || !str(aitt, "ticket_type_id").equals(str(line.type, "id"))) {
                    throw new Reply(400, response(false, "invalid_ticket", "Ticket type " + str(line.type, "id")
                            + " is not sold for instance " + line.instanceId, null));
                }
            }
            String labels = emptyToNull(str(entry, "seat_labels"));
            if (labels != null) {
                for (String label : labels.split(",")) {
                    if (!label.trim().isEmpty()) {
                        line.seatLabels.add(label.trim());
                    }
                }
            }
            return line;
        }

        /** Prefill for events with a registration timer: the timer end, the promo code and the lines per AITT. */
        JsonObject prefill(String prefillJson) {
            String timer = null;
            JsonElement previous = parseLenient(prefillJson);
            if (previous != null && previous.isJsonObject() && previous.getAsJsonObject().has("Timer")) {
                timer = emptyToNull(str(previous.getAsJsonObject(), "Timer"));
            }
            if (timer == null || parseUtc(timer) == null) {
                long minutes = event.has("registration_timer_minutes") ? event.get("registration_timer_minutes").getAsLong() : 15;
                timer = utc(new Date(System.currentTimeMillis() + minutes * 60000L));
            }
            JsonObject prefill = new JsonObject();
            prefill.addProperty("Timer", timer);
            JsonObject order = new JsonObject();
            order.addProperty("PromoCode", promoCode == null ? "" : promoCode);
            prefill.add("Order", order);
            for (Line line : lines) {
                if (line.aittId == null) {
                    continue;
                }
                JsonObject instance = instances.get(line.instanceId);
                JsonObject entry = new JsonObject();
                entry.addProperty("activity_instance_ticket_type_id", line.aittId);
                entry.addProperty("activity_instance_id", line.instanceId);
                entry.addProperty("activity_instance_date_time", str(instance, "start"));
                entry.addProperty("activity_name", str(activities.get(str(instance, "activity_id")), "name"));
                entry.addProperty("ticket_type_id", str(line.type, "id"));
                entry.addProperty("ticket_type_name", str(line.type, "name"));
                entry.addProperty("ticket_type_price_id", str(line.price, "id"));
                entry.addProperty("ticket_type_price_name", str(line.price, "name"));
                entry.addProperty("price_each", money(dec(line.price, "price")));
                entry.addProperty("quantity", String.valueOf(line.quantity));
                entry.addProperty("ticket_quantity", String.valueOf(line.quantity));
                entry.addProperty("auto_register", "0");
                entry.addProperty("selective_register", "1");
                prefill.add(line.aittId, entry);
            }
            return prefill;
        }
    }

    private JsonElement calculate(Request r) throws Reply {
        JsonObject event = event(r.param("event_id"));
        Quote quote = new Quote(event, r.param("tickets"), r.param("promo_code"), "1".equals(r.param("cash")),
                r.param("charity_id"), r.param("charity_amount"), null);
        JsonObject data = new JsonObject();
        data.add("tickets", quote.ticketRows);
        data.add("charities", quote.charityRows);
        data.add("details", quote.details);
        if (bool(event, "registration_timer")) {
            data.add("prefill", quote.prefill(r.param("prefill")));
        }
        return answer(data);
    }

    /**
     * Checks the order against a fresh card quote (the app proposes the card total), the payment
     * fields of the event's gateway (or cash), the required fields, availability, seats and the
     * registration timer; then stores the order and its tickets.
     */
    private JsonElement createOrder(Request r) throws Reply {
        JsonObject event = event(r.param("event_id"));
        JsonElement parsedOrder = parseLenient(r.param("order"));
        if (parsedOrder == null || !parsedOrder.isJsonObject()) {
            throw new Reply(400, response(false, "invalid_order", "The order field must be a JSON object", null));
        }
        JsonObject order = parsedOrder.getAsJsonObject();
        String instanceId = r.param("activity_instance_id");
        JsonObject instance = instances.get(instanceId);
        if (instance == null || !str(instance, "event_id").equals(str(event, "id"))) {
            return response(false, "invalid_instance", "No activity instance " + instanceId + " for this event", null);
        }
        Quote card = new Quote(event, r.param("tickets"), str(order, "promo_code"), false, str(order, "charity_id"),
                str(order, "charity_amount"), instanceId);
        boolean cash = bool(order, "cash");
        Quote charged = cash ? new Quote(event, r.param("tickets"), str(order, "promo_code"), true,
                str(order, "charity_id"), str(order, "charity_amount"), instanceId) : card;

        if (card.lines.isEmpty() && card.charityAmount.signum() == 0) {
            return response(false, "empty_order", "The order has no tickets and no donation", null);
        }
        BigDecimal proposed;
        try {
            proposed = new BigDecimal(String.valueOf(r.param("proposed_total")).trim());
        } catch (NumberFormatException e) {
            proposed = null;
        }
        if (proposed == null || proposed.compareTo(card.total) != 0) {
            return response(false, "total_mismatch", "Proposed total " + r.param("proposed_total")
                    + " does not match the order total " + money(card.total), null);
        }
        for (JsonElement f : event.getAsJsonArray("required_fields")) {
            String field = f.getAsString().equals("email_address") ? "email" : f.getAsString();
            if (emptyToNull(str(order, field)) == null || str(order, field).trim().isEmpty()) {
                return response(false, "missing_field", "The field " + field + " is required", null);
            }
        }
        String paymentMethod = cash ? "cash" : paymentMethod(event, order);
        if (paymentMethod == null) {
            return response(false, "payment_failed", "The payment details for the event's gateway are missing", null);
        }
        if (bool(event, "registration_timer")) {
            JsonElement prefill = parseLenient(r.param("prefill"));
            Date ends = prefill != null && prefill.isJsonObject() ? parseUtc(str(prefill.getAsJsonObject(), "Timer")) : null;
            if (ends != null && ends.before(new Date())) {
                return response(false, "timer_expired", "The registration time for this order has expired", null);
            }
        }
        Map<String, Integer> wanted = new HashMap<>();
        Set<String> seatsWanted = new HashSet<>();
        for (Line line : card.lines) {
            String typeId = str(line.type, "id");
            wanted.merge(typeId, line.quantity, Integer::sum);
            int available = line.type.get("total_available").getAsInt();
            if (available > 0 && sold(event, typeId) + wanted.get(typeId) > available) {
                return response(false, "sold_out", str(line.type, "name") + " is sold out", null);
            }
            if (line.type.has("seating_category_key") && line.type.get("seating_category_key").getAsInt() > 0) {
                String problem = checkSeats(event, line, str(order, "seats_reservation_token"), seatsWanted);
                if (problem != null) {
                    return response(false, "seat_unavailable", problem, null);
                }
            }
        }

        JsonObject stored = new JsonObject();
        stored.addProperty("id", String.valueOf(nextOrderId++));
        stored.addProperty("event_id", str(event, "id"));
        stored.addProperty("first_name", str(order, "first_name"));
        stored.addProperty("last_name", str(order, "last_name"));
        stored.addProperty("full_name", (nonNull(str(order, "first_name")) + " " + nonNull(str(order, "last_name"))).trim());
        stored.addProperty("email", str(order, "email"));
        stored.addProperty("promo_code", card.promoCode);
        stored.addProperty("paid_date", utc(new Date()));
        stored.addProperty("total", money(charged.total));
        stored.addProperty("payment_method", paymentMethod);
        if (card.charity != null) {
            stored.addProperty("charity_id", str(card.charity, "id"));
            stored.addProperty("charity_amount", money(card.charityAmount));
        }
        orders.add(stored);
        int n = 0;
        List<JsonObject> created = new ArrayList<>();
        for (Line line : card.lines) {
            for (int i = 0; i < line.quantity; i++) {
                String seat = i < line.seatLabels.size() ? line.seatLabels.get(i) : null;
                JsonObject t = newTicket(stored, event, line.type, line.price, line.instanceId, line.aittId, null, seat, ++n, false);
                tickets.add(t);
                created.add(t);
            }
        }
        JsonObject data = orderMap(stored, created.size());
        data.addProperty("total", str(stored, "total"));
        data.addProperty("payment_method", paymentMethod);
        data.add("tickets", ticketMaps(created));
        return response(true, "", "", data);
    }

    /** The payment fields the event's gateway needs (CheckoutActivity/TSASaleOrder.getSubmitOrderMap). */
    private String paymentMethod(JsonObject event, JsonObject order) {
        JsonObject gateway = gatewayOf(organizations.get(str(event, "organization_id")));
        String type = gateway == null ? "" : str(gateway, "type").toUpperCase(Locale.ROOT);
        // Only the presence of the gateway's fields is checked here: the Stripe token, the
        // Authorize.Net data value and descriptor, or the card number are never sent to any
        // gateway. So no card is charged and no payment is ever declined, unlike a live charge
        // through Stripe or Authorize.Net, which can fail.
        switch (type) {
            case "STRIPE":
                return emptyToNull(str(order, "token")) != null ? "stripe" : null;
            case "AUTHNET":
                return emptyToNull(str(order, "authNetDataValue")) != null
                        && emptyToNull(str(order, "authNetDataDescriptor")) != null ? "authnet" : null;
            default:
                return emptyToNull(str(order, "cc_number")) != null ? "card" : null;
        }
    }

    private String checkSeats(JsonObject event, Line line, String reservationToken, Set<String> seatsWanted) {
        if (reservationToken == null || !holdTokens.contains(reservationToken)) {
            return "The seat reservation token is unknown";
        }
        if (line.seatLabels.size() != line.quantity) {
            return "Expected " + line.quantity + " seats for " + str(line.type, "name") + " but got " + line.seatLabels;
        }
        JsonArray categorySeats = event.getAsJsonObject("seats").getAsJsonArray(line.type.get("seating_category_key").getAsString());
        for (String label : line.seatLabels) {
            if (!categorySeats.contains(new JsonPrimitive(label)) || seatSold(event, label) || !seatsWanted.add(label)) {
                return "Seat " + label + " is not available";
            }
        }
        return null;
    }

    private boolean seatSold(JsonObject event, String label) {
        for (JsonObject t : ticketsOf(str(event, "id"), null, null)) {
            if (label.equals(str(t, "seat_label"))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- seating chart page

    /**
     * /seats/mobile/{eventId}[/{holdToken}]: one button per seat, sold seats disabled. The page
     * keeps the globals the app's injected script reads (chart.reservationToken, ticketTypePrices,
     * ticketTypeCategories) and calls the global seatSelected/seatDeselected, which that script
     * replaces with ones that reach the AndroidCall bridge.
     */
    private String seatingChart(Request r) throws Reply {
        String[] parts = r.path.substring("/seats/mobile/".length()).split("/");
        JsonObject event = events.get(parts[0]);
        if (event == null || !event.has("seats")) {
            throw new Reply(404, error("not_found", "No seating chart for event " + parts[0]));
        }
        String hold = parts.length > 1 && holdTokens.contains(parts[1]) ? parts[1] : "hold-" + randomHex(8);
        holdTokens.add(hold);
        String symbol = str(event, "currency_symbol");
        JsonArray prices = new JsonArray();
        JsonObject categories = new JsonObject();
        JsonArray seats = new JsonArray();
        for (JsonElement e : event.getAsJsonArray("ticket_types")) {
            JsonObject type = e.getAsJsonObject();
            if (!type.has("seating_category_key") || type.get("seating_category_key").getAsInt() <= 0) {
                continue;
            }
            String key = type.get("seating_category_key").getAsString();
            JsonObject price = type.getAsJsonArray("prices").get(0).getAsJsonObject();
            for (JsonElement p : type.getAsJsonArray("prices")) {
                prices.add(pick(p.getAsJsonObject(), "id", "name", "price"));
            }
            JsonObject category = new JsonObject();
            category.addProperty("ticket_type_id", str(type, "id"));
            categories.add(key, category);
            for (JsonElement s : event.getAsJsonObject("seats").getAsJsonArray(key)) {
                String label = s.getAsString();
                JsonObject seat = new JsonObject();
                seat.addProperty("uuid", str(event, "id") + "-" + label);
                seat.addProperty("label", label);
                JsonObject labels = new JsonObject();
                labels.addProperty("own", label.contains("-") ? label.substring(label.indexOf('-') + 1) : label);
                labels.addProperty("parent", label.contains("-") ? label.substring(0, label.indexOf('-')) : "");
                labels.addProperty("displayedLabel", label);
                seat.add("labels", labels);
                JsonObject cat = new JsonObject();
                cat.addProperty("label", str(type, "name"));
                cat.addProperty("key", key);
                JsonObject pricing = new JsonObject();
                pricing.addProperty("formattedPrice", symbol + money(dec(price, "price")));
                cat.add("pricing", pricing);
                cat.addProperty("accessible", false);
                seat.add("category", cat);
                seat.addProperty("sold", seatSold(event, label));
                JsonObject choice = new JsonObject();
                choice.addProperty("ticketType", str(price, "name"));
                choice.addProperty("price", money(dec(price, "price")));
                choice.addProperty("formattedPrice", symbol + money(dec(price, "price")));
                seat.add("choice", choice);
                seats.add(seat);
            }
        }
        JsonObject chart = new JsonObject();
        chart.addProperty("reservationToken", hold);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Seats</title><style>body{font-family:sans-serif}button{margin:4px;padding:12px;min-width:64px;"
                + "border:0;background:#1565c0;color:#fff}button.picked{background:#2e7d32}button:disabled{background:#9e9e9e}"
                + "</style></head><body><h3 id=\"title\"></h3><div id=\"seats\"></div><script>\n"
                + "var chart=" + script(chart) + ";\nvar ticketTypePrices=" + script(prices) + ";\n"
                + "var ticketTypeCategories=" + script(categories) + ";\nvar seats=" + script(seats) + ";\n"
                + "var picked={};\n"
                + "function seatSelected(seat,ticketType){}\nfunction seatDeselected(seat,ticketType){}\n"
                + "function toggle(i,b){var s=seats[i];if(picked[s.uuid]){delete picked[s.uuid];b.className='';"
                + "seatDeselected(s,s.choice);}else{picked[s.uuid]=true;b.className='picked';seatSelected(s,s.choice);}}\n"
                + "document.getElementById('title').textContent=" + script(new JsonPrimitive(str(event, "name"))) + ";\n"
                + "seats.forEach(function(s,i){var b=document.createElement('button');b.id='seat-'+s.label;"
                + "b.textContent=s.label+' '+s.category.pricing.formattedPrice;b.disabled=s.sold;"
                + "b.onclick=function(){toggle(i,b);};document.getElementById('seats').appendChild(b);});\n"
                + "</script></body></html>\n";
    }

    private static String script(JsonElement json) {
        return json.toString().replace("</", "<\\/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = exchange.getRequestURI().getPath();
        decode(exchange.getRequestURI().getRawQuery(), r.query);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(body.toString(StandardCharsets.UTF_8), r.form);
            }
        }
        return r;
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void requireMethod(Request r, String method) throws Reply {
        if (!method.equals(r.method)) {
            throw new Reply(405, error("method_not_allowed", r.path + " takes " + method));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    private JsonObject event(String id) throws Reply {
        JsonObject event = events.get(id);
        if (event == null) {
            throw notFound("event_not_found", "No event " + id);
        }
        return event;
    }

    private static Reply notFound(String code, String description) {
        return new Reply(404, response(false, code, description, null));
    }

    /** The TSAApiResponse envelope. */
    private static JsonObject response(boolean success, String code, String description, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty("code", code);
        out.addProperty("description", description);
        out.add("data", data);
        return out;
    }

    private static JsonObject answer(JsonElement data) {
        return response(true, "", "", data);
    }

    private static JsonObject error(String error, String description) {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("error_description", description);
        return out;
    }

    private static JsonObject lineItem(String key, String text, BigDecimal amount, String symbol) {
        JsonObject item = new JsonObject();
        item.addProperty("key", key);
        item.addProperty("text", text);
        item.addProperty("value", (amount.signum() < 0 ? "-" : "") + symbol + money(amount.abs()));
        item.addProperty("amount", amount.setScale(2, RoundingMode.HALF_UP));
        return item;
    }

    private static JsonObject findPromo(JsonObject event, String code) {
        if (code == null || !event.has("promo_codes")) {
            return null;
        }
        for (JsonElement p : event.getAsJsonArray("promo_codes")) {
            if (str(p.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject source, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (source.has(key)) {
                out.add(key, source.get(key));
            }
        }
        return out;
    }

    private static void index(JsonArray list, Map<String, JsonObject> into) {
        for (JsonElement e : list) {
            into.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
    }

    private static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "1".equals(e.getAsString()) || "true".equalsIgnoreCase(e.getAsString()));
    }

    private static BigDecimal dec(JsonObject o, String key) {
        return new BigDecimal(str(o, key));
    }

    private static boolean contains(JsonObject o, String key, String lowerText) {
        String value = str(o, key);
        return !lowerText.isEmpty() && value != null && value.toLowerCase(Locale.ROOT).contains(lowerText);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s.trim();
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal parseMoney(String value, String field) throws Reply {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new Reply(400, response(false, "invalid_request", field + " is not a number: " + value, null));
        }
    }

    private static JsonElement parseLenient(String json) {
        try {
            return json == null ? null : new JsonParser().parse(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray parseArray(String json, String field) throws Reply {
        JsonElement parsed = parseLenient(json);
        if (parsed == null || parsed.isJsonNull()) {
            return new JsonArray();
        }
        if (!parsed.isJsonArray()) {
            throw new Reply(400, response(false, "invalid_request", field + " must be a JSON list", null));
        }
        return parsed.getAsJsonArray();
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String utc(Date date) {
        return utcFormat().format(date);
    }

    private static Date parseUtc(String text) {
        try {
            return text == null ? null : utcFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}

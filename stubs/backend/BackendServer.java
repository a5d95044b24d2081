// Stand-in for the app's backend server: the form API at /api/Form (basic auth), placeholder PNGs at /images/<name>.png
// and plain HTML pages at /pages/<name>, on the JDK's HttpServer, with in-memory state seeded from stubs/backend/seed.json.
package backend;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app POSTs {@code company_id} and {@code key} (a JSON string with {@code action}) to /api/Form and reads
 * {@code {"Result": bool, "Data": ..., "Error": [{"ErrorCode", "ErrorMessage"}]}}. Settings (system properties):
 * {@code backend.port} (default 80, or the first argument of main), {@code backend.seed} (default
 * stubs/backend/seed.json; the images are read from the folder "images" beside it), {@code backend.androidVersion}
 * (read on every APP_VERSION call; default the seed's androidVersion) and {@code backend.failing} (an action that
 * is answered 503, as by a server that is down; read on every call).
 */
public final class BackendServer {
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("olive:olive-api".getBytes(StandardCharsets.UTF_8));
    static final String COMPANY_ID = "0001";
    /** Non-ASCII goes out as \\uXXXX escapes, so the answer reads the same whatever charset the client assumes. */
    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
    static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final ObjectNode db;          // the seed tree, changed in place by the actions
    private final Path images;
    private final List<Map<String, Object>> pushes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    /** An answer with Result false. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        ApiError(String code, String message) { super(message); this.code = code; }
    }

    private BackendServer(Path seed) throws IOException {
        db = (ObjectNode) JSON.readTree(Files.readAllBytes(seed));
        images = seed.toAbsolutePath().getParent().resolve("images");
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    /** Starts on {@code port} (0: any free port) with daemon threads and returns at once. */
    public static BackendServer start(int port, Path seed) throws IOException {
        BackendServer s = new BackendServer(seed);
        s.http = HttpServer.create(new InetSocketAddress(port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/api/", s::api);
        s.http.createContext("/images/", s::image);
        s.http.createContext("/pages/", s::page);
        s.http.createContext("/", ex -> s.send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8), "-"));
        Thread starter = new Thread(s.http::start);   // the dispatcher thread inherits the daemon flag
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Pushes GPS_PUSH_TARGET would have sent: MemberNumber, DeviceToken, PromotionId, default (message), url. */
    public synchronized List<Map<String, Object>> pushesSent() { return new ArrayList<>(pushes); }

    /** A copy of a member's stored data (e.g. MailAddress, DeviceToken), or null. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> member(String memberNumber) {
        ObjectNode m = findMember(memberNumber);
        return m == null ? null : JSON.convertValue(m, Map.class);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "80"));
        BackendServer s = start(port);
        System.out.println("BackendServer listening on http://localhost:" + s.port() + "/ (api /api/Form, /images/, /pages/)");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------------- HTTP

    private void api(HttpExchange ex) throws IOException {
        if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
            send(ex, 401, "text/plain; charset=UTF-8", "Unauthorized".getBytes(StandardCharsets.UTF_8), "-");
            return;
        }
        if (!ex.getRequestURI().getPath().equals("/api/Form")) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8), "-");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        ObjectNode answer = NODES.objectNode();
        String action = "-";
        try {
            if (!COMPANY_ID.equals(form.get("company_id"))) throw new ApiError("E100", "企業IDが正しくありません");
            JsonNode key;
            try { key = JSON.readTree(form.getOrDefault("key", "")); } catch (IOException e) { key = null; }
            if (key == null || !key.isObject()) throw new ApiError("E100", "リクエストの形式が正しくありません");
            action = text(key, "action");
            if (action.equals(System.getProperty("backend.failing"))) {
                send(ex, 503, "text/plain; charset=UTF-8", "Service Unavailable".getBytes(StandardCharsets.UTF_8), action);
                return;
            }
            JsonNode data;
            synchronized (this) { data = dispatch(action, key); }
            answer.put("Result", true).set("Data", data);
            answer.putArray("Error");
        } catch (ApiError e) {
            answer.put("Result", false).putNull("Data");
            answer.putArray("Error").addObject().put("ErrorCode", e.code).put("ErrorMessage", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "Internal Server Error".getBytes(StandardCharsets.UTF_8), action);
            return;
        }
        send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(answer),
                action + " " + (answer.get("Result").asBoolean() ? "ok" : answer.at("/Error/0/ErrorCode").asText()));
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        Path file = images.resolve(name);
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8), "-");
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file), "-");
        }
    }

    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length());
        if (!name.matches("[A-Za-z0-9_-]+")) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8), "-");
            return;
        }
        String body;
        synchronized (this) {
            body = name.equals("top") ? topPage() : name.equals("coordinate") ? coordinatePage() : "<p>" + name + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + name + "</title></head><body>" + body + "</body></html>\n";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), "-");
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, String note) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
        System.out.println("backend " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status + " " + note);
    }

    private String topPage() {
        String promotionId = "";
        for (JsonNode p : db.withArrayProperty("promotions")) {
            if (p.path("PromotionType").asText().equals("1") && p.path("LinkUrl").asText().isEmpty()) {
                promotionId = p.path("PromotionId").asText();
                break;
            }
        }
        return "<h1>ホーム</h1><ul>"
                + "<li><a href=\"apptop://open?intentTo=17&amp;tab=1&amp;promotionId=" + promotionId + "\">新着のお知らせ</a></li>"
                + "<li><a href=\"apptop://open?intentTo=5&amp;tab=2\">クーポン一覧</a></li>"
                + "<li><a href=\"http://localhost/pages/coordinate\">今日のコーディネート</a></li>"
                + "<li><a href=\"mailto:info@example.com\">お問い合わせ</a></li>"
                + "<li><a href=\"tel:0300000000\">お電話</a></li></ul>";
    }

    private String coordinatePage() {
        LocalDate today = LocalDate.now();
        ObjectNode day = calendarDay(today);
        StringBuilder b = new StringBuilder("<h1>コーディネート</h1><p>" + day.path("Text").asText() + "</p><img src=\""
                + day.path("ImageUrl").asText() + "\" width=\"64\" height=\"64\"><ul>");
        for (JsonNode item : calendarItems(today)) {
            b.append("<li><a href=\"").append(item.path("ECURL").asText()).append("\">").append(item.path("ItemName").asText()).append("</a></li>");
        }
        return b.append("</ul>").toString();
    }

    // ---------------------------------------------------------------------------------------------- actions

    private JsonNode dispatch(String action, JsonNode key) {
        ObjectNode data = NODES.objectNode();
        switch (action) {
            case "APP_VERSION":
                return data.put("AndroidVersion", System.getProperty("backend.androidVersion", db.path("androidVersion").asText()));
            case "NO_REGIST_LOGIN": {
                ObjectNode m = newMember(deviceToken(key));
                return data.put("MemberNumber", m.path("MemberNumber").asText()).put("OKSkyID", m.path("OKSkyID").asText());
            }
            case "OLIVE_LINK_FC": {
                String code = text(key, "ChallengeCode");
                JsonNode codes = db.path("challengeCodes");
                String mn = codes.has(code) ? codes.path(code).asText() : codes.path(URLDecoder.decode(code, StandardCharsets.UTF_8)).asText();
                ObjectNode m = findMember(mn);
                if (code.isEmpty() || m == null) throw new ApiError("E300", "引継ぎコードが正しくありません");
                m.put("DeviceToken", deviceToken(key));
                return data.put("MemberNumber", mn).put("OKSkyID", m.path("OKSkyID").asText());
            }
            case "RESISTER_MEMBER": {
                String type = text(key, "Type"), userId = text(key, "UserId"), password = text(key, "Password");
                if (!type.equals("0") && !type.equals("1")) throw new ApiError("E103", "登録区分が正しくありません");
                if (userId.isEmpty() || password.isEmpty()) throw new ApiError("E103", "IDとパスワードを入力してください");
                String mn = text(key, "MemberNumber");
                ObjectNode m = type.equals("1") || !(mn.isEmpty() || mn.equals("0")) ? member(key) : null;
                if (type.equals("0") && m != null && !m.path("UserId").asText().isEmpty()) throw new ApiError("E203", "既に会員登録されています");
                for (JsonNode other : db.withArrayProperty("members")) {
                    if (other != m && other.path("UserId").asText().equals(userId)) throw new ApiError("E201", "このIDは既に使用されています");
                }
                String birthYear = optionalNumber(key, "BirthYear", 1900, 2100), birthMon = optionalNumber(key, "BirthMon", 1, 12);
                String sex = text(key, "Sex");
                if (!sex.isEmpty() && !sex.equals("00") && !sex.equals("10")) throw new ApiError("E103", "性別が正しくありません");
                if (m == null) m = newMember(deviceToken(key));
                m.put("UserId", userId).put("Password", password);
                if (birthYear != null) m.put("BirthYear", birthYear);
                if (birthMon != null) m.put("BirthMon", birthMon);
                if (!sex.isEmpty()) m.put("Sex", sex);
                return type.equals("1") ? data.put("Message", "プロフィールを変更しました") : data;
            }
            case "LOGIN": {
                String userId = text(key, "UserId"), password = text(key, "Password");
                for (JsonNode m : db.withArrayProperty("members")) {
                    if (!userId.isEmpty() && m.path("UserId").asText().equals(userId) && m.path("Password").asText().equals(password)) {
                        String token = deviceToken(key);
                        if (!token.isEmpty()) ((ObjectNode) m).put("DeviceToken", token);
                        return data.put("MemberNumber", m.path("MemberNumber").asText());
                    }
                }
                throw new ApiError("E200", "IDまたはパスワードが違います");
            }
            case "GET_LOGIN_STATUS":
                member(key);
                return data;
            case "GET_RANK": {
                ObjectNode m = member(key);
                return data.put("ShopperRank", m.path("ShopperRank").asText()).put("Point", m.path("Point").asText())
                        .put("Barcode", m.path("Barcode").asText()).put("Expiredate", m.path("Expiredate").asText());
            }
            case "GET_PROFILE": {
                ObjectNode m = member(key);
                for (String f : new String[] {"BirthYear", "BirthMon", "Sex"}) {
                    String v = m.path(f).asText();
                    if (v.isEmpty()) data.putNull(f); else data.put(f, v);
                }
                return data;
            }
            case "GET_SETTING": {
                ObjectNode m = member(key);
                return data.put("LinkFlg", m.path("LinkFlg").asInt()).put("ReceiveFlg", m.path("ReceiveFlg").asInt());
            }
            case "EDIT_PASSWORD": {
                ObjectNode m = member(key);
                if (!m.path("Password").asText().equals(text(key, "Password"))) throw new ApiError("E202", "現在のパスワードが違います");
                if (text(key, "NewPassword").isEmpty()) throw new ApiError("E103", "新しいパスワードを入力してください");
                m.put("Password", text(key, "NewPassword"));
                return data;
            }
            case "EDIT_EMAIL": {
                ObjectNode m = member(key);
                String mail = text(key, "MailAddress");
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("E103", "メールアドレスを正しく入力してください");
                m.put("MailAddress", mail);
                return data;
            }
            case "EDIT_PUSH_SETTING": {
                ObjectNode m = member(key);
                int flag = number(key, "ReceiveFlg", 0);
                if (flag != 1 && flag != 2) throw new ApiError("E103", "通知設定の値が正しくありません");
                m.put("ReceiveFlg", flag);
                return data;
            }
            case "EDIT_LINK_CARD": {
                ObjectNode m = member(key);
                String card = text(key, "CardNumber");
                if (!card.matches("[0-9]{13}")) throw new ApiError("E600", "カード番号は13桁の数字で入力してください。");
                for (JsonNode other : db.withArrayProperty("members")) {
                    if (other != m && other.path("CardNumber").asText().equals(card)) throw new ApiError("E601", "このカードは既に登録されています");
                }
                m.put("CardNumber", card).put("LinkFlg", 1);
                return data.put("Message", "カードの連携が完了しました");
            }
            case "GET_TOP_URL":
                return data.put("TopURL", db.path("topUrl").asText());
            case "GET_SIDE_MENU_LIST":
                return db.withArrayProperty("sideMenu").deepCopy();
            case "GET_PROMOTION_LIST": {
                int type = number(key, "PromotionType", 0);
                if (type < 1 || type > 4) throw new ApiError("E103", "お知らせの種別が正しくありません");
                ArrayNode rows = NODES.arrayNode();
                List<JsonNode> sorted = new ArrayList<>();
                db.withArrayProperty("promotions").forEach(sorted::add);
                sorted.sort((a, b) -> b.path("NotificationDate").asText().compareTo(a.path("NotificationDate").asText()));
                for (JsonNode p : sorted) {
                    if (p.path("PromotionType").asText().equals(String.valueOf(type))) {
                        ObjectNode row = rows.addObject();
                        for (String f : new String[] {"PromotionId", "ImageUrl", "NotificationDate", "Title", "Text", "PromotionType", "LinkUrl"}) {
                            row.put(f, p.path(f).asText());
                        }
                    }
                }
                return page(rows, key);
            }
            case "GET_PROMOTION_DETAIL": {
                JsonNode p = promotion(key);
                boolean used = false;
                for (JsonNode u : db.path("couponUses").path(text(key, "MemberNumber"))) used |= u.asText().equals(p.path("PromotionId").asText());
                data.put("Title", p.path("Title").asText()).put("Text", p.path("Text").asText())
                        .put("NotificationDate", p.path("NotificationDate").asText()).put("Coupon", p.path("Coupon").asText())
                        .put("UseCoupon", used ? "1" : "0").put("image_count", String.valueOf(p.path("Images").size()));
                ArrayNode urls = data.putArray("ImageUrl");
                p.path("Images").forEach(u -> urls.addObject().put("URL", u.asText()));
                return data;
            }
            case "USE_COUPON": {
                ObjectNode m = member(key);
                JsonNode p = promotion(key);
                if (!p.path("Coupon").asText().equals("1")) throw new ApiError("E402", "このお知らせにクーポンはありません");
                ArrayNode uses = db.withObjectProperty("couponUses").withArrayProperty(m.path("MemberNumber").asText());
                for (JsonNode u : uses) {
                    if (u.asText().equals(p.path("PromotionId").asText())) throw new ApiError("E401", "このクーポンは使用済みです");
                }
                uses.add(p.path("PromotionId").asText());
                return data;
            }
            case "GET_CALENDER_LIST": {
                YearMonth ym = yearMonth(key);
                data.put("NextMonth", hasCalendar(ym.plusMonths(1)) ? "1" : "0").put("BeforeMonth", hasCalendar(ym.minusMonths(1)) ? "1" : "0");
                ArrayNode days = data.putArray("Coordinate");
                if (hasCalendar(ym)) for (int d = 1; d <= ym.lengthOfMonth(); d++) days.add(calendarDay(ym.atDay(d)));
                return data;
            }
            case "GET_CALENDER_DETAIL": {
                YearMonth ym = yearMonth(key);
                int day = number(key, "Day", 0);
                if (day < 1 || day > ym.lengthOfMonth()) throw new ApiError("E103", "日付が正しくありません");
                return hasCalendar(ym) ? calendarItems(ym.atDay(day)) : NODES.arrayNode();
            }
            case "GET_SHOP_LIST": {
                ArrayNode shops = NODES.arrayNode();
                for (JsonNode s : db.withArrayProperty("shops")) {
                    ObjectNode row = shops.addObject();
                    s.fieldNames().forEachRemaining(f -> row.put(f, s.path(f).asText()));
                }
                return shops;
            }
            case "CHECK_IN": {
                ObjectNode m = member(key);
                JsonNode shop = null;
                for (JsonNode s : db.withArrayProperty("shops")) {
                    if (s.path("ShopId").asText().equals(text(key, "ShopId")) && s.path("CheckinId").asText().equals(text(key, "CheckinId"))) shop = s;
                }
                if (shop == null) throw new ApiError("E500", "店舗が見つかりません");
                if (!shop.path("CheckingRightFlag").asText().equals("true")) throw new ApiError("E500", "この店舗ではチェックインできません");
                String today = LocalDate.now().format(DAY);
                if (m.path("LastCheckIn").asText().equals(today)) throw new ApiError("E501", "本日は既にチェックイン済みです");
                int add = shop.path("CheckInPoint").asInt(), total = m.path("Point").asInt() + add;
                m.put("Point", total).put("LastCheckIn", today);
                db.withObjectProperty("pointHistory").withArrayProperty(m.path("MemberNumber").asText()).insertObject(0)
                        .put("PointCd", "CI" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + shop.path("ShopId").asText())
                        .put("AddDate", today).put("Point", String.valueOf(add))
                        .put("Description", "チェックイン（" + shop.path("ShopName").asText() + "）").put("AllPoint", String.valueOf(total));
                return data.put("CheckInPoint", String.valueOf(add));
            }
            case "GET_POINT_LIST": {
                ObjectNode m = member(key);
                data.set("data", page(db.withObjectProperty("pointHistory").withArrayProperty(m.path("MemberNumber").asText()), key));
                return data.put("Point", m.path("Point").asText()).put("Custom", "ポイント有効期限：" + m.path("Expiredate").asText());
            }
            case "GET_COUPON_LIST": {
                ObjectNode m = member(key);
                ArrayNode rows = db.withObjectProperty("coupons").withArrayProperty(m.path("MemberNumber").asText());
                int sum = 0;
                for (JsonNode c : rows) sum += c.path("Price").asInt();
                data.set("Data", page(rows, key));
                return data.put("Point", String.valueOf(sum)).put("Count", String.valueOf(rows.size()));
            }
            case "GET_BUY_LIST":
                return page(db.withObjectProperty("purchases").withArrayProperty(member(key).path("MemberNumber").asText()), key);
            case "GET_GPS_PUSH_TARGET":
                return db.withArrayProperty("gpsPushTargets").deepCopy();
            case "GPS_PUSH_TARGET": {
                ObjectNode m = member(key);
                String id = text(key, "PromotionId");
                boolean target = false;
                for (JsonNode t : db.withArrayProperty("gpsPushTargets")) target |= t.path("PromotionId").asText().equals(id);
                JsonNode p = findPromotion(id);
                if (!target || p == null) throw new ApiError("E700", "通知対象ではありません");
                String mn = m.path("MemberNumber").asText();
                boolean sent = false;
                for (Map<String, Object> push : pushes) sent |= push.get("MemberNumber").equals(mn) && push.get("PromotionId").equals(id);
                if (!sent && m.path("ReceiveFlg").asInt() != 2) {   // once per member and target; none when push is off
                    Map<String, Object> push = new LinkedHashMap<>();
                    push.put("MemberNumber", mn);
                    push.put("DeviceToken", m.path("DeviceToken").asText().isEmpty() ? text(key, "DeviceToken") : m.path("DeviceToken").asText());
                    push.put("PromotionId", id);
                    push.put("default", p.path("Title").asText());
                    push.put("url", "apptop://open?intentTo=17&promotionId=" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                            + "&promotionType=" + p.path("PromotionType").asText());
                    pushes.add(Collections.unmodifiableMap(push));
                }
                return data;
            }
            default:
                throw new ApiError("E101", "不明な処理です");
        }
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** A field as text ("" when absent or null; numbers as their digits). */
    static String text(JsonNode key, String field) {
        JsonNode v = key.path(field);
        return v.isNull() || v.isMissingNode() ? "" : v.asText();
    }

    /** A whole number sent as a JSON number or a string; {@code absent} when the field is missing. */
    static int number(JsonNode key, String field, int absent) {
        String v = text(key, field).trim();
        if (v.isEmpty()) return absent;
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { throw new ApiError("E103", field + "の値が正しくありません"); }
    }

    /** An optional number within a range, as a string; null when not sent. */
    static String optionalNumber(JsonNode key, String field, int min, int max) {
        int v = number(key, field, Integer.MIN_VALUE);
        if (v == Integer.MIN_VALUE) return null;
        if (v < min || v > max) throw new ApiError("E103", field + "の値が正しくありません");
        return String.valueOf(v);
    }

    private String deviceToken(JsonNode key) {
        String t = text(key, "discrinumber");
        return t.isEmpty() ? text(key, "DeviceToken") : t;
    }

    private ObjectNode findMember(String memberNumber) {
        for (JsonNode m : db.withArrayProperty("members")) {
            if (!memberNumber.isEmpty() && m.path("MemberNumber").asText().equals(memberNumber)) return (ObjectNode) m;
        }
        return null;
    }

    private ObjectNode member(JsonNode key) {
        ObjectNode m = findMember(text(key, "MemberNumber"));
        if (m == null) throw new ApiError("E102", "会員情報が見つかりません");
        return m;
    }

    private ObjectNode newMember(String token) {
        long next = 0, barcode = 0;
        for (JsonNode m : db.withArrayProperty("members")) {
            next = Math.max(next, Long.parseLong(m.path("MemberNumber").asText()));
            barcode = Math.max(barcode, Long.parseLong(m.path("Barcode").asText()));
        }
        String mn = String.format("%013d", next + 1);
        return db.withArrayProperty("members").addObject().put("MemberNumber", mn).put("OKSkyID", "oks-" + mn)
                .put("UserId", "").put("Password", "").put("BirthYear", "").put("BirthMon", "").put("Sex", "")
                .put("MailAddress", "").put("ReceiveFlg", 1).put("LinkFlg", 0).put("CardNumber", "").put("ShopperRank", "00")
                .put("Point", 0).put("Barcode", String.format("%013d", barcode + 1))
                .put("Expiredate", LocalDate.now().plusYears(1).format(DAY)).put("DeviceToken", token);
    }

    private JsonNode findPromotion(String id) {
        for (JsonNode p : db.withArrayProperty("promotions")) if (p.path("PromotionId").asText().equals(id)) return p;
        return null;
    }

    private JsonNode promotion(JsonNode key) {
        JsonNode p = findPromotion(text(key, "PromotionId"));
        if (p == null) throw new ApiError("E400", "お知らせが見つかりません");
        return p;
    }

    /** One page of rows: Limit (default 10) from Page (1-based, default 1). */
    static ArrayNode page(ArrayNode rows, JsonNode key) {
        int limit = Math.min(100, Math.max(1, number(key, "Limit", 10))), page = Math.max(1, number(key, "Page", 1));
        ArrayNode out = NODES.arrayNode();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) out.add(rows.get(i).deepCopy());
        return out;
    }

    static YearMonth yearMonth(JsonNode key) {
        int year = number(key, "Year", 0), month = number(key, "Month", 0);
        if (year < 1900 || year > 2100 || month < 1 || month > 12) throw new ApiError("E103", "年月が正しくありません");
        return YearMonth.of(year, month);
    }

    private boolean hasCalendar(YearMonth ym) {
        JsonNode c = db.path("calendar");
        YearMonth now = YearMonth.now();
        return !ym.isBefore(now.minusMonths(c.path("monthsBefore").asInt())) && !ym.isAfter(now.plusMonths(c.path("monthsAfter").asInt()));
    }

    private static String fill(String template, LocalDate d, int n) {
        return template.replace("{Year}", String.valueOf(d.getYear())).replace("{Month}", String.valueOf(d.getMonthValue()))
                .replace("{Day}", String.valueOf(d.getDayOfMonth())).replace("{MM}", String.format("%02d", d.getMonthValue()))
                .replace("{DD}", String.format("%02d", d.getDayOfMonth())).replace("{Dayofweek}", dayOfWeek(d))
                .replace("{n}", String.valueOf(n));
    }

    private static String dayOfWeek(LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase(Locale.ROOT);
    }

    private ObjectNode calendarDay(LocalDate d) {
        JsonNode c = db.path("calendar");
        return NODES.objectNode().put("Year", String.valueOf(d.getYear())).put("Month", String.valueOf(d.getMonthValue()))
                .put("Day", String.valueOf(d.getDayOfMonth())).put("Dayofweek", dayOfWeek(d))
                .put("ImageUrl", fill(c.path("ImageUrl").asText(), d, 0)).put("ListImageUrl", fill(c.path("ListImageUrl").asText(), d, 0))
                .put("Text", fill(c.path("Text").asText(), d, 0));
    }

    /** The day's items; Next and Before say ("1"/"0") whether the following and the previous day have items. */
    private ArrayNode calendarItems(LocalDate d) {
        ArrayNode items = NODES.arrayNode();
        int n = 0;
        for (JsonNode t : db.path("calendar").path("items")) {
            n++;
            ObjectNode item = items.addObject().put("ItemName", fill(t.path("ItemName").asText(), d, n))
                    .put("ItemText", fill(t.path("ItemText").asText(), d, n)).put("ECURL", fill(t.path("ECURL").asText(), d, n))
                    .put("image_count", String.valueOf(t.path("images").size()));
            ArrayNode urls = item.putArray("ImageUrl");
            for (JsonNode u : t.path("images")) urls.addObject().put("URL", fill(u.asText(), d, n));
            item.put("Next", hasCalendar(YearMonth.from(d.plusDays(1))) ? "1" : "0")
                    .put("Before", hasCalendar(YearMonth.from(d.minusDays(1))) ? "1" : "0");
        }
        return items;
    }
}

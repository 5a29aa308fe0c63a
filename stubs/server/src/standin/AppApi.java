// Stand-in for the app's teaching server (ApiService): its endpoints, worked out over stubs/server/data.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The endpoints the app calls under SERVER_URL (/hbjpt/dp/) and BUG_URL (/hbjpt/tch/). Each answer is
 * the envelope {"error":0,"message":..,"resultData":..}. Error -1 means the login is no longer valid:
 * the uid has no session, or its loginCode is not the one the latest login handed out. Other refusals
 * are error 1 with the reason. The data file is read at start; sessions, coins given and crash
 * reports then live in memory.
 */
public class AppApi {
    public static final File DATA = new File("stubs/server/data.json").getAbsoluteFile();
    private static final String[] BASES = {"/hbjpt/dp/", "/hbjpt/tch/"};
    private static final Gson GSON = new Gson();

    /** The data as read at start, with what the calls changed since (coins given). */
    public final JsonObject data;
    /** The crash reports received, oldest first, each as the form fields sent. */
    public final List<Map<String, String>> bugReports = new ArrayList<>();
    private final Map<Integer, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AppApi(File file) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        LocalDate today = LocalDate.now();
        for (String records : new String[]{"practice", "homework", "coins"}) {
            for (JsonElement record : data.getAsJsonArray(records)) {
                dated(record.getAsJsonObject(), today);
            }
        }
    }

    /** Gives a record its date ("date", yyyy-MM-dd) from daysAgo, or from monthsAgo and day. */
    private static void dated(JsonObject record, LocalDate today) {
        LocalDate date;
        if (record.has("monthsAgo")) {
            YearMonth month = YearMonth.from(today).minusMonths(record.get("monthsAgo").getAsInt());
            date = month.atDay(Math.min(record.get("day").getAsInt(), month.lengthOfMonth()));
        } else {
            date = today.minusDays(record.has("daysAgo") ? record.get("daysAgo").getAsInt() : 0);
        }
        record.addProperty("date", date.toString());
    }

    void register(HttpServer http) {
        for (String base : BASES) {
            http.createContext(base, exchange -> handle(exchange, base));
        }
    }

    private void handle(HttpExchange exchange, String base) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(base.length());
        byte[] body = read(exchange.getRequestBody());
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            Object result = answer(endpoint, params, body);
            if (result == null) {
                StandInServer.send(exchange, 404, "text/plain", ("no endpoint " + endpoint).getBytes(StandardCharsets.UTF_8));
                return;
            }
            envelope.put("error", 0);
            envelope.put("message", "success");
            envelope.put("resultData", result);
        } catch (Refused refused) {
            envelope.put("error", refused.error);
            envelope.put("message", refused.getMessage());
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8",
                GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** The resultData of an endpoint, or null when there is no such endpoint. */
    private synchronized Object answer(String endpoint, Map<String, String> p, byte[] body) {
        switch (endpoint) {
            case "user/login":
                return login(p.get("phone"), p.get("password"));
            case "user/getSsDpVersionUp":
                return latestVersion();
            case "advertisement/addAppBug":
                return addAppBug(p);
            case "user/getTeacherInfo":
                return userInfo(session(p));
            case "book/getDpBook":
                return bookPage(session(p), number(p, "parentId", 0), number(p, "currentPage", 1), number(p, "pageSize", 10));
            case "resource/getDpResouce":
                session(p);
                return papers("resources", number(p, "bookId", -1));
            case "book/getDpAnswer":
                session(p);
                return papers("answers", number(p, "bookId", -1));
            case "coins/getUserCoinsRanking":
                return coinList(session(p), true);
            case "coins/getUserList":
                return coinList(session(p), false);
            case "coins/sendCoins":
                return sendCoins(session(p), number(p, "count", 0), p.getOrDefault("record", ""), body);
            case "user/getStudentTaskRanking":
                return homeworkRanking(students(session(p)), range(p));
            case "user/getTeacherLatelyUserMatch":
                return practiceRanking(students(session(p)), range(p));
            case "user/getUserMatch":
                return practiceRanking(schoolStudents(session(p)), range(p));
            default:
                return null;
        }
    }

    // ---- login and sessions

    private Object login(String phone, String password) {
        for (JsonObject teacher : list("teachers")) {
            if (text(teacher, "phone").equals(phone)) {
                if (!text(teacher, "password").equals(password)) {
                    throw new Refused(1, "密码错误");
                }
                String loginCode = new BigInteger(128, random).toString(16);
                sessions.put(teacher.get("id").getAsInt(), loginCode);
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("userId", teacher.get("id").getAsInt());
                token.put("loginCode", loginCode);
                token.put("userInfo", userInfo(teacher));
                return token;
            }
        }
        throw new Refused(1, "账号不存在");
    }

    /** The teacher whose latest login handed out this uid and loginCode. */
    private JsonObject session(Map<String, String> p) {
        int uid = number(p, "uid", -1);
        String loginCode = sessions.get(uid);
        if (loginCode == null || !loginCode.equals(p.get("loginCode"))) {
            throw new Refused(-1, "登录已过期，请重新登录");
        }
        return find("teachers", uid);
    }

    private Object userInfo(JsonObject teacher) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", teacher.get("id").getAsInt());
        info.put("nickname", text(teacher, "nickname"));
        info.put("avatar", text(teacher, "avatar"));
        info.put("phone", text(teacher, "phone"));
        info.put("schoolName", text(find("schools", teacher.get("schoolId").getAsInt()), "name"));
        return info;
    }

    private Object latestVersion() {
        return list("versions").stream().max(Comparator.comparingInt(v -> v.get("versionCode").getAsInt()))
                .orElseThrow(() -> new Refused(1, "暂无版本信息"));
    }

    private Object addAppBug(Map<String, String> p) {
        if (p.getOrDefault("record", "").isEmpty()) {
            throw new Refused(1, "缺少错误信息");
        }
        bugReports.add(new LinkedHashMap<>(p));
        return Map.of("id", bugReports.size());
    }

    // ---- books, resources and quizzes

    /** One page of the children of parentId, in the data's order. */
    private Object bookPage(JsonObject teacher, int parentId, int currentPage, int pageSize) {
        if (currentPage < 1 || pageSize < 1) {
            throw new Refused(1, "分页参数错误");
        }
        List<Object> children = new ArrayList<>();
        for (JsonObject book : list("books")) {
            if (book.get("parentId").getAsInt() == parentId) {
                children.add(book(teacher, book));
            }
        }
        int from = Math.min((currentPage - 1) * pageSize, children.size());
        List<Object> items = children.subList(from, Math.min(from + pageSize, children.size()));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("items", items);
        page.put("currentPage", currentPage);
        page.put("pageSize", pageSize);
        page.put("pages", (children.size() + pageSize - 1) / pageSize);
        page.put("size", items.size());
        page.put("total", children.size());
        return page;
    }

    /**
     * A book as the app reads it. The roles say whether the teacher's school and the teacher have the
     * course (the top-level book) it belongs to.
     */
    private Object book(JsonObject teacher, JsonObject book) {
        JsonObject course = book;
        while (course.get("parentId").getAsInt() != 0) {
            course = find("books", course.get("parentId").getAsInt());
        }
        JsonElement courseId = course.get("bookId");
        JsonObject school = find("schools", teacher.get("schoolId").getAsInt());
        JsonObject item = book.deepCopy();
        item.addProperty("title", book.has("title") ? text(book, "title") : text(book, "name"));
        item.addProperty("status", book.has("status") ? book.get("status").getAsInt() : 1);
        item.addProperty("type", book.has("type") ? book.get("type").getAsInt() : 1);
        item.addProperty("parentType", book.has("parentType") ? book.get("parentType").getAsInt() : 0);
        item.addProperty("schoolRole", school.getAsJsonArray("courses").contains(courseId) ? 1 : 0);
        item.addProperty("teacherRole", teacher.getAsJsonArray("courses").contains(courseId) ? 1 : 0);
        return item;
    }

    /** The resources or quiz questions of a book, by sortIndex; a book without any is refused. */
    private Object papers(String kind, int bookId) {
        List<JsonObject> papers = new ArrayList<>();
        for (JsonObject paper : list(kind)) {
            if (paper.get("bookId").getAsInt() == bookId) {
                JsonObject item = paper.deepCopy();
                item.addProperty("answer", paper.has("answer") ? text(paper, "answer") : "");
                item.addProperty("createdAt", paper.has("createdAt") ? text(paper, "createdAt") : "2024-05-20 09:00:00");
                papers.add(item);
            }
        }
        if (papers.isEmpty()) {
            throw new Refused(1, "该资源暂无内容");
        }
        papers.sort(Comparator.comparingInt(p -> p.has("sortIndex") ? p.get("sortIndex").getAsInt() : 0));
        return papers;
    }

    // ---- coins

    /** The teacher's students with their coins: all given (sumCoins) and given this week (coins). */
    private Object coinList(JsonObject teacher, boolean ranked) {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject student : students(teacher)) {
            int sum = 0;
            int week = 0;
            for (JsonObject record : recordsOf("coins", student)) {
                sum += record.get("count").getAsInt();
                week += LocalDate.parse(text(record, "date")).isBefore(monday) ? 0 : record.get("count").getAsInt();
            }
            Map<String, Object> row = person(student);
            row.put("phones", text(student, "phone"));
            row.put("coins", week);
            row.put("sumCoins", sum);
            rows.add(row);
        }
        if (ranked) {
            rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -(int) r.get("sumCoins")));
        }
        return rows;
    }

    /** Gives count coins to each student of the body (a JSON array of ids), all or none. */
    private Object sendCoins(JsonObject teacher, int count, String record, byte[] body) {
        if (count < 1) {
            throw new Refused(1, "金币数量错误");
        }
        String[] ids;
        try {
            ids = GSON.fromJson(new String(body, StandardCharsets.UTF_8), String[].class);
        } catch (JsonSyntaxException e) {
            ids = null;
        }
        if (ids == null || ids.length == 0) {
            throw new Refused(1, "请选择发放学生");
        }
        Set<String> known = new HashSet<>();
        for (JsonObject student : students(teacher)) {
            known.add(student.get("id").getAsString());
        }
        for (String id : ids) {
            if (!known.contains(id)) {
                throw new Refused(1, "学生不存在：" + id);
            }
        }
        JsonArray ledger = data.getAsJsonArray("coins");
        for (String id : ids) {
            JsonObject entry = new JsonObject();
            entry.addProperty("studentId", Integer.parseInt(id));
            entry.addProperty("count", count);
            entry.addProperty("record", record);
            entry.addProperty("date", LocalDate.now().toString());
            ledger.add(entry);
        }
        return Map.of("count", count, "students", ids.length);
    }

    // ---- rankings over a date range

    private LocalDate[] range(Map<String, String> p) {
        try {
            LocalDate start = LocalDate.parse(p.getOrDefault("startDate", ""));
            LocalDate end = LocalDate.parse(p.getOrDefault("endDate", ""));
            if (end.isBefore(start)) {
                throw new Refused(1, "日期范围错误");
            }
            return new LocalDate[]{start, end};
        } catch (DateTimeParseException e) {
            throw new Refused(1, "日期格式错误");
        }
    }

    private List<JsonObject> within(String kind, JsonObject student, LocalDate[] range) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : recordsOf(kind, student)) {
            LocalDate date = LocalDate.parse(text(record, "date"));
            if (!date.isBefore(range[0]) && !date.isAfter(range[1])) {
                found.add(record);
            }
        }
        return found;
    }

    /** Students who practised in the range, by time practised: seconds, days and pieces. */
    private Object practiceRanking(List<JsonObject> students, LocalDate[] range) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject student : students) {
            List<JsonObject> records = within("practice", student, range);
            if (records.isEmpty()) {
                continue;
            }
            Set<String> days = new HashSet<>();
            Set<Integer> books = new HashSet<>();
            int seconds = 0;
            for (JsonObject record : records) {
                days.add(text(record, "date"));
                books.add(record.get("bookId").getAsInt());
                seconds += record.get("seconds").getAsInt();
            }
            Map<String, Object> row = person(student);
            row.put("countResource", books.size());
            row.put("dayCount", days.size());
            row.put("sumSecnd", seconds);
            row.put("expirationTime", text(student, "expirationTime"));
            rows.add(row);
        }
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -(int) r.get("sumSecnd")));
        return rows;
    }

    /** Students given homework in the range, by tasks completed; ph is the share done in percent. */
    private Object homeworkRanking(List<JsonObject> students, LocalDate[] range) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject student : students) {
            List<JsonObject> records = within("homework", student, range);
            if (records.isEmpty()) {
                continue;
            }
            int count = 0;
            int complete = 0;
            for (JsonObject record : records) {
                count += record.get("count").getAsInt();
                complete += record.get("complete").getAsInt();
            }
            Map<String, Object> row = person(student);
            row.put("count", count);
            row.put("complete", complete);
            row.put("ph", count == 0 ? 0 : complete * 100 / count);
            rows.add(row);
        }
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -(int) r.get("complete"))
                .thenComparingInt(r -> -(int) r.get("ph")));
        return rows;
    }

    // ---- the data

    private Map<String, Object> person(JsonObject student) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", student.get("id").getAsInt());
        row.put("nickname", text(student, "nickname"));
        row.put("avatar", text(student, "avatar"));
        row.put("phone", text(student, "phone"));
        row.put("position", 0);
        return row;
    }

    private List<JsonObject> students(JsonObject teacher) {
        List<JsonObject> students = new ArrayList<>();
        for (JsonElement id : teacher.getAsJsonArray("students")) {
            students.add(find("students", id.getAsInt()));
        }
        return students;
    }

    private List<JsonObject> schoolStudents(JsonObject teacher) {
        List<JsonObject> students = new ArrayList<>();
        for (JsonObject colleague : list("teachers")) {
            if (colleague.get("schoolId").equals(teacher.get("schoolId"))) {
                students.addAll(students(colleague));
            }
        }
        return students;
    }

    private List<JsonObject> recordsOf(String kind, JsonObject student) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : list(kind)) {
            if (record.get("studentId").equals(student.get("id"))) {
                records.add(record);
            }
        }
        return records;
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(name)) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    /** The entry of a list with this id (bookId for books). */
    private JsonObject find(String name, int id) {
        String key = name.equals("books") ? "bookId" : "id";
        for (JsonObject entry : list(name)) {
            if (entry.get(key).getAsInt() == id) {
                return entry;
            }
        }
        throw new Refused(1, "数据不存在：" + name + " " + id);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static int number(Map<String, String> p, String name, int missing) {
        try {
            return p.containsKey(name) ? Integer.parseInt(p.get(name).trim()) : missing;
        } catch (NumberFormatException e) {
            throw new Refused(1, "参数错误：" + name);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A refused call: its error code and the message the app shows. */
    static class Refused extends RuntimeException {
        final int error;

        Refused(int error, String message) {
            super(message);
            this.error = error;
        }
    }
}

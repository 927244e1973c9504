// Stand-in for the backend's HTTP side: Supabase's PostgREST (/rest/v1/) over the database, Mojang's name lookup and a public-IP echo.
package standin.backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

/**
 * Turns each PostgREST request into parameterised SQL: values are always bound, and table and
 * column names are checked against the database's own tables.
 */
final class Rest {
    private final Connection db;
    /** Table name to its columns (with their SQL types) and to its primary key columns, read from the database. */
    private final Map<String, Map<String, String>> columns = new HashMap<>();
    private final Map<String, List<String>> primaryKeys = new HashMap<>();

    private static final class BadRequest extends RuntimeException {
        final int status;

        BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Rest(Connection db) throws SQLException {
        this.db = db;
        try (ResultSet rs = db.getMetaData().getColumns(null, "public", null, null)) {
            while (rs.next()) {
                columns.computeIfAbsent(rs.getString("TABLE_NAME"), t -> new HashMap<>()).put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
            }
        }
        for (String table : columns.keySet()) {
            try (ResultSet rs = db.getMetaData().getPrimaryKeys(null, "public", table)) {
                List<String> key = new ArrayList<>();
                while (rs.next()) key.add(rs.getString("COLUMN_NAME"));
                primaryKeys.put(table, key);
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // One request per connection, so the front routes every request afresh.
            ex.getResponseHeaders().set("Connection", "close");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            try {
                if (path.startsWith("/rest/v1/")) {
                    rest(ex, method, path.substring("/rest/v1/".length()));
                } else if (method.equals("GET") && path.startsWith("/users/profiles/minecraft/")) {
                    profile(ex, path.substring("/users/profiles/minecraft/".length()));
                } else if (method.equals("GET") && path.equals("/")) {
                    String from = ex.getRequestHeaders().getFirst("X-Forwarded-For");
                    send(ex, 200, from != null ? from : ex.getRemoteAddress().getAddress().getHostAddress());
                } else {
                    throw new BadRequest(404, "Not found: " + method + " " + path);
                }
            } catch (BadRequest e) {
                error(ex, e.status, e.getMessage());
            } catch (SQLException e) {
                String state = e.getSQLState() != null ? e.getSQLState() : "";
                // Every class 23 state maps to 409, whereas PostgREST gives 400 for a not-null
                // violation. The error body here carries only message, not PostgREST's code,
                // details and hint.
                error(ex, state.startsWith("23") ? 409 : 400, e.getMessage());
            } catch (RuntimeException e) {
                error(ex, 400, String.valueOf(e.getMessage()));
            }
        }
    }

    /** Mojang's profile lookup: the id (32 hex digits) of the profiles row with that name, 404 if none. */
    private void profile(HttpExchange ex, String name) throws IOException, SQLException {
        JsonArray rows = rows("select id, minecraft_username as name from profiles where lower(minecraft_username) = lower(?)", List.of(name));
        if (rows.isEmpty()) {
            error(ex, 404, "Couldn't find any profile with name " + name);
            return;
        }
        JsonObject row = rows.get(0).getAsJsonObject();
        row.addProperty("id", row.get("id").getAsString().replace("-", ""));
        send(ex, 200, row.toString());
    }

    private void rest(HttpExchange ex, String method, String table) throws IOException, SQLException {
        if (!columns.containsKey(table)) throw new BadRequest(404, "Relation public." + table + " does not exist");
        String select = "*";
        String order = null;
        String onConflict = null;
        List<String> where = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String param : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = param.indexOf('=');
            String key = decode(eq < 0 ? param : param.substring(0, eq));
            String value = eq < 0 ? "" : decode(param.substring(eq + 1));
            switch (key) {
                case "select" -> select = value;
                case "order" -> order = value;
                case "on_conflict" -> onConflict = value;
                case "or", "and" -> {
                    int[] pos = {0};
                    where.add(group(table, key, value, pos, args));
                    if (pos[0] != value.length()) throw unparsable(value);
                }
                // Every other key is read as a column filter, so PostgREST's limit and offset
                // parameters get a 400 here instead of paging.
                default -> where.add(filter(table, key, value, args));
            }
        }
        String whereSql = where.isEmpty() ? "" : " where " + String.join(" and ", where);
        String prefer = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"));
        switch (method) {
            // The result is always a JSON array with no Content-Range header. An Accept header
            // asking PostgREST for a single object is ignored, and so is Prefer count.
            case "GET" -> send(ex, 200, rows("select " + selectList(table, select) + " from " + table + whereSql + orderBy(table, order), args).toString());
            case "POST" -> {
                JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonArray out = new JsonArray();
                for (JsonElement row : body.isJsonArray() ? body.getAsJsonArray() : List.of(body)) {
                    List<String> cols = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> e : row.getAsJsonObject().entrySet()) {
                        cols.add(column(table, e.getKey()));
                        values.add(value(e.getValue()));
                    }
                    // A row without all its key columns (an identity id left to its default) cannot conflict.
                    List<String> key = keyColumns(table, onConflict);
                    // Prefer resolution=ignore-duplicates is not handled, so such a row is
                    // inserted plainly and a clash gives an error, where PostgREST would skip the
                    // row.
                    boolean merge = prefer.contains("resolution=merge-duplicates") && cols.containsAll(key);
                    String sql = (merge ? "merge into " : "insert into ") + table + " (" + String.join(", ", cols) + ")"
                            + (merge ? " key (" + String.join(", ", key) + ")" : "")
                            + " values (" + "?, ".repeat(cols.size() - 1) + "?)";
                    if (prefer.contains("return=representation")) {
                        out.addAll(rows("select " + selectList(table, select) + " from final table (" + sql + ")", values));
                    } else {
                        update(sql, values);
                    }
                }
                send(ex, 201, prefer.contains("return=representation") ? out.toString() : null);
            }
            case "PATCH" -> {
                List<String> sets = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    sets.add(column(table, e.getKey()) + " = ?");
                    values.add(value(e.getValue()));
                }
                values.addAll(args);
                update("update " + table + " set " + String.join(", ", sets) + whereSql, values);
                send(ex, 204, null);
            }
            case "DELETE" -> {
                update("delete from " + table + whereSql, args);
                send(ex, 204, null);
            }
            // HEAD and PUT land here as 405, though PostgREST serves both.
            default -> throw new BadRequest(405, "Method not allowed: " + method);
        }
    }

    /** A column filter: col=eq.value or col=in.(a,b); the values are read as the column's type. */
    private String filter(String table, String col, String opValue, List<Object> args) {
        int dot = opValue.indexOf('.');
        if (dot < 0) throw unparsable(col + "=" + opValue);
        String value = opValue.substring(dot + 1);
        String column = column(table, col);
        String param = "cast(? as " + columns.get(table).get(col) + ")";
        // Only eq and in are handled, so PostgREST's other operators such as gt, lt, like or is,
        // and a not. prefix, get a 400 here.
        switch (opValue.substring(0, dot)) {
            case "eq" -> {
                args.add(value);
                return column + " = " + param;
            }
            case "in" -> {
                if (!value.startsWith("(") || !value.endsWith(")")) throw unparsable(col + "=" + opValue);
                // Items are split on each comma with no quote handling, unlike PostgREST, where a
                // double-quoted item may hold a comma.
                String[] items = value.substring(1, value.length() - 1).split(",");
                for (String item : items) args.add(item.trim());
                return column + " in (" + (param + ", ").repeat(items.length - 1) + param + ")";
            }
            default -> throw unparsable(col + "=" + opValue);
        }
    }

    /**
     * A logic tree at pos: "(cond,cond,...)" joined by op, where cond is and(...), or(...) or
     * col.op.value. Leaves pos after the closing parenthesis.
     */
    private String group(String table, String op, String s, int[] pos, List<Object> args) {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != '(') throw unparsable(s);
        List<String> parts = new ArrayList<>();
        do {
            pos[0]++;
            String nested = s.startsWith("and(", pos[0]) ? "and" : s.startsWith("or(", pos[0]) ? "or" : null;
            if (nested != null) {
                pos[0] += nested.length();
                parts.add(group(table, nested, s, pos, args));
                continue;
            }
            int start = pos[0];
            for (int depth = 0; pos[0] < s.length() && (depth > 0 || (s.charAt(pos[0]) != ',' && s.charAt(pos[0]) != ')')); pos[0]++) {
                if (s.charAt(pos[0]) == '(') depth++;
                if (s.charAt(pos[0]) == ')') depth--;
            }
            String cond = s.substring(start, pos[0]);
            int dot = cond.indexOf('.');
            if (dot < 0) throw unparsable(s);
            parts.add(filter(table, cond.substring(0, dot), cond.substring(dot + 1), args));
        } while (pos[0] < s.length() && s.charAt(pos[0]) == ',');
        if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') throw unparsable(s);
        pos[0]++;
        return "(" + String.join(" " + op + " ", parts) + ")";
    }

    private String selectList(String table, String select) {
        if (select.equals("*")) return "*";
        List<String> cols = new ArrayList<>();
        // Each entry must be a plain column name, so PostgREST's aliases, casts and embedded
        // resources are rejected here as unknown columns.
        for (String c : select.split(",")) cols.add(column(table, c.trim()));
        return String.join(", ", cols);
    }

    private String orderBy(String table, String order) {
        if (order == null) return "";
        List<String> terms = new ArrayList<>();
        for (String term : order.split(",")) {
            String[] p = term.split("\\.");
            // Only asc and desc are allowed, so PostgREST's nullsfirst and nullslast modifiers
            // make this throw.
            if (p.length > 2 || (p.length == 2 && !p[1].equals("asc") && !p[1].equals("desc"))) throw unparsable(order);
            terms.add(column(table, p[0]) + (p.length == 2 ? " " + p[1] : ""));
        }
        return " order by " + String.join(", ", terms);
    }

    /** The on_conflict columns, or the primary key without them, as PostgREST takes it. */
    private List<String> keyColumns(String table, String onConflict) {
        List<String> cols = new ArrayList<>();
        for (String c : onConflict != null ? List.of(onConflict.split(",")) : primaryKeys.get(table)) cols.add(column(table, c.trim()));
        return cols;
    }

    private String column(String table, String name) {
        if (!columns.get(table).containsKey(name)) throw new BadRequest(400, "Column " + table + "." + name + " does not exist");
        return "\"" + name + "\"";
    }

    private static BadRequest unparsable(String text) {
        return new BadRequest(400, "Failed to parse filter: " + text);
    }

    private static Object value(JsonElement v) {
        if (v.isJsonNull()) return null;
        if (!v.isJsonPrimitive()) return v.toString();
        JsonPrimitive p = v.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsBigDecimal() : p.getAsString();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private JsonArray rows(String sql, List<Object> args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement st = db.prepareStatement(sql)) {
                for (int i = 0; i < args.size(); i++) st.setObject(i + 1, args.get(i));
                JsonArray out = new JsonArray();
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        JsonObject row = new JsonObject();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.add(rs.getMetaData().getColumnLabel(c), json(rs.getObject(c)));
                        }
                        out.add(row);
                    }
                }
                return out;
            }
        }
    }

    private void update(String sql, List<Object> args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement st = db.prepareStatement(sql)) {
                for (int i = 0; i < args.size(); i++) st.setObject(i + 1, args.get(i));
                st.executeUpdate();
            }
        }
    }

    private static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof OffsetDateTime t) return new JsonPrimitive(t.toInstant().toString());
        return new JsonPrimitive(v.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        send(ex, status, body.toString());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}

/*
 * Looks up a player's stats and badge names through HttpService, using query-string filters on
 * player_stats, player_badges and badges, and passes the results to callbacks. Responses are not
 * parsed as JSON trees but scanned with regular expressions for the keys needed, so missing fields
 * become 0 or null. Badges take two requests: first the badge ids for the player, then the names
 * for those ids. Without an HttpService or UUID, onResult gets an empty result at once and no
 * request is made.
 */
package melrinor.seamless.stats;

import melrinor.seamless.backend.HttpService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerStatsService {

    private final HttpService httpService;

    public PlayerStatsService(HttpService httpService) {
        this.httpService = httpService;
    }

    
    /**
     * onResult gets null when there is no service or UUID, or when the response is blank, [] or
     * fails to parse; request errors go to onError. Either callback may be null.
     */
    public void getPlayerStats(UUID uuid, Consumer<PlayerStats> onResult, Consumer<String> onError) {
        if (httpService == null || uuid == null) {
            if (onResult != null) onResult.accept(null);
            return;
        }
        httpService.get("player_stats?uuid=eq." + uuid,
            response -> {
                if (onResult != null) onResult.accept(parsePlayerStats(response));
            },
            err -> { if (onError != null) onError.accept(err); });
    }

    
    /**
     * A failure of the first request goes to onError, but a failure of the names request gives
     * onResult an empty list instead.
     */
    public void getPlayerBadges(UUID uuid, Consumer<List<String>> onResult, Consumer<String> onError) {
        if (httpService == null || uuid == null) {
            if (onResult != null) onResult.accept(List.of());
            return;
        }
        httpService.get("player_badges?uuid=eq." + uuid + "&select=badge_id",
            response -> {
                List<Integer> ids = parseBadgeIds(response);
                if (ids.isEmpty()) {
                    if (onResult != null) onResult.accept(List.of());
                    return;
                }
                // e.g. ids [3, 7] give badges?id=in.(3,7)&select=name.
                String badgePath = "badges?id=in.(" + String.join(",", ids.stream().map(String::valueOf).toList()) + ")&select=name";
                httpService.get(badgePath,
                    badgeResponse -> {
                        if (onResult != null) onResult.accept(parseBadgeNames(badgeResponse));
                    },
                    err -> { if (onResult != null) onResult.accept(List.of()); });
            },
            err -> { if (onError != null) onError.accept(err); });
    }

    public static class PlayerStats {
        public final int totalSessionsJoined;
        public final int totalSessionsHosted;
        public final long totalPlaytimeMinutes;
        public final int longestSessionMinutes;
        public final int peakPlayersHosted;
        /**
         * Raw string from the response, or null when absent.
         */
        public final String firstJoinDate;

        public PlayerStats(int totalSessionsJoined, int totalSessionsHosted, long totalPlaytimeMinutes,
                          int longestSessionMinutes, int peakPlayersHosted, String firstJoinDate) {
            this.totalSessionsJoined = totalSessionsJoined;
            this.totalSessionsHosted = totalSessionsHosted;
            this.totalPlaytimeMinutes = totalPlaytimeMinutes;
            this.longestSessionMinutes = longestSessionMinutes;
            this.peakPlayersHosted = peakPlayersHosted;
            this.firstJoinDate = firstJoinDate;
        }
    }

    private static PlayerStats parsePlayerStats(String json) {
        // Each key takes its first match in the whole response, so with several rows only the
        // first row's values count.
        if (json == null || json.isBlank() || json.equals("[]")) return null;
        try {
            // Integer.parseInt throws on a digit run beyond int range, e.g. 3000000000, and the
            // catch turns that into a null result.
            int joined = parseInt(json, "total_sessions_joined");
            int hosted = parseInt(json, "total_sessions_hosted");
            long playtime = parseLong(json, "total_playtime_minutes");
            int longest = parseInt(json, "longest_session_minutes");
            int peak = parseInt(json, "peak_players_hosted");
            String firstJoin = parseString(json, "first_join_date");
            return new PlayerStats(joined, hosted, playtime, longest, peak, firstJoin);
        } catch (Exception e) {
            return null;
        }
    }

    private static int parseInt(String json, String key) {
        // Matches only unsigned digit runs; a negative, decimal or null value finds no match and
        // gives 0.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static long parseLong(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static String parseString(String json, String key) {
        // Captures the text between the quotes after the key; a null or non-string value gives
        // null.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static List<Integer> parseBadgeIds(String json) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"badge_id\"\\s*:\\s*(\\d+)").matcher(json != null ? json : "");
        while (m.find()) out.add(Integer.parseInt(m.group(1)));
        return out;
    }

    private static List<String> parseBadgeNames(String json) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(json != null ? json : "");
        while (m.find()) out.add(m.group(1));
        return out;
    }
}

/*
 * Loads, sends, marks read and counts private messages between the signed-in user and others,
 * using HTTP calls on a private_messages resource and returning results through callbacks. The
 * current user comes from UserAuth on each call. When auth, the HTTP service or the user is
 * missing, reads report an empty list or zero as success, while sending reports an error.
 * Responses are read with regular expressions in parseMessages and countJsonRows rather than with
 * a JSON parser.
 */
package melrinor.seamless.messages;

import melrinor.seamless.Seamless;
import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.JsonUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageManager {

    private final UserAuth userAuth;
    private final HttpService httpService;

    public MessageManager(UserAuth userAuth, HttpService httpService) {
        this.userAuth = userAuth;
        this.httpService = httpService;
    }

    public void loadConversation(UUID otherUuid, Consumer<List<PrivateMessage>> onSuccess, Consumer<String> onError) {
        // Without auth, the HTTP service or a signed-in user, this reports an empty conversation
        // as success, not as an error.
        if (userAuth == null || httpService == null) {
            if (onSuccess != null) onSuccess.accept(List.of());
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            if (onSuccess != null) onSuccess.accept(List.of());
            return;
        }

        // The filter selects messages in either direction between me and otherUuid, sorted oldest
        // first, so the list comes back in conversation order.
        String path = "private_messages?or=(and(sender_uuid.eq." + me + ",receiver_uuid.eq." + otherUuid
            + "),and(sender_uuid.eq." + otherUuid + ",receiver_uuid.eq." + me + "))&order=created_at.asc";

        httpService.get(path, response -> {
            List<PrivateMessage> list = parseMessages(response);
            if (onSuccess != null) onSuccess.accept(list);
        }, err -> {
            Seamless.LOG.warn("Load conversation failed: {}", err);
            if (onError != null) onError.accept(err);
        });
    }

    public void sendMessage(UUID receiverUuid, String message, Runnable onSuccess, Consumer<String> onError) {
        if (userAuth == null || httpService == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }
        UUID me = userAuth.getUserUuid();
        // A missing user and null or blank text are rejected before any request is made. The error
        // strings Offline and Invalid tell the two failure paths apart.
        if (me == null || message == null || message.isBlank()) {
            if (onError != null) onError.accept("Invalid");
            return;
        }

        String body = String.format(
            "{\"sender_uuid\":\"%s\",\"receiver_uuid\":\"%s\",\"message\":\"%s\",\"read\":false}",
            me, receiverUuid, JsonUtil.escape(message));

        httpService.post("private_messages", body,
            r -> {
                if (onSuccess != null) onSuccess.run();
            },
            err -> {
                if (onError != null) onError.accept(err);
            }
        );
    }


    public void markConversationRead(UUID senderUuid) {
        if (userAuth == null || httpService == null) return;
        UUID me = userAuth.getUserUuid();
        if (me == null) return;

        // Patches every unread message from senderUuid to me in one request. Both success and
        // failure are ignored, so callers get no signal either way.
        String path = "private_messages?receiver_uuid=eq." + me + "&sender_uuid=eq." + senderUuid + "&read=eq.false";

        httpService.patch(path, "{\"read\":true}", r -> {}, err -> {});
    }

    public void getUnreadCount(Consumer<Integer> onSuccess, Consumer<String> onError) {
        if (userAuth == null || httpService == null) {
            if (onSuccess != null) onSuccess.accept(0);
            return;
        }

        UUID me = userAuth.getUserUuid();
        if (me == null) {
            if (onSuccess != null) onSuccess.accept(0);
            return;
        }

        // select=id limits each returned row to its id, which countJsonRows relies on when
        // counting.
        String path = "private_messages?receiver_uuid=eq." + me + "&read=eq.false&select=id";

        httpService.get(path, response -> {
            // response es array JSON; contamos elementos aproximado
            int count = countJsonRows(response);
            if (onSuccess != null) onSuccess.accept(count);
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Returns an empty list for null, blank or [] input. Rows without a parseable sender and
     * receiver UUID are skipped. A missing id, created_at or read leaves 0, 0 or false.
     */
    private static List<PrivateMessage> parseMessages(String json) {
        List<PrivateMessage> out = new ArrayList<>();
        if (json == null || json.isBlank() || json.equals("[]")) {
            return out;
        }

        // Parser simple por bloques: buscamos "id":... y luego campos dentro del mismo objeto.
        Pattern idPat = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
        Pattern senderPat = Pattern.compile("\"sender_uuid\"\\s*:\\s*\"([^\"]+)\"");
        Pattern receiverPat = Pattern.compile("\"receiver_uuid\"\\s*:\\s*\"([^\"]+)\"");
        // Captures the quoted text while allowing backslash escapes, so a message containing \"
        // does not end the match early. JsonUtil.unescape then restores the original characters.
        Pattern messagePat = Pattern.compile("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        Pattern createdPat = Pattern.compile("\"created_at\"\\s*:\\s*\"([^\"]+)\"");
        Pattern readPat = Pattern.compile("\"read\"\\s*:\\s*(true|false)");

        // Split por objetos
        String[] parts = json.split("\\},\\s*\\{");
        // Splitting at },{ boundaries gives one chunk per object. For [{...},{...}], the first
        // chunk keeps the leading [{ and the last keeps the trailing }], which the next line
        // strips.
        for (String part : parts) {
            String p = part.replaceAll("^\\[?\\s*\\{?", "").replaceAll("\\}?\\s*\\]?$", "");
            long id = 0;
            UUID sender = null, receiver = null;
            String message = "";
            long created = 0;
            boolean read = false;

            Matcher m = idPat.matcher(p);
            if (m.find()) id = Long.parseLong(m.group(1));

            m = senderPat.matcher(p);
            if (m.find()) {
                try { sender = UUID.fromString(m.group(1)); } catch (Exception ignored) {}
            }
            m = receiverPat.matcher(p);
            if (m.find()) {
                try { receiver = UUID.fromString(m.group(1)); } catch (Exception ignored) {}
            }
            m = messagePat.matcher(p);
            if (m.find()) message = JsonUtil.unescape(m.group(1));

            m = createdPat.matcher(p);
            if (m.find()) {
                try {
                    // A timestamp that Instant.parse rejects leaves created at 0 instead of
                    // dropping the message.
                    created = Instant.parse(m.group(1)).toEpochMilli();
                } catch (Exception ignored) {}
            }

            m = readPat.matcher(p);
            if (m.find()) read = "true".equals(m.group(1));

            if (sender != null && receiver != null) {
                out.add(new PrivateMessage(id, sender, receiver, message, created, read));
            }
        }

        return out;
    }

    private static int countJsonRows(String json) {
        if (json == null || json.isBlank() || json.equals("[]")) return 0;
        // contar "id": (muy simple)
        int count = 0;
        int i = 0;
        // Counts each occurrence of the quoted key id, advancing past its four characters each
        // time. For example, [{"id":3},{"id":7}] gives 2.
        while ((i = json.indexOf("\"id\"", i)) != -1) {
            count++;
            i += 4;
        }
        return count;
    }

}

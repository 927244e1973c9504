package melrinor.seamless.friends;

import melrinor.seamless.Seamless;
import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.backend.HttpService;
import melrinor.seamless.util.MojangApiUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages friend operations and friend list.
 * Supports backend sync for online users; falls back to local friends.json when offline.
 * Local friends are migrated to the backend once when backend sync starts.
 */
public class FriendManager {
    /**
     * Copy-on-write lists because async HTTP and disk callbacks change them while other threads
     * iterate.
     */
    private final List<Friend> friends;
    private final List<FriendRequest> pendingRequests;
    private final List<UUID> blockedUuids;
    private final FriendListStorage storage;
    private final File configDir;
    private final UserAuth userAuth;
    private final HttpService httpService;
    private final AtomicBoolean isOnlineMode;
    // 本地好友迁移到后端后置为 true，保证只迁移一次
    private final AtomicBoolean migrationDone = new AtomicBoolean(false);
    private final AtomicBoolean isSyncing = new AtomicBoolean(false);

    /**
     * Create a new FriendManager
     *
     * @param configDir   Mod config directory
     * @param userAuth    UserAuth for backend sync (may be null if offline-only)
     * @param httpService HttpService for backend calls (may be null if offline-only)
     */
    public FriendManager(File configDir, UserAuth userAuth, HttpService httpService) {
        this.configDir = configDir;
        this.friends = new CopyOnWriteArrayList<>();
        this.pendingRequests = new CopyOnWriteArrayList<>();
        this.blockedUuids = new CopyOnWriteArrayList<>();
        this.storage = new FriendListStorage(configDir);
        this.userAuth = userAuth;
        this.httpService = httpService;
        // Fixed at construction: backend sync needs both auth and an HTTP service.
        this.isOnlineMode = new AtomicBoolean(userAuth != null && httpService != null);

        // Loading is async, so the friend list is empty until the disk read completes.
        loadFriends();
    }

    /**
     * Create a new FriendManager (offline-only, no backend)
     */
    public FriendManager(File configDir, UserAuth userAuth) {
        this(configDir, userAuth, null);
    }

    /**
     * Create a new FriendManager (offline-only, no backend)
     */
    public FriendManager(File configDir) {
        this(configDir, null, null);
    }

    /**
     * Load friends from local friends.json, then sync with the backend when online and registered.
     */
    public void loadFriends() {
        if (isOnlineMode.get() && userAuth != null) {
            // The disk read runs off the caller's thread; the callback runs where the read
            // finished.
            CompletableFuture.supplyAsync(storage::loadFriends)
                    .thenAccept(this::onLocalFriendsLoadedForBackend);
        } else {
            CompletableFuture.supplyAsync(storage::loadFriends)
                    .thenAccept(this::onLocalFriendsLoadedFromDisk);
        }
    }

    private void onLocalFriendsLoadedFromDisk(List<Friend> loadedFriends) {
        // Clear and addAll are two separate steps, so a reader can briefly see an empty list.
        friends.clear();
        friends.addAll(loadedFriends);
        Seamless.LOG.debug("Loaded {} friends from disk", friends.size());
        repairOfflinePlayerUuidsAsync();
    }

    private void onLocalFriendsLoadedForBackend(List<Friend> localFriends) {
        friends.clear();
        friends.addAll(localFriends);
        Seamless.LOG.debug("Loaded {} friends from local cache", friends.size());

        // 如果当前用户还没注册（也不在注册中），则不访问后端好友接口，只使用本地好友列表。
        if (!userAuth.isRegistered() && !userAuth.isRegistering()) {
            Seamless.LOG.debug("User not registered yet, will sync friends after registration");
            return;
        }

        // With no local friends there is nothing to migrate, and the flag stays false. A migration
        // syncs once every POST has answered, so the sync never sees the backend without them.
        if (!migrationDone.get() && !localFriends.isEmpty()) {
            migrateLocalFriendsToBackend(localFriends);
        } else {
            syncFriendsFromBackend();
        }
        loadPendingRequestsFromBackend();
        loadBlockedFromBackend();
    }

    /**
     * One-time: POST each local friend to the backend friends table. Does not delete friends.json.
     */
    private void migrateLocalFriendsToBackend(List<Friend> localFriends) {
        if (migrationDone.get() || userAuth == null || httpService == null) {
            return;
        }
        UUID userUuid = userAuth.getUserUuid();
        if (userUuid == null) {
            return;
        }
        Seamless.LOG.debug("Migrating {} local friends to backend", localFriends.size());
        // Set once every POST has succeeded, and then the friends are synced; after a failed post
        // the local list and friends.json stay, and the next sync migrates again.
        // Two-element array (answered, failed) so the callbacks can share the counters; they lock
        // it because they may run on different threads.
        int[] done = { 0, 0 };
        int total = localFriends.size();
        for (Friend f : localFriends) {
            // UUID strings hold only hex digits and dashes, so no JSON escaping is needed.
            String body = String.format("{\"user_id\":\"%s\",\"friend_id\":\"%s\"}", userUuid, f.getUuid());
            httpService.post("friends", body, r -> {
                synchronized (done) {
                    done[0]++;
                    if (done[0] >= total && done[1] == 0) {
                        Seamless.LOG.debug("Migration finished: {} friends sent to backend", total);
                        migrationDone.set(true);
                        syncFriendsFromBackend();
                    }
                }
            }, err -> {
                synchronized (done) {
                    done[0]++;
                    done[1]++;
                }
                Seamless.LOG.debug("Migration skip or error for {}: {}", f.getUuid(), err);
            });
        }
    }

    /**
     * Fetch friend list from backend and replace local friends. Call when online and user UUID known.
     */
    public void syncFriendsFromBackend() {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            return;
        }
        UUID userUuid = userAuth.getUserUuid();
        if (userUuid == null) {
            Seamless.LOG.warn("Cannot sync friends: user UUID not available");
            return;
        }
        // Only one sync at a time. Every exit path below must reset this flag, or all later syncs
        // are refused.
        if (!isSyncing.compareAndSet(false, true)) {
            Seamless.LOG.debug("Friend sync already in progress");
            return;
        }
        Seamless.LOG.debug("Syncing friends from backend");
        String path = "friends?user_id=eq." + userUuid + "&select=friend_id";
        httpService.get(path, response -> {
            // Local friends not yet on the backend go there first; the migration syncs after.
            if (!migrationDone.get() && !friends.isEmpty()) {
                isSyncing.set(false);
                migrateLocalFriendsToBackend(new ArrayList<>(friends));
                return;
            }
            try {
                List<UUID> friendIds = parseFriendIdArray(response);
                // An empty backend list clears the local friends and overwrites friends.json with
                // an empty list.
                if (friendIds.isEmpty()) {
                    friends.clear();
                    saveFriends();
                    Seamless.LOG.debug("Synced 0 friends from backend");
                    isSyncing.set(false);
                    return;
                }
                // For two ids this builds "a,b", giving the filter "id=in.(a,b)".
                String inList = String.join(",", friendIds.stream().map(UUID::toString).toList());
                String profilePath = "profiles?id=in.(" + inList + ")&select=id,minecraft_username";
                httpService.get(profilePath, profileResponse -> {
                    try {
                        Map<UUID, String> uuidToName = parseProfilesIdName(profileResponse);
                        // A friend with no profile row (never used the mod) keeps its local name.
                        friends.forEach(f -> uuidToName.putIfAbsent(f.getUuid(), f.getName()));
                        // The local list is replaced only after names arrive; if the profile fetch
                        // fails, the old list stays.
                        friends.clear();
                        for (UUID fid : friendIds) {
                            // A friend with no profile row and no local name is listed under its
                            // UUID string.
                            String name = uuidToName.getOrDefault(fid, fid.toString());
                            friends.add(new Friend(fid, name));
                        }
                        saveFriends();
                        Seamless.LOG.debug("Synced {} friends from backend", friends.size());
                    } catch (Exception e) {
                        Seamless.LOG.warn("Failed to parse profiles response: {}", e.getMessage());
                    } finally {
                        isSyncing.set(false);
                    }
                }, err -> {
                    Seamless.LOG.warn("Failed to fetch friend profiles: {}", err);
                    isSyncing.set(false);
                });
            } catch (Exception e) {
                Seamless.LOG.warn("Failed to parse friends response: {}", e.getMessage());
                isSyncing.set(false);
            }
        }, err -> {
            Seamless.LOG.warn("Failed to sync friends from backend: {}", err);
            isSyncing.set(false);
        });
    }

    /**
     * Scans for each quoted value after a "friend_id" key. [{"friend_id":"u1"},{"friend_id":"u2"}]
     * gives [u1, u2]; values that are not UUIDs are skipped.
     */
    private static List<UUID> parseFriendIdArray(String json) {
        List<UUID> out = new ArrayList<>();
        if (json == null || json.isBlank() || json.equals("[]")) {
            return out;
        }
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            return out;
        }
        int i = 1;
        while (i < s.length()) {
            int key = s.indexOf("\"friend_id\"", i);
            if (key == -1) {
                break;
            }
            int colon = s.indexOf(":", key);
            int start = s.indexOf("\"", colon + 1);
            // If no quote is found, -1 becomes 0 here and the start > 0 check rejects it.
            start++;
            int end = s.indexOf("\"", start);
            if (start > 0 && end > start) {
                try {
                    out.add(UUID.fromString(s.substring(start, end)));
                } catch (Exception ignored) {
                }
            }
            // Resumes the search just after the closing quote of this value.
            i = end + 1;
        }
        return out;
    }

    /**
     * Pairs each "id" with the next "minecraft_username" after it.
     * [{"id":"u1","minecraft_username":"Steve"}] maps u1 to Steve; with no name, the UUID string
     * is used.
     */
    private static Map<UUID, String> parseProfilesIdName(String json) {
        Map<UUID, String> out = new HashMap<>();
        if (json == null || json.isBlank() || json.equals("[]")) {
            return out;
        }
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) {
            return out;
        }
        int i = 1;
        while (i < s.length()) {
            UUID id = null;
            String name = null;
            int idKey = s.indexOf("\"id\"", i);
            if (idKey == -1) {
                break;
            }
            int colon = s.indexOf(":", idKey);
            int start = s.indexOf("\"", colon + 1) + 1;
            int end = s.indexOf("\"", start);
            if (start > 0 && end > start) {
                try {
                    id = UUID.fromString(s.substring(start, end));
                } catch (Exception ignored) {
                }
            }
            int nameKey = s.indexOf("\"minecraft_username\"", end);
            if (nameKey != -1) {
                int nc = s.indexOf(":", nameKey);
                int ns = s.indexOf("\"", nc + 1) + 1;
                int ne = s.indexOf("\"", ns);
                // Only a quoted value right after the colon: a null name takes no later quote.
                if (ns > 0 && ne > ns && s.substring(nc + 1, ns - 1).isBlank()) {
                    name = s.substring(ns, ne);
                }
            }
            if (id != null) {
                out.put(id, name != null ? name : id.toString());
            }
            // Moves past the current object's closing brace, or past the id value if that lies
            // further on.
            i = Math.max(end, s.indexOf("}", i) + 1);
        }
        return out;
    }

    /**
     * 对于 UUID 正好等于“离线UUID算法”(OfflinePlayer:<name>的nameUUIDFromBytes) 的好友，
     * 尝试通过 Mojang API 查询正版 UUID，并更新 friends.json。
     */
    private void repairOfflinePlayerUuidsAsync() {
        // Works on a fixed copy, because the callbacks below remove and add entries.
        List<Friend> snapshot = new ArrayList<>(friends);
        for (Friend friend : snapshot) {
            if (friend.getName() == null || friend.getName().isEmpty()) {
                continue;
            }

            // Case-sensitive: only a friend whose UUID exactly matches the hash of its current
            // name is looked up.
            UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + friend.getName()).getBytes(StandardCharsets.UTF_8));
            if (!offlineUuid.equals(friend.getUuid())) {
                continue;
            }

            MojangApiUtil.getUuidFromUsername(friend.getName()).thenAccept(resolved -> {
                // A null result means the lookup found no account for the name.
                if (resolved == null || resolved.equals(friend.getUuid())) {
                    return;
                }

                // 如果已经存在真实UUID的好友条目，直接移除离线版本避免重复
                Friend existingReal = getFriend(resolved);
                if (existingReal != null) {
                    friends.remove(friend);
                } else {
                    // 用真实UUID替换（remove + add，兼容 CopyOnWriteArrayList）
                    friends.remove(friend);
                    // The new entry is a fresh Friend, so the old entry's online flag is not
                    // carried over.
                    friends.add(new Friend(resolved, friend.getName()));
                }

                // Each repaired friend triggers its own full rewrite of friends.json.
                saveFriends();
                Seamless.LOG.debug("Repaired friend UUID for '{}': {} -> {}", friend.getName(), friend.getUuid(), resolved);
            });
        }
    }

    /**
     * Save friends to disk
     */
    public void saveFriends() {
        // Passes a copy so the storage iterates a list that does not change during the write.
        storage.saveFriends(new ArrayList<>(friends));
    }

    /**
     * Add a friend
     *
     * @param uuid Friend UUID
     * @param name Friend name
     * @return True if added, false if already friends
     */
    public boolean addFriend(UUID uuid, String name) {
        // Duplicates are detected by UUID only; the name is not compared.
        if (getFriend(uuid) != null) {
            return false; // Already friends
        }

        // The local add and save happen first and stay in place whatever the backend returns.
        Friend friend = new Friend(uuid, name);
        friends.add(friend);
        saveFriends();
        if (isOnlineMode.get() && userAuth != null && httpService != null) {
            UUID userUuid = userAuth.getUserUuid();
            // Adding yourself is kept locally but never posted to the backend.
            if (userUuid != null && !userUuid.equals(uuid)) {
                String body = String.format("{\"user_id\":\"%s\",\"friend_id\":\"%s\"}", userUuid, uuid);
                httpService.post("friends", body, r -> Seamless.LOG.debug("Friend added on backend: {}", uuid), err -> Seamless.LOG.warn("Backend add friend failed: {}", err));
            }
        }
        Seamless.LOG.debug("Added friend: {} ({})", name, uuid);
        return true;
    }

    /**
     * Remove a friend
     *
     * @param uuid Friend UUID
     * @return True if removed, false if not friends
     */
    public boolean removeFriend(UUID uuid) {
        Friend friend = getFriend(uuid);
        if (friend == null) {
            return false; // Not friends
        }

        friends.remove(friend);
        saveFriends();
        if (isOnlineMode.get() && userAuth != null && httpService != null) {
            UUID userUuid = userAuth.getUserUuid();
            if (userUuid != null) {
                // Deletes only this user's row; the friend's row pointing back is left untouched.
                String path = "friends?user_id=eq." + userUuid + "&friend_id=eq." + uuid;
                httpService.delete(path, r -> Seamless.LOG.debug("Friend removed on backend: {}", uuid), err -> Seamless.LOG.warn("Backend remove friend failed: {}", err));
            }
        }
        Seamless.LOG.debug("Removed friend: {} ({})", friend.getName(), uuid);
        return true;
    }

    /**
     * Get a friend by UUID
     *
     * @param uuid Friend UUID
     * @return Friend or null if not found
     */
    public Friend getFriend(UUID uuid) {
        return friends.stream()
                .filter(f -> f.getUuid().equals(uuid))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all friends
     *
     * @return List of friends
     */
    public List<Friend> getAllFriends() {
        // A copy, so the caller's list does not change when friends change later.
        return Collections.unmodifiableList(new ArrayList<>(friends));
    }

    /**
     * Get online friends
     *
     * @return List of online friends
     */
    public List<Friend> getOnlineFriends() {
        return friends.stream()
                .filter(Friend::isOnline)
                .toList();
    }

    /**
     * Set a friend's online status
     *
     * @param uuid Friend UUID
     * @param online Online status
     */
    public void setFriendOnline(UUID uuid, boolean online) {
        Friend friend = getFriend(uuid);
        if (friend != null) {
            friend.setOnline(online);
            // Every status change rewrites friends.json.
            saveFriends();
        }
    }

    /**
     * Update a friend's name
     *
     * @param uuid Friend UUID
     * @param name New name
     */
    public void updateFriendName(UUID uuid, String name) {
        Friend friend = getFriend(uuid);
        if (friend != null) {
            friend.setName(name);
            saveFriends();
        }
    }

    /**
     * Check if a player is a friend
     *
     * @param uuid Player UUID
     * @return True if friend
     */
    public boolean isFriend(UUID uuid) {
        return getFriend(uuid) != null;
    }

    /**
     * Refresh friends: sync from backend if online; does nothing otherwise.
     */
    public void refreshFriends() {
        if (isOnlineMode.get()) {
            syncFriendsFromBackend();
        }
    }

    /**
     * Whether backend sync is enabled (auth and HTTP service available).
     */
    public boolean isOnlineMode() {
        return isOnlineMode.get();
    }

    /**
     * Load pending friend requests (received) from backend.
     */
    public void loadPendingRequestsFromBackend() {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            return;
        }
        // Only requests this user received that are still pending, newest first.
        String path = "friend_requests?receiver_uuid=eq." + me + "&status=eq.pending&order=created_at.desc";
        httpService.get(path, response -> {
            // Replaced only on success; on error the previous list stays.
            pendingRequests.clear();
            pendingRequests.addAll(parseFriendRequests(response));
            Seamless.LOG.debug("Loaded {} pending friend requests", pendingRequests.size());
        }, err -> Seamless.LOG.debug("Failed to load pending requests: {}", err));
    }

    public List<FriendRequest> getPendingRequests() {
        return Collections.unmodifiableList(new ArrayList<>(pendingRequests));
    }

    /**
     * Send a friend request to another user.
     */
    public void sendFriendRequest(UUID receiverUuid, Runnable onSuccess, Consumer<String> onError) {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }
        UUID me = userAuth.getUserUuid();
        // A request to yourself is refused before any network call.
        if (me == null || me.equals(receiverUuid)) {
            if (onError != null) onError.accept("Invalid request");
            return;
        }
        String body = String.format("{\"requester_uuid\":\"%s\",\"receiver_uuid\":\"%s\",\"status\":\"pending\"}",
                me, receiverUuid);
        httpService.post("friend_requests", body, r -> {
            if (onSuccess != null) onSuccess.run();
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Accept a friend request: update status to accepted, add friend rows for both users, remove from pending list and refresh.
     */
    public void acceptFriendRequest(UUID requesterUuid, Runnable onSuccess, Consumer<String> onError) {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            if (onError != null) onError.accept("Not logged in");
            return;
        }
        String path = "friend_requests?requester_uuid=eq." + requesterUuid + "&receiver_uuid=eq." + me;
        String body = "{\"status\":\"accepted\"}";
        // Friend rows are written only after the request row is marked accepted.
        httpService.patch(path, body, r -> {
            String row1 = String.format("{\"user_id\":\"%s\",\"friend_id\":\"%s\"}", me, requesterUuid);
            String row2 = String.format("{\"user_id\":\"%s\",\"friend_id\":\"%s\"}", requesterUuid, me);
            // The second row is written once the first is; a failure of either reaches onError.
            httpService.post("friends", row1, rr1 -> httpService.post("friends", row2, rr2 -> {
                pendingRequests.removeIf(req -> req.getRequesterUuid().equals(requesterUuid));
                syncFriendsFromBackend();
                if (onSuccess != null) onSuccess.run();
            }, err -> {
                syncFriendsFromBackend();
                if (onError != null) onError.accept(err);
            }), err -> {
                if (onError != null) onError.accept(err);
            });
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Reject a friend request: delete the request row.
     */
    public void rejectFriendRequest(UUID requesterUuid, Runnable onSuccess, Consumer<String> onError) {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            // Offline or without a user UUID, rejecting reports success without contacting the
            // backend.
            if (onSuccess != null) onSuccess.run();
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            if (onSuccess != null) onSuccess.run();
            return;
        }
        String path = "friend_requests?requester_uuid=eq." + requesterUuid + "&receiver_uuid=eq." + me;
        httpService.delete(path, r -> {
            pendingRequests.removeIf(req -> req.getRequesterUuid().equals(requesterUuid));
            if (onSuccess != null) onSuccess.run();
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Block a user (POST to blocked_users).
     */
    public void blockUser(UUID uuid, Runnable onSuccess, Consumer<String> onError) {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            if (onError != null) onError.accept("Offline");
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null || me.equals(uuid)) {
            if (onError != null) onError.accept("Invalid");
            return;
        }
        String body = String.format("{\"uuid\":\"%s\",\"blocked_uuid\":\"%s\"}", me, uuid);
        httpService.post("blocked_users", body, r -> {
            // Guards against adding the same UUID twice.
            if (!blockedUuids.contains(uuid)) blockedUuids.add(uuid);
            if (onSuccess != null) onSuccess.run();
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Unblock a user (DELETE from blocked_users).
     */
    public void unblockUser(UUID uuid, Runnable onSuccess, Consumer<String> onError) {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            // Offline or without a user UUID, unblocking reports success without contacting the
            // backend.
            if (onSuccess != null) onSuccess.run();
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            if (onSuccess != null) onSuccess.run();
            return;
        }
        String path = "blocked_users?uuid=eq." + me + "&blocked_uuid=eq." + uuid;
        httpService.delete(path, r -> {
            blockedUuids.remove(uuid);
            if (onSuccess != null) onSuccess.run();
        }, err -> {
            if (onError != null) onError.accept(err);
        });
    }

    /**
     * Load blocked UUIDs from backend.
     */
    public void loadBlockedFromBackend() {
        if (!isOnlineMode.get() || userAuth == null || httpService == null) {
            return;
        }
        UUID me = userAuth.getUserUuid();
        if (me == null) {
            return;
        }
        String path = "blocked_users?uuid=eq." + me + "&select=blocked_uuid";
        httpService.get(path, response -> {
            // Replaced only on success; errors are ignored and the previous list stays.
            blockedUuids.clear();
            blockedUuids.addAll(parseUuidArray(response, "blocked_uuid"));
        }, err -> {});
    }

    public boolean isBlocked(UUID uuid) {
        return blockedUuids.contains(uuid);
    }

    public List<UUID> getBlockedUuids() {
        return Collections.unmodifiableList(new ArrayList<>(blockedUuids));
    }

    private static List<FriendRequest> parseFriendRequests(String json) {
        List<FriendRequest> out = new ArrayList<>();
        if (json == null || json.isBlank() || json.equals("[]")) {
            return out;
        }
        Pattern idPat = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
        Pattern uuidPat = Pattern.compile("\"(requester_uuid|receiver_uuid)\"\\s*:\\s*\"([^\"]+)\"");
        Pattern statusPat = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");
        Pattern createdPat = Pattern.compile("\"created_at\"\\s*:\\s*\"([^\"]+)\"");
        // Splits on the "},{" boundaries between objects, so this works only for flat objects
        // whose string values contain no such sequence.
        for (String obj : json.split("\\},\\s*\\{")) {
            // Strips the leading "[{" from the first piece and the trailing "}]" from the last.
            String o = obj.replaceAll("^\\[?\\s*\\{?", "").replaceAll("\\}?\\s*\\]?$", "");
            Matcher idM = idPat.matcher(o);
            Matcher statusM = statusPat.matcher(o);
            Matcher createdM = createdPat.matcher(o);
            // A missing id gives 0, a missing status gives "pending", and a missing or unparseable
            // created_at gives 0.
            long id = idM.find() ? Long.parseLong(idM.group(1)) : 0;
            String status = statusM.find() ? statusM.group(1) : "pending";
            String createdStr = createdM.find() ? createdM.group(1) : "";
            long createdAt = 0;
            try { if (!createdStr.isEmpty()) createdAt = Instant.parse(createdStr).toEpochMilli(); } catch (Exception ignored) {}
            UUID requester = null, receiver = null;
            Matcher uuidM = uuidPat.matcher(o);
            while (uuidM.find()) {
                if ("requester_uuid".equals(uuidM.group(1))) try { requester = UUID.fromString(uuidM.group(2)); } catch (Exception ignored) {}
                if ("receiver_uuid".equals(uuidM.group(1))) try { receiver = UUID.fromString(uuidM.group(2)); } catch (Exception ignored) {}
            }
            // Entries that lack a valid requester or receiver UUID are dropped.
            if (requester != null && receiver != null) out.add(new FriendRequest(id, requester, receiver, status, createdAt));
        }
        return out;
    }

    private static List<UUID> parseUuidArray(String json, String key) {
        List<UUID> out = new ArrayList<>();
        if (json == null || json.isBlank() || json.equals("[]")) {
            return out;
        }
        // The key is pasted into the regex as is, so it must be a plain identifier.
        Pattern p = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher m = p.matcher(json);
        while (m.find()) {
            try {
                out.add(UUID.fromString(m.group(1)));
            } catch (Exception ignored) {
            }
        }
        return out;
    }
}

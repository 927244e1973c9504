package melrinor.seamless.friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import melrinor.seamless.Seamless;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Handles saving and loading the friend list to/from disk
 */
public class FriendListStorage {
    /**
     * Shared by every instance; pretty printing keeps friends.json readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File configDir;
    private final File friendsFile;

    /**
     * Create a new FriendListStorage
     *
     * @param configDir Mod config directory
     */
    public FriendListStorage(File configDir) {
        this.configDir = configDir;
        this.friendsFile = new File(configDir, "friends.json");
    }

    /**
     * Load friends from disk
     *
     * @return List of friends
     */
    public List<Friend> loadFriends() {
        // A missing file means no saved friends yet; the caller gets an empty, mutable list.
        if (!friendsFile.exists()) {
            return new ArrayList<>();
        }

        try (FileReader reader = new FileReader(friendsFile)) {
            Type listType = new TypeToken<List<FriendData>>(){}.getType();
            List<FriendData> friendDataList = GSON.fromJson(reader, listType);

            // Gson returns null for an empty file, which is treated like a missing one.
            if (friendDataList == null) {
                return new ArrayList<>();
            }

            List<Friend> friends = new ArrayList<>();
            for (FriendData data : friendDataList) {
                // A null entry or one without a uuid is skipped like a malformed one.
                if (data == null || data.uuid == null) {
                    continue;
                }
                try {
                    // A malformed UUID drops only that entry; the rest of the list still loads.
                    UUID uuid = UUID.fromString(data.uuid);
                    Friend friend = new Friend(uuid, data.name);
                    friend.setOnline(data.online);
                    // Last-seen is not stored in the file, so every loaded friend starts at the
                    // load time.
                    friend.updateLastSeen(); // Update with current time
                    friends.add(friend);
                } catch (IllegalArgumentException e) {
                    Seamless.LOG.warn("Invalid UUID in friend list: {}", data.uuid);
                }
            }

            return friends;
        } catch (IOException | JsonParseException e) {
            Seamless.LOG.error("Failed to load friend list", e);
            return new ArrayList<>();
        }
    }

    /**
     * Save friends to disk
     *
     * @param friends List of friends to save
     */
    public void saveFriends(List<Friend> friends) {
        try {
            // Create directory if it doesn't exist
            if (!configDir.exists()) {
                Files.createDirectories(configDir.toPath());
            }

            // Convert Friend objects to FriendData for serialization
            List<FriendData> friendDataList = new ArrayList<>();
            for (Friend friend : friends) {
                FriendData data = new FriendData();
                data.uuid = friend.getUuid().toString();
                data.name = friend.getName();
                data.online = friend.isOnline();
                friendDataList.add(data);
            }

            // Write to file
            try (FileWriter writer = new FileWriter(friendsFile)) {
                GSON.toJson(friendDataList, writer);
            }
        } catch (IOException e) {
            Seamless.LOG.error("Failed to save friend list", e);
        }
    }

    /**
     * Data class for serialization
     */
    private static class FriendData {
        /**
         * These field names are the JSON keys on disk; renaming one stops existing files from
         * loading that field.
         */
        String uuid;
        String name;
        boolean online;
    }
}

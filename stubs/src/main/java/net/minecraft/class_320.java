// Stand-in for Minecraft's Session (class_320): the user name and uuid.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String userName;
    private final UUID uuid;

    public class_320(String userName, UUID uuid) {
        this.userName = userName;
        this.uuid = uuid;
    }

    public String method_1676() {
        return userName;
    }

    public UUID method_44717() {
        return uuid;
    }
}

// Stand-in for Minecraft's ServerNetworkIo (class_3242): the server's LAN listener; stop closes it.
package net.minecraft;

import java.io.IOException;
import java.net.ServerSocket;

public class class_3242 {
    ServerSocket listener;

    public void method_14356() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
    }
}

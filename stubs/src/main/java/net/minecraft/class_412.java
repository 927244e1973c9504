// Stand-in for Minecraft's ConnectScreen (class_412): records the connect request and shows "Connecting".
package net.minecraft;

public class class_412 extends SubScreen {
    public static class_639 lastAddress;
    public static class_437 lastParent;

    private class_412(class_437 parent) {
        super(parent, "Connecting");
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address,
                                    class_642 info, boolean quickPlay, class_9112 cookieStorage) {
        lastAddress = address;
        lastParent = parent;
        client.method_1507(new class_412(parent));
    }
}

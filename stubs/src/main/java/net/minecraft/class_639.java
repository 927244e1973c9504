// Stand-in for Minecraft's ServerAddress (class_639): a parsed "host:port".
package net.minecraft;

public final class class_639 {
    private final String address;
    private final int port;

    private class_639(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /** Parses "host:port"; the port defaults to 25565. */
    public static class_639 method_2950(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) return new class_639(text, 25565);
        return new class_639(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    public String method_2952() {
        return address;
    }

    public int method_2954() {
        return port;
    }
}

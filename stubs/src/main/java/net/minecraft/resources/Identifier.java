// Stand-in for Minecraft's Identifier (formerly ResourceLocation): a "namespace:path" pair.
package net.minecraft.resources;

import java.util.Objects;

public class Identifier {
    private final String namespace;
    private final String path;

    protected Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * No check is made here, while Minecraft throws when the namespace or path holds a character
     * it does not allow.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, path); }
}

// Stand-in for Minecraft's ServerInfo (class_642): a server's name, address and type.
package net.minecraft;

public class class_642 {
    public final String name;
    public final String address;
    public final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    public enum class_8678 {
        field_45609, field_45610, field_45611
    }
}

// Stand-in for Minecraft's CustomPacketPayload: a mod payload identified by its Type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    class Type<T extends CustomPacketPayload> {
        private final Identifier id;

        public Type(Identifier id) { this.id = id; }

        public Identifier id() { return id; }

        @Override
        public boolean equals(Object o) { return o instanceof Type<?> t && id.equals(t.id); }

        @Override
        public int hashCode() { return id.hashCode(); }

        /**
         * This prints only the id, whereas Minecraft's Type is a record, which prints as
         * Type[id=...].
         */
        @Override
        public String toString() { return id.toString(); }
    }
}

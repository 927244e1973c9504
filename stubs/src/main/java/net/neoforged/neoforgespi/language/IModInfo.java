// Stand-in for NeoForge SPI's IModInfo: a mod's description (only its version here).
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}

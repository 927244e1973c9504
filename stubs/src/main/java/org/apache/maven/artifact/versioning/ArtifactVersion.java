// Stand-in for Maven's ArtifactVersion: a version whose toString() is the version text.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
    @Override
    String toString();
}

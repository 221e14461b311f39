/*
 * Resolves the project's verbose transitive dependency tree, leaving out the excluded scopes. It
 * splits the root's direct children into those matching an includes pattern and the rest. It
 * collects every groupId:artifactId found under the rest, then walks the matched subtrees. A node
 * is recorded when dependency management replaced its version and its coordinates also appear in
 * the collected set. All recorded nodes are reported together in one rule failure.
 */
package io.midenix.dependencies;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.maven.enforcer.rule.api.AbstractEnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleError;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.graph.manager.DependencyManagerUtils;

/**
 * Fail the build if a dependency reached through the included root dependencies has its version
 * managed by the project root pom while the same artifact is also reached through the other
 * root dependencies.
 */
@Named("banRootManagedDependencies")
public final class BanRootManagedDependencies extends AbstractEnforcerRule {

  private final ResolverUtil resolverUtil;

  private static final String ARTIFACT_SPLITTER = ":";

  private static final String PREMANAGED_VERSION = "premanaged.version";

  // dependency of these scopes are ignored
  private List<String> excludedScopes = Arrays.asList("test", "provided");

  // only dependencies with these groupId and artifactId will be verified
  private List<String> includes;

  /**
   * Findings collect here; insertion order is kept and identical lines collapse, so a node reached
   * through several paths is reported once.
   */
  private Set<String> rootManagedDependencyInfos = new LinkedHashSet<>();

  @Inject
  public BanRootManagedDependencies(ResolverUtil resolverUtil) {
    this.resolverUtil = Objects.requireNonNull(resolverUtil);
  }

  @Override
  public void execute() throws EnforcerRuleException {
    if (this.includes == null) {
      throw new EnforcerRuleError("includes must be set");
    }
    final DependencyNode node = this.resolverUtil.resolveTransitiveDependenciesVerbose(excludedScopes);
    // The supplier defers building the tree dump until the debug message is actually logged.
    this.getLog().debug(() -> this.resolverUtil.dumpTree(node));

    LinkedList<DependencyNode> toTraverseDependencies = new LinkedList<>();
    LinkedList<DependencyNode> toCompareDependencies = new LinkedList<>();

    for (DependencyNode dependencyNode : node.getChildren()) {
      boolean isInclude = false;
      for (String include : includes) {
        // Each include is read as groupIdRegex:artifactIdRegex, and matches() needs the whole id
        // to match, so "org\\.example:.*" accepts every artifact of org.example.
        String groupIdRegex = include.split(ARTIFACT_SPLITTER)[0];
        String artifactIdRegex = include.split(ARTIFACT_SPLITTER)[1];
        if (dependencyNode.getArtifact().getGroupId().matches(groupIdRegex)
          && dependencyNode.getArtifact().getArtifactId().matches(artifactIdRegex)
        ) {
          // A child matching several includes is queued once per match, so its subtree is walked
          // again; the result set absorbs the repeated findings.
          isInclude = true;
          toTraverseDependencies.add(dependencyNode);
        }
      }
      if (!isInclude) {
        toCompareDependencies.add(dependencyNode);
      }
    }

    // Coordinates carry no version, so an artifact counts as shared even when the two sides
    // resolve it to different versions.
    Set<String> toCompareArtifacts = new LinkedHashSet<>();
    while (!toCompareDependencies.isEmpty()) {
      DependencyNode dependency = toCompareDependencies.poll();
      if (dependency != null) {
        toCompareArtifacts.add(dependency.getArtifact().getGroupId() + ":" + dependency.getArtifact().getArtifactId());
        if (dependency.getChildren() != null) {
          toCompareDependencies.addAll(dependency.getChildren());
        }
      }
    }

    while(!toTraverseDependencies.isEmpty()) {
      DependencyNode dependency = toTraverseDependencies.poll();
      // A non-null premanaged version means management replaced the version the node originally
      // declared.
      if (DependencyManagerUtils.getPremanagedVersion(dependency) != null
          && toCompareArtifacts.contains(dependency.getArtifact().getGroupId() + ":" + dependency.getArtifact().getArtifactId())) {
        // For example "g:a:2.0(version managed 1.0)": the artifact holds the managed version and
        // the bracket shows the version before management.
        String rootManagedDependencyInfo = dependency.getArtifact().getGroupId()
          + ":" + dependency.getArtifact().getArtifactId()
          + ":" + dependency.getArtifact().getVersion()
          + "(version managed " + dependency.getData().get(PREMANAGED_VERSION) + ")";
        this.rootManagedDependencyInfos.add(rootManagedDependencyInfo);
      }
      if (dependency.getChildren() != null) {
        toTraverseDependencies.addAll(dependency.getChildren());
      }
    }

    if (!rootManagedDependencyInfos.isEmpty()) {
      StringBuilder errorMsg = new StringBuilder();
      for (String info : rootManagedDependencyInfos) {
        errorMsg.append(info).append("\n");
      }
      // One exception lists every finding, one per line.
      throw new EnforcerRuleException(errorMsg.toString());
    }
  }
}

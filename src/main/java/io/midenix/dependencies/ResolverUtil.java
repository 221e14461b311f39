/*
 * Collects the current Maven project's dependency graph through the Aether repository system and
 * renders it as indented text. resolveTransitiveDependenciesVerbose makes a verbose copy of the
 * build's repository session, drops excluded scopes from both direct and transitive dependencies,
 * and returns the collected root node. dumpTree walks any such node depth-first, printing one line
 * per node. Only the resolver method uses the injected repository system and session.
 */
package io.midenix.dependencies;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.maven.RepositoryUtils;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.collection.DependencyCollectionException;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.graph.manager.DependencyManagerUtils;
import org.eclipse.aether.util.graph.selector.AndDependencySelector;
import org.eclipse.aether.util.graph.selector.ScopeDependencySelector;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;

/**
 * Collects the dependency tree of the current project for the rules.
 */
@Named
public class ResolverUtil {

  private final RepositorySystem repositorySystem;

  private final MavenSession session;

  /**
   * Constructor injection; both collaborators are checked here, so a missing one fails with a
   * NullPointerException at construction rather than later during resolution.
   */
  @Inject
  public ResolverUtil(RepositorySystem repositorySystem, MavenSession session) {
    this.repositorySystem = Objects.requireNonNull(repositorySystem);
    this.session = Objects.requireNonNull(session);
  }

  /**
   * The project's dependency graph, with conflict losers and versions before management kept.
   */
  public DependencyNode resolveTransitiveDependenciesVerbose(List<String> excludedScopes)
      throws EnforcerRuleException {
    MavenProject project = this.session.getCurrentProject();
    // A copy, so the verbose switches do not leak into the rest of the build.
    DefaultRepositorySystemSession repositorySession =
        new DefaultRepositorySystemSession(this.session.getRepositorySession());
    repositorySession.setConfigProperty(ConflictResolver.CONFIG_PROP_VERBOSE, true);
    // Makes each node record the version it had before dependency management replaced it, which
    // dumpTree reads back.
    repositorySession.setConfigProperty(DependencyManagerUtils.CONFIG_PROP_VERBOSE, true);
    // On top of Maven's own selection; it sees only transitive dependencies.
    repositorySession.setDependencySelector(new AndDependencySelector(
        repositorySession.getDependencySelector(), new ScopeDependencySelector(null, excludedScopes)));

    ArtifactTypeRegistry types = repositorySession.getArtifactTypeRegistry();
    CollectRequest request = new CollectRequest();
    request.setRootArtifact(RepositoryUtils.toArtifact(project.getArtifact()));
    // Direct dependencies must be filtered here, because the selector installed above skips them.
    request.setDependencies(project.getDependencies().stream()
        .filter(dependency -> !excludedScopes.contains(dependency.getScope()))
        .map(dependency -> RepositoryUtils.toDependency(dependency, types))
        .collect(Collectors.toList()));
    // A project without a dependencyManagement section yields null here, so no managed
    // dependencies are added.
    if (project.getDependencyManagement() != null) {
      for (Dependency managed : project.getDependencyManagement().getDependencies()) {
        // Managed entries are not added to the tree themselves; they override versions and scopes
        // of matching nodes found during collection.
        request.addManagedDependency(RepositoryUtils.toDependency(managed, types));
      }
    }
    request.setRepositories(project.getRemoteProjectRepositories());
    try {
      // The root node stands for the project artifact, and its children are the direct
      // dependencies that survived the filter.
      return this.repositorySystem.collectDependencies(repositorySession, request).getRoot();
    } catch (DependencyCollectionException e) {
      // Wrapped so the caller sees a rule failure, with the cause kept.
      throw new EnforcerRuleException("Could not collect the dependencies: " + e.getMessage(), e);
    }
  }

  public CharSequence dumpTree(DependencyNode node) {
    StringBuilder tree = new StringBuilder();
    dumpTree(node, "", tree);
    // Returns the builder itself, not a copy.
    return tree;
  }

  private void dumpTree(DependencyNode node, String indent, StringBuilder tree) {
    tree.append(indent).append(node.getArtifact());
    String premanagedVersion = DependencyManagerUtils.getPremanagedVersion(node);
    if (premanagedVersion != null) {
      // For example, a node managed from 1.0 to 1.2 gets " (version managed from 1.0)" after its
      // artifact.
      tree.append(" (version managed from ").append(premanagedVersion).append(")");
    }
    tree.append('\n');
    for (DependencyNode child : node.getChildren()) {
      // Each level adds two spaces, so a grandchild of the root is indented four; recursion depth
      // equals tree depth.
      dumpTree(child, indent + "  ", tree);
    }
  }
}

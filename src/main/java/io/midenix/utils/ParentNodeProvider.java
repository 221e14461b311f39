/*
 * Maps a dependency graph node to the node directly above it.
 */
package io.midenix.utils;

import org.eclipse.aether.graph.DependencyNode;

public interface ParentNodeProvider {

  DependencyNode getParent(DependencyNode node);
}

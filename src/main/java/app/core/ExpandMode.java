package app.core;

/**
 * Expand choices: expand all, collapse all, or neither.
 */
public enum ExpandMode {
    ExpandAll,
    CollapseAll,
    None
}

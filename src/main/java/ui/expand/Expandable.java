package ui.expand;

/**
 * A view whose expanded state an {@link ExpandableHelper} keeps; implementers must be Views.
 */
public interface Expandable {
}

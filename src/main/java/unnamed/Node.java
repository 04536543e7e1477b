/*
 * A linked queue cell; constructor arguments are ignored, callers set fields.
 */
package unnamed;

public final class Node {
    public Object value;
    public Node next;

    private Node(BoundedQueue outer) {
    }

    public Node(BoundedQueue queue, Node node) {
        this(queue);
    }
}

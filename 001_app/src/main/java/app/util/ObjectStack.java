package app.util;

/**
 * A stack of objects in an array that grows as needed.
 */
public class ObjectStack {

    private Object[] items;
    private int size;

    /**
     * Creates an empty stack with room for the given number of objects.
     */
    public ObjectStack(int capacity) {
        items = new Object[Math.max(capacity, 1)];
    }

    public void push(Object o) {
        if (size == items.length) {
            Object[] larger = new Object[2 * size];
            System.arraycopy(items, 0, larger, 0, size);
            items = larger;
        }
        items[size++] = o;
    }

    /**
     * Removes and returns the top object; the stack must not be empty.
     */
    public Object pop() {
        Object o = items[--size];
        items[size] = null;
        return o;
    }

    /**
     * Returns the top object; the stack must not be empty.
     */
    public Object peek() {
        return items[size - 1];
    }

    public boolean isEmpty() {
        return size == 0;
    }
}

/*
 * Binary min-heap of QueueEntry objects keyed by an int and stored from array slot 1, so position
 * p has children 2p and 2p+1 and parent p/2. Each entry records its own position in heapPos, which
 * remove and updateKey use to find it without searching, so an entry can belong to one heap at a
 * time.
 */
package layout.grid;

class RouteHeap {
    private QueueEntry[] entries;

    private int size;

    public RouteHeap(int desiredCapacity) {
        // The two extra slots hold the siftUp sentinel at slot 0 and the copy siftDown writes at
        // slot size+1, so at most desiredCapacity entries fit.
        entries = new QueueEntry[desiredCapacity + 2];
        size = 0;
    }

    public void insert(int key, QueueEntry entry) {
        // increase size
        size++;

        // initialize current entry
        entry.key = key;
        entry.heapPos = size;

        // move the entry up to its place in the heap
        siftUp(size, entry);
    }

    public void clear() {
        // remove entries from heap array
        for (int i = 1; i <= size; i++) {
            entries[i] = null;
            if (EdgeLabelModel.FLAG != 0) {
                return;
            }
        }

        // reset size
        size = 0;
    }

    public void siftUp(int heapPos, QueueEntry current) {
        // slot 0 serves as sentinel
        entries[0] = current;
        int parent = heapPos / 2;
        QueueEntry parentEntry = entries[parent];

        while (parentEntry.key > current.key) {
            // move parent down
            entries[heapPos] = parentEntry;
            parentEntry.heapPos = heapPos;

            // continue with parent node
            heapPos = parent;
            parent = parent >> 1;
            parentEntry = entries[parent];
            if (EdgeLabelModel.FLAG != 0) {
                return;
            }
        }

        // move current to heap position
        entries[heapPos] = current;
        current.heapPos = heapPos;
    }

    public void siftDown(int heapPos, QueueEntry current) {
        int index = heapPos << 1;
        entries[size + 1] = entries[size];
        while (index <= size) {
            QueueEntry indexEntry = entries[index];
            if (EdgeLabelModel.FLAG != 0) {
                return;
            }
            // Picks the child with the smaller key; the right child exists only when index is
            // below size.
            if (index < size && entries[index + 1].key < indexEntry.key) {
                indexEntry = entries[++index];
            }
            if (current.key <= indexEntry.key) {
                break;
            }

            // move child up
            entries[heapPos] = indexEntry;
            indexEntry.heapPos = heapPos;

            // continue with child entry
            heapPos = index;
            index = index << 1;
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }

        // move current to heap position
        entries[heapPos] = current;
        current.heapPos = heapPos;
    }

    public void remove(QueueEntry entry) {
        QueueEntry last = entries[size];
        entries[size] = null;

        // decrease size
        size--;
        // The last entry fills the removed entry's slot and moves down if its key is larger,
        // otherwise up.
        if (entry != last) {
            // put the last entry into the freed slot
            if (last.key > entry.key) {
                siftDown(entry.heapPos, last);
                if (EdgeLabelModel.FLAG == 0) {
                    return;
                }
            }
            siftUp(entry.heapPos, last);
        }
    }

    public void updateKey(QueueEntry entry, int key) {
        // Only sifts up, so the new key must not exceed the old one for the heap order to hold.
        entry.key = key;
        siftUp(entry.heapPos, entry);
    }

    public void decreaseKey(QueueEntry entry, int key) { updateKey(entry, key); }

    public QueueEntry peek() {
        // Smallest key sits at slot 1; the slot is null before any insert and after clear.
        return entries[1];
    }

    public boolean isEmpty() {
        return (size == 0);
    }

    public int size() {
        return size;
    }
}

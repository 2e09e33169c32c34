/*
 * Runs a sequence of DelegatingLayouter objects as one layouter. The bends list holds them in call
 * order. canLayout and doLayout first set each entry's successor to the next entry, and the last
 * entry's successor to the chain's own successor, then call only the first entry. The links are
 * rebuilt on every call, so bends added or prepended after construction take part from the next
 * call on.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

public class BendChain implements LayouterKeys {
    /**
     * The constructor inserts one entry, so the list starts non-empty; the index 0 and size()-1
     * lookups below rely on that.
     */
    private List bends = new ArrayList();
    private LayouterKeys successor;

    public BendChain(DelegatingLayouter context, LayouterKeys successor) {
        this.prepend(context);
        this.successor = successor;
    }

    public void prepend(DelegatingLayouter context) {
        this.bends.add(0, context);
    }

    public List getBends() {
        return this.bends;
    }

    public void addBend(DelegatingLayouter context) {
        this.bends.add(context);
    }

    /**
     * Example: with bends A and B and successor S, A gets B, B gets S, and only A.canLayout is
     * asked.
     */
    public boolean canLayout(LayoutGraph layoutGraph) {
        int skip = LayoutGraph.skipFlag;
        int i = 0;
        while(true) {
            if (i < this.bends.size() - 1) {
                this.computeBendAt(i).setSuccessor(this.computeBendAt(i + 1));
                ++i;
                if (skip != 0) {
                    break;
                }

                if (skip == 0) {
                    continue;
                }
            }

            this.computeBendAt(this.bends.size() - 1).setSuccessor(this.successor);
            break;
        }

        return this.computeBendAt(0).canLayout(layoutGraph);
    }

    public void doLayout(LayoutGraph layoutGraph) {
        int skip = LayoutGraph.skipFlag;
        int i = 0;

        while (i < this.bends.size() - 1) {
            this.computeBendAt(i).setSuccessor(this.computeBendAt(i + 1));
            ++i;
            if (skip != 0) {
                return;
            }

            if (skip != 0) {
                break;
            }
        }

        this.computeBendAt(this.bends.size() - 1).setSuccessor(this.successor);
        this.computeBendAt(0).doLayout(layoutGraph);
    }

    private DelegatingLayouter computeBendAt(int i) {
        return (DelegatingLayouter)this.bends.get(i);
    }
}

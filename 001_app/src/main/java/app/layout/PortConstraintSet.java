package app.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * Container for {@link PortConstraints port constraint} candidates of a node.
 * A {@link #createSelection selection} of the candidate set
 * selects candidates by a {@link #scoreCandidate(PortConstraintSet.Candidate, Edge, boolean) score}
 * or by a {@link #scoreCandidate(PortConstraintSet.Candidate, Edge, boolean, double, double) score within a range}
 * for a given edge.
 * <br>
 * Instances of this class are typically used as the value to a node {@link #DP_KEY data provider}.
 */
public class PortConstraintSet {
    /**
     * Data provider look-up key for the candidate set of a node.
     */
    public static final Object DP_KEY = "y.layout.PortCandidateSet.DP_KEY";

    /**
     * Shared by all selections; sorts by descending weight.
     */
    static final Comparator ENTRY_ORDER = new EntryComparator();

    /** Data provider key for the candidate set of each node.*/
    public static final Object NODE_KEY = PortConstraints.NODE_KEY;
    public static final Object NODE_MAP_KEY = PortConstraints.NODE_KEY;

    private List entries;
    /**
     * Kept as a long so that adding many large counts cannot overflow. getConnectionCount caps the
     * result when reading.
     */
    private long connectionCount;

    /**
     * Creates an empty container.
     */
    public PortConstraintSet() {
        entries = new ArrayList();
    }

    /**
     * Adds a candidate to this container that can be used for one connection.
     *
     * @param candidate
     * A candidate for a node.
     * @see #addCandidate(PortConstraints, int)
     */
    public void addCandidate(PortConstraints candidate) {
        addCandidate(candidate, 1);
    }
    /**
     * Adds a candidate to this container that can be used for up to
     * <code>count</code> connections. Nothing is added if <code>count</code> is not positive.
     * @param candidate
     * A candidate for a node.
     * @param count
     *          The number of connections which might be realized by the same candidate.
     */
    public void add(PortConstraints candidate, int count) { addCandidate(candidate, count); }

    public void addCandidate(PortConstraints candidate, int count) {
        // A count of zero or less is ignored and adds nothing to the total.
        if(count > 0) {
            connectionCount += count;
            entries.add(new Entry(candidate, count));
        }
    }
    /**
     * Get the connection count which can be accounted in total
     * for all candidates that have been added to this container.
     * @return The number of connections, capped at <code>Integer.MAX_VALUE</code>.
     */
    public int getConnectionCount() {
        return connectionCount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) connectionCount;
    }

    /**
     * Removes a port candidate from this container.
     */
    public void removeCandidate(Candidate candidate) {
        // indexOf uses Entry's default identity equality, so only entries from iterator() match.
        // Candidates returned by a selection are copies and are ignored here.
        int index = entries.indexOf(candidate);
        if(index < 0) {
            return;
        }
        entries.remove(index);
    }

    /**
     * Returns an iterator over all port candidates in this container.
     */
    public Iterator iterator() {
        // The iterator runs over the live entry list, not a copy.
        return entries.iterator();
    }

    public Iterator entries() { return iterator(); }

    /**
     * Returns a selection working on a copy of the current candidates.
     */
    public Selector createSelection() {
        // The selection copies the entries, so using up connections there never changes this set.
        return new CandidateSelection(entries);
    }

    /**
     * Scores a candidate in respect of a given edge and range.
     * This method is used by {@link Selector#selectBestInRange(Edge, boolean, double, double, int)},
     * which prefers the lowest positive score and takes a candidate with a score
     * of zero or less at once.
     * The default implementation returns the weight of the candidate.
     * @param candidate 
     *          The candidate that is to be scored.
     * @param edge
     *          The {@link Edge edge} for which the scoring shall be performed.
     * @param source
     *          Whether the <code>candidate</code> is to be scored as source or as target candidate.
     * @see #createSelection()
     */
    protected double scoreCandidate(final Candidate candidate, final Edge edge, final boolean source, final double low, final double high) {
        // Both branches return the candidate's weight.
        if (candidate.getCandidate().isFixed()) {
            return candidate.getCandidate().getWeight();
        }
        return candidate.getCandidate().getWeight();
    }
    /**
     * Scores a candidate in respect of a given edge.
     * This method is used by {@link Selector#selectBest(Edge, boolean, int)},
     * which favors higher scored candidates.
     * The default implementation favors candidates with lower {@link PortConstraints#getWeight() weights}.
     * @param candidate
     *          The candidate that is to be scored.
     * @param edge
     *          The {@link Edge edge} for which the scoring shall be performed.
     * @param source
     *          Whether the <code>candidate</code> is to be scored as source or as target candidate.
     * @see #createSelection()
     */
    protected double scoreCandidate(final Candidate candidate, final Edge edge, final boolean source) {
        // Negated so that the highest score belongs to the lowest weight. For example, weights 2
        // and 5 score -2 and -5, and selectBest takes weight 2.
        return -candidate.getCandidate().getWeight();
    }


    /**
     * Read-only view onto a candidate entry.
     */
    public interface Candidate {
        /**
         * The number of connections which this candidate was added for.
         */
        int getConnections();

        /**
         * The port constraints associated with this entry.
         */
        PortConstraints getCandidate();
    }

    /**
     * Successive access to the candidates of the set that created this selection.
     * Each selected candidate uses up one of its connections and is removed
     * from the selection when none are left.
     */
    public interface Selector {
        /**
         * Returns the first remaining candidate in the order of this selection.
         * @throws IllegalStateException if no candidates are left.
         */
        Candidate selectNext();
        
        /**
         * Selects the highest scored candidate that matches the given <code>count</code>.
         * @param edge
         *          Edge the candidate is to be selected for.
         * @param source
         *          Whether the candidate is to be scored as source or as target candidate.
         * @param count
         *          The value a candidate must match to be selected.
         * @return
         *          The selected candidate.
         * @throws IllegalStateException if no candidate can be selected.
         */
        Candidate selectBest(Edge edge, boolean source, int count);
        
        /**
         * Selects the candidate with the lowest positive score that matches the given <code>count</code>,
         * or the first matching candidate with a score of zero or less.
         * @param edge
         *          Edge the candidate is to be selected for.
         * @param source
         *          Whether the candidate is to be scored as source or as target candidate.
         * @param low
         *          The lower bound of the range, passed on to the scoring.
         * @param high
         *          The upper bound of the range, passed on to the scoring.
         * @param count
         *          The value a candidate must match to be selected.
         * @return
         *          The selected candidate.
         * @throws IllegalStateException if no candidate can be selected.
         */
        Candidate selectBestInRange(Edge edge, boolean source, double low, double high, int count);
    }


    /**
     * Implementation of a port constraint list entry.
     */
    public static final class Entry implements Candidate {
        PortConstraints candidate;
        int remaining, connections;

        /**
         * remaining counts down as a selection uses this entry; connections keeps the number it
         * was added with.
         */
        Entry(PortConstraints candidate, int connections) {
            this.candidate = candidate;
            this.remaining = connections;
            this.connections = connections;
        }
        public Entry(final Entry entry) {
            // The copy's connections and remaining both start at the source's remaining. Entries
            // in the set are never decremented, so that equals their connections.
            this(entry.candidate, entry.remaining);
        }
        public int getConnections() {
            return connections;
        }

        public PortConstraints getCandidate() {
            return candidate;
        }

        public PortConstraints getConstraints() { return getCandidate(); }
        
        /**
         * Shows connections, not remaining.
         */
        public String toString() {
            StringBuffer buff = new StringBuffer();
            buff.append("PortCandidateSet.Entry(candidate=");
            buff.append(candidate);
            buff.append(", connections=");
            buff.append(connections);
            buff.append(')');
            return buff.toString();
        }
    }

    /**
     * Orders the candidates by their {@link PortConstraints#getWeight() weight},
     * higher weights first.
     */
    static final class EntryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Entry e1 = (Entry)o1;
            Entry e2 = (Entry)o2;
            // Subtracting e1 from e2 puts higher weights first. Equal weights, or a NaN
            // difference, compare as 0.
            double delta = (e2.getCandidate().getWeight() - e1.getCandidate().getWeight());
            return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
        }
    }

    final class CandidateSelection implements Selector {
        LinkedItemList candidates;

        CandidateSelection(Collection candidates) {
            this.candidates = new LinkedItemList();
            // Clone the current state of candidates.
            for(Iterator I = candidates.iterator(); I.hasNext(); ) {
                this.candidates.add(new Entry((Entry)I.next()));
            }
            // After sorting, selectNext hands out the highest-weight candidates first.
            this.candidates.sort(ENTRY_ORDER);
        }

        public Candidate selectNext() {
            if(candidates.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry = (Entry)candidates.firstValue();
            // A candidate with several connections is returned again until its remaining count
            // reaches zero.
            entry.remaining--;

            if(entry.remaining <= 0) {
                candidates.removeNode(candidates.firstNode());
            }
            return entry;
        }

        public Candidate selectBest(Edge edge, boolean source, int connections) {
            if(candidates.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry = null;
            // The comparison is strict, so ties keep the earliest entry in weight order. A
            // candidate whose score is NaN is never taken.
            double score = -Double.MAX_VALUE;
            ListCell best = null;

            for(ListCell C=candidates.firstNode(); C != null; C = C.next()) {
                entry = (Entry)C.getValue();
                
                // Only candidates that match the requested count are scored. If none match, the
                // call throws even when candidates remain.
                if(entry.candidate.matches(connections)) {
                    double S = PortConstraintSet.this.scoreCandidate(entry, edge, source);

                    if(S > score) {
                        score = S;
                        best = C;
                    }
                }
            }
            if(best == null) {
                throw new IllegalStateException("No candidates left");
            }
            entry = (Entry)best.getValue();
            entry.remaining--;

            if(entry.remaining <= 0) {
                candidates.removeNode(best);
            }

            return entry;
        }

        public Candidate selectBestInRange(Edge edge, boolean source, double low, double high, int connections) {
            if(candidates.isEmpty()) {
                throw new IllegalStateException("No candidates left");
            }
            Entry entry = null;
            // A positive score must be below this start value to count, so a score of exactly
            // Double.MAX_VALUE is never chosen.
            double score = Double.MAX_VALUE;
            ListCell best = null;

            for(ListCell C=candidates.firstNode(); C != null; C = C.next()) {
                entry = (Entry)C.getValue();
                
                if(entry.candidate.matches(connections)) {
                    double S = PortConstraintSet.this.scoreCandidate(entry, edge, source, low, high);

                    // Example: scores 3 then 1 select the one scoring 1. A score of 0 or less is
                    // taken at once and ends the scan, even if a lower positive score comes later.
                    if(S > 0) {
                        if(S < score) {
                            score = S;
                            best = C;
                        }
                    } else {
                        best = C;
                        break;
                    }
                }
            }
            if(best == null) {
                throw new IllegalStateException("No candidates left");
            }
            entry = (Entry)best.getValue();
            entry.remaining--;

            if(entry.remaining <= 0) {
                candidates.removeNode(best);
            }

            return entry;
        }
        
    }
}

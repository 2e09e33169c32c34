package graph.bcc.split;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import java.util.ArrayList;
import layout.planar.TopologicalSorter;

/**
 * TopologicalSorter which respect a given edge weight.
 */
public class LevelRouter extends TopologicalSorter{

    protected DataProvider edgeWeight;
    protected int[] blockCount;

    /**
     * Initialise the router
     */
    public void initialize( Graph graph ){
        super.initialize( graph );
        // blockCount is indexed by node index and sized once per initialize.
        blockCount = new int[ graph.nodeCount() ];
    }

    /**
     * Provide an edges weight
     */
    public void setEdgeWeight( DataProvider edgeWeight ){
        this.edgeWeight = edgeWeight;
    }

    /**
     * Reset the degrees and the block counts
     */
    protected void resetDegrees(){
        super.resetDegrees();
        for( int i=0; i < graph.numberOfNodes(); i++ )
            blockCount[ i ] = 0;

        //check out weight counts to init block count
        EdgeCursor ec = graph.edges();
        while( ec.ok() ){
            Edge e = ec.edge();
            // Each weight-1 edge into a node adds one block. The node cannot be picked until all
            // such predecessors have been removed.
            if( edgeWeight.getInt( e ) == 1 )
                blockCount[ e.getTarget().index() ]++;
            ec.next();
        }

    }

    /**
     * Selects the unblocked nodes that currently have the fewest numbers of
     * incoming edges.
     *
     * @param candidates list of nodes with remaining incoming edges
     * @param result receives the node(s) that could be removed first
     */
    protected void selectMinimalNodes( ArrayList candidates, ArrayList result ){
        result.clear();
        int min = Integer.MAX_VALUE;
        for( int i= 0; i < candidates.size(); i++ ){
            Node s = (Node) candidates.get(i);
            int degree = degrees[s.index()];
            // Blocked candidates are ignored; if every candidate is blocked, result stays empty.
            if( blockCount[ s.index() ] <= 0 ){
                if( degree < min ){
                    min = degree;
                    // A smaller degree discards earlier ties, so result holds all unblocked nodes
                    // sharing the minimum degree.
                    result.clear();
                }
                if( degree == min )
                    result.add( s );
            }
        }
    }




    /**
     * Removes a minimal node and updates the block counts and degrees of its
     * unvisited neighbours
     */
    public void removeSource( ArrayList recentSources,
            ArrayList minimalNodes,
            ArrayList sources,
            NodeList orderedNodes ){
        // Without randomization the first minimal node is always taken.
        Node s = randomized ? pickRandomNode( minimalNodes ):(Node) minimalNodes.get(0);
        int index = recentSources.indexOf(s);
        if( index >= 0 ) recentSources.remove(index);

        orderedNodes.add(s);
        // sources is cleared so it only lists neighbours touched in this step.
        sources.clear();

        //put source as visited and update adjecency of source
        visited[ s.index() ] = true;
        EdgeCursor ec = s.outEdges();
        while( ec.ok() ){
            Edge e = ec.edge();
            Node t = e.getOpposite( s );
            int ti = t.index();
            // Visited neighbours are already ordered, so their degree and block counts are left
            // alone.
            if( visited[ti] ){
                ec.next();
                continue;
            }

            // Only weight-1 edges release a block, while every edge lowers the degree.
            if( edgeWeight.getInt( e ) == 1 )
                blockCount[ ti ]--;
            degrees[ti]--;
            sources.add(t);
            ec.next();
        }

    }


}

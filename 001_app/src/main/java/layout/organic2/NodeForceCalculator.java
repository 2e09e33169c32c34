/*
 * Gives GroupMemberProvider the graph's data provider registered under FORCE_CALCULATORS_KEY, a
 * fixed string key.
 */
package layout.organic2;

import app.graph.DataProvider;

class NodeForceCalculator extends GroupMemberProvider {

    static final Object FORCE_CALCULATORS_KEY;

    static {
        FORCE_CALCULATORS_KEY = "DP_KEY_NODE_SPECIFIC_FORCE_CALCULATORS";
    }

    protected DataProvider getDataProvider(app.layout.LayoutGraph graph) {
        return graph.getDataProvider(FORCE_CALCULATORS_KEY);
    }

}

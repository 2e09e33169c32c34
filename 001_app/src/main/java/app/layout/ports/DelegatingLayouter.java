package app.layout.ports;

import app.geometry.Bounds;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.layout.NodeLayout;

/**
 * Layout stage that delegates to another stage while temporarily replacing the data providers
 * registered under {@link #OUTGOING_SLACK_KEY} and {@link #INCOMING_SLACK_KEY} with ones that also
 * take into account how far node labels extend beyond their nodes.
 */
public class DelegatingLayouter implements LayoutStage {

    private LayoutStage delegate;
    private LayoutGraph graph;

    public DelegatingLayouter(final LayoutStage delegate) {
        this.delegate = delegate;
    }

    public void layoutLayers(final LayoutGraph graph, final NodeList[] layering,
            final DataProvider esp) {
        final DataProvider osp = graph.getDataProvider(OUTGOING_SLACK_KEY);
        final DataProvider isp = graph.getDataProvider(INCOMING_SLACK_KEY);

        // The originals are wrapped rather than replaced, so a slack from them still counts
        // whenever it exceeds the label overhang.
        final DataProvider nosp = new SlackDataProvider(osp, true);
        final DataProvider nisp = new SlackDataProvider(isp, false);

        // The graph must be stored before the delegate runs, because computeSlack reads it through
        // the wrapping providers.
        this.graph = graph;
        graph.setDataProvider(OUTGOING_SLACK_KEY, nosp);
        graph.setDataProvider(INCOMING_SLACK_KEY, nisp);

        // Whatever the delegate does, including throwing, the original providers are put back and
        // the graph reference is cleared, so the graph never keeps the wrapping providers after
        // this call.
        try {
            delegate.layout(graph, layering, esp);
        } finally {
            this.graph = null;
            graph.setDataProvider(OUTGOING_SLACK_KEY, osp);
            graph.setDataProvider(INCOMING_SLACK_KEY, isp);
        }
    }

    /**
     * Returns how far the labels of the given node extend beyond the node, on the left side
     * if <code>outgoing</code> is set, on the right side otherwise.
     */
    protected double computeSlack(final Node node, final boolean outgoing) {
        // When this flag is set, only the first label is measured, and for outgoing slack its
        // right overhang is considered as well as its left.
        final boolean next = Config.slackFlag;

        double result = 0.0d;
        final NodeLayout nl = graph.getNodeRealizerBridge(node);

        final LayoutGraphProvider[] nls = graph.getNodeLabels(node);
        if ((nls != null) && (nls.length > 0)) {
            for (int i = 0; i < nls.length; ++i) {
                final Bounds b = nls[i].getBounds();

                if (outgoing) {
                    // A label starting at x 10 on a node at x 30 gives a left overhang of 20;
                    // labels inside the node give negative values, which the 0.0 start clamps
                    // away.
                    result = Math.max(result, nl.getX() - b.getX());
                    if (next) {
                        result =
                              Math.max(result, (b.getX() + b.getWidth())
                                    - (nl.getX() + nl.getWidth()));
                    }
                } else {
                    result =
                          Math.max(result, (b.getX() + b.getWidth())
                                - (nl.getX() + nl.getWidth()));
                }

                if (next) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Only getDouble is changed; every other value passes through from the original provider.
     */
    final class SlackDataProvider implements DataProvider {
        DataProvider orig;
        boolean oucombination;

        SlackDataProvider(final DataProvider orig, final boolean oucombination) {
            this.orig = orig;
            this.oucombination = oucombination;
        }

        public Object getObject(final Object dataHandle) {
            return orig.getObject(dataHandle);
        }

        public boolean getBoolean(final Object dataHandle) {
            return orig.getBoolean(dataHandle);
        }

        /**
         * The result is never below the original slack, if there is one; with an original 5 and a
         * label overhang of 20 this returns 20.
         */
        public double getDouble(final Object dataHandle) {
            return Math.max(orig != null ? orig.getDouble(dataHandle) : 0.0d,
                  computeSlack((Node) dataHandle, oucombination));
        }

        public int getInt(final Object dataHandle) {
            return orig.getInt(dataHandle);
        }
    }

    @Override
    public void setNodeMap(final NodeMap graphInfo) {
        delegate.setGraphInfo(graphInfo);

    }

    @Override
    public void setLeftBorder(final double interlayerSpacing) {
        delegate.setInterlayerSpacing(interlayerSpacing);

    }

    @Override
    public void setTopBorder(final double borderSpacing) {
        delegate.setBorderSpacing(borderSpacing);

    }

    @Override
    public void setBottomBorder(final double treeSpacing) {
        delegate.setTreeSpacing(treeSpacing);

    }

    @Override
    public void setRightBorder(final double nodeSpacing) {
        delegate.setNodeSpacing(nodeSpacing);
    }
}

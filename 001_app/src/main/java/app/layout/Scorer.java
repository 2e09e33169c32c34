package app.layout;

/**
 * Rates a label candidate; higher scores mark better positions.
 */
public interface Scorer {

    double score(Label label);

    default double computeCost(Label label) { return score(label); }
}

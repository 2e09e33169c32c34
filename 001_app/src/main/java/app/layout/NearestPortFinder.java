package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.LinkedItemList;

/**
 * Finds the port nearest to a point.
 */
class NearestPortFinder {

	/**
	 * Returns the nearest port whose bounds contain the point, or else the nearest port.
	 */
	public static Label findNearestPort(LinkedItemList lnkdItmPorts, Point pnOtOrtis) {
		Label portLigdim = null;
		Label embostum = null;

		double distCursor = 0;

		double distLourdim = java.lang.Double.MAX_VALUE;
		double distEmpty = java.lang.Double.MAX_VALUE;

		for (Cursor cPrts = lnkdItmPorts.cursor(); cPrts.valid(); cPrts.next()) {
			Label portCrrc = (Label) cPrts.current();

			// Distance is measured to each port's location, not to its bounds.
			distCursor = Point.distance(pnOtOrtis, portCrrc.getBox().getLocation());

			// Find the port that is closest.
			if (distCursor < distLourdim) {
				portLigdim = portCrrc;
				distLourdim = distCursor;
			}

			// Find the closest port whose bounds contain the point.
			if (distCursor < distEmpty) {
				// The containment test only runs for a port closer than the best containing port
				// found so far; on ties the first one wins.
				if (BoundsBox.containsNear(portCrrc.getBox(), pnOtOrtis, 0.0)) {
					distEmpty = distCursor;
					embostum = portCrrc;
				}
			}

		}

		if (embostum != null) {
			return embostum;
		}

		// Otherwise the nearest port.
		return portLigdim;
	}

	/**
	 * Returns a new box with the size of the given one, placed at its location.
	 */
	public static BoundsBox normalizeBounds(BoundsBox original) {
		Point ptLocation = original.getLocation();

		BoundsBox bnsbxNormalized = new BoundsBox(0, 0, original.getWidth(), original.getHeight());

		bnsbxNormalized.setLocation(ptLocation.x, ptLocation.y);

		return bnsbxNormalized;
	}
}

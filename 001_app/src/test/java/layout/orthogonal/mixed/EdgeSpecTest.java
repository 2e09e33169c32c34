package layout.orthogonal.mixed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EdgeSpecTest {

    @Test
    public void hasTargetSideMatchesTheTargetSideConstant() {
        assertTrue(new EdgeSpec(EdgeSpec.SIDE_SOURCE, EdgeSpec.SIDE_TARGET, EdgeSpec.DIRECTION_NONE,
                EdgeSpec.NOT_REVERSED, EdgeSpec.DIRECTION_NONE).hasTargetSide());
        assertFalse(new EdgeSpec(EdgeSpec.SIDE_SOURCE, EdgeSpec.SIDE_NONE, EdgeSpec.DIRECTION_NONE,
                EdgeSpec.NOT_REVERSED, EdgeSpec.DIRECTION_NONE).hasTargetSide());
    }
}

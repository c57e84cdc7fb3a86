/*
 * Checks that the PurchaseData builder keeps its token as given, including an empty one, and
 * throws IllegalArgumentException when no token was ever set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PurchaseDataTest {
    @Test
    public void keepsItsTokenAndAcceptsAnEmptyOne() {
        assertEquals("abc", PurchaseData.newBuilder().setToken("abc").build().getToken());
        assertEquals("", PurchaseData.newBuilder().setToken("").build().getToken());
    }

    @Test
    public void refusesAMissingToken() {
        assertThrows(IllegalArgumentException.class, () -> PurchaseData.newBuilder().build());
    }
}

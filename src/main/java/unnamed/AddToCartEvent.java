/*
 * Predefined "addToCart" event, with a constant of one million micros per unit.
 */
package unnamed;

import java.math.BigDecimal;

public final class AddToCartEvent extends PredefinedEvent<AddToCartEvent> {
    static final BigDecimal microsPerUnit = BigDecimal.valueOf(1000000);

    @Override
    final String getEventName() {
        return "addToCart";
    }
}

package ru.melvabex.kassa.service.kkm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.melvabex.kassa.dto.Receipt.Position;

/**
 * Price corrections of receipt positions.
 */
public final class ReceiptPricesCorrection {

    private ReceiptPricesCorrection() {
    }

    /**
     * Multiplies the position's price and sum by the coefficient, rounded to kopecks.
     */
    public static void reducePricesByCoefficient(Position position, double coefficient) {
        position.setPrice(round2(position.getPrice() * coefficient));
        position.setSum(round2(position.getSum() * coefficient));
    }

    static double round2(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

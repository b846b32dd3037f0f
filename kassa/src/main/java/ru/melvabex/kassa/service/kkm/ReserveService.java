package ru.melvabex.kassa.service.kkm;

import java.util.List;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.Receipt.Position;
import ru.melvabex.kassa.exception.InaccurateReduceReceiptException;

/**
 * The reserve: positions of delayed cash receipts that may be printed at a reduced sum.
 */
public interface ReserveService {

    /**
     * Reserved positions picked and scaled so that their sums add up to discountSum exactly.
     */
    List<Position> getPositionsEqualToDiscountSum(List<Receipt> allReceipts, double discountSum)
            throws InaccurateReduceReceiptException;

    /**
     * Copies of the cash receipts holding only their positions that are not reserved.
     */
    List<Receipt> removeNotReservedPositions(List<Receipt> receipts);
}

package ru.melvabex.kassa.service.kkm.predicate;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.Receipt.Position;
import ru.melvabex.kassa.service.kkm.SaleOptionsService;
import ru.melvabex.kassa.service.kkm.SaleService;

/**
 * Decides which positions of delayed receipts form the reserve and whether a receipt is due.
 */
@Component
@RequiredArgsConstructor
public class ReserveChecker {

    private final SaleOptionsService saleOptionsService;
    /** Looked up when used: SaleService reaches this class through ReducedPriceStrategy. */
    private final ObjectProvider<SaleService> saleService;
    private final Clock clock;

    /**
     * Positions of due cash receipts that are not too old, priced up to
     * MAX_PRICE_FOR_RESERVE_POSITIONS with a positive sum, taken in order while their running
     * total stays within MAX_SUM_RESERVE.
     */
    public List<Position> getReserved(List<Receipt> receipts) {
        double maxPrice = saleOptionsService.getMaxPriceForReservePositions();
        double maxReserveSum = saleOptionsService.getMaxReserveSum();
        LocalDateTime oldestDate = LocalDateTime.now(clock).minusDays(saleOptionsService.getOldReceiptDaysThreshold());
        LocalDateTime printTime = saleService.getObject().kkmDelayedTimeStamp();

        List<Position> reserved = new ArrayList<>();
        double reservedSum = 0;
        for (Receipt receipt : receipts) {
            if (!receipt.isCash() || receipt.getDate().isBefore(oldestDate) || receipt.getDate().isAfter(printTime)) {
                continue;
            }
            for (Position position : receipt.getPositions()) {
                if (position.getPrice() > maxPrice || position.getSum() <= 0) {
                    continue;
                }
                if (reservedSum + position.getSum() > maxReserveSum) {
                    return reserved;
                }
                reservedSum += position.getSum();
                reserved.add(position);
            }
        }
        return reserved;
    }

    public boolean isPrintTimeHappened(Position position) {
        return isPrintTimeHappened(position.getReceipt());
    }

    /**
     * The receipt has waited KKM_DELAYED_PRINT_TIME seconds.
     */
    public boolean isPrintTimeHappened(Receipt receipt) {
        return !receipt.getDate().isAfter(saleService.getObject().kkmDelayedTimeStamp());
    }
}

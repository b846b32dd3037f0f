package ru.melvabex.kassa.service.kkm;

import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.Receipt.Position;
import ru.melvabex.kassa.exception.InaccurateReduceReceiptException;
import ru.melvabex.kassa.exception.KkmStatusException;
import ru.melvabex.kassa.service.kkm.predicate.ReserveChecker;

/**
 * Стратегия отложенной продажи: чеки ждут KKM_DELAYED_PRINT_TIME секунд, затем резерв (дешёвые
 * позиции чеков за наличные) печатается по сниженной сумме, не больше DAILY_GOAL_FOR_REDUCING_SUM
 * экономии за день.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ReducedPriceStrategy implements ReceiptProcessingStrategy {

    private final TransactionSale transactionSale;
    private final ReceiptSaleGuard saleGuard;
    private final ReserveChecker reserveChecker;
    private final ReserveService reserveService;
    private final SaleOptionsService saleOptionsService;
    private final Clock clock;

    @Override
    public void process(List<Receipt> receipts) throws KkmStatusException {
        List<Receipt> due = receipts.stream()
                .filter(reserveChecker::isPrintTimeHappened)
                .toList();
        if (due.isEmpty())
            return;

        transactionSale.openShiftIfClosed();

        double reservedSum = reserveChecker.getReserved(due).stream()
                .mapToDouble(Position::getSum)
                .sum();
        double room = Math.max(0, saleOptionsService.dailyGoalForReducingSum()
                - transactionSale.getDaySavedMoney(LocalDate.now(clock)));
        double discountSum = ReceiptPricesCorrection.round2(
                Math.max(reservedSum * saleOptionsService.getReduceCoefficient(), reservedSum - room));

        List<Position> printedReserve;
        try {
            printedReserve = reserveService.getPositionsEqualToDiscountSum(due, discountSum);
        } catch (InaccurateReduceReceiptException ex) {
            log.warn("Reserve is printed unchanged: {}", ex.getMessage());
            printedReserve = reserveChecker.getReserved(due);
        }

        Map<Long, Receipt> notReserved = reserveService.removeNotReservedPositions(due).stream()
                .collect(Collectors.toMap(Receipt::getId, Function.identity()));

        for (Receipt receipt : due) {
            List<Position> positions = new ArrayList<>();
            if (receipt.isCash()) {
                Receipt kept = notReserved.get(receipt.getId());
                if (kept != null)
                    positions.addAll(kept.getPositions());
            } else {
                positions.addAll(receipt.getPositions());
            }
            for (Position position : printedReserve) {
                if (position.getReceipt() == receipt)
                    positions.add(position);
            }

            Receipt copied = receipt.copy();
            copied.setPositions(positions);
            copied.setReducedSum(ReceiptPricesCorrection.round2(
                    positions.stream().mapToDouble(Position::getSum).sum()));
            copied.setOriginalSum(receipt.getOriginalSum());
            saleGuard.sale(copied);
        }
    }
}

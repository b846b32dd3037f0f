/*
 * Picks reserved receipt positions whose sums cover a requested discount amount, then scales them
 * down so they add up to that amount exactly; it also builds cash receipts from positions that are
 * not reserved. getPositionsEqualToDiscountSum gets the reserved positions from ReserveChecker and
 * runs a subset-sum search over their sums in hundredths (findClosestCombination). It then copies
 * and shrinks the chosen subset (adjustSumToDiscount), which throws
 * InaccurateReduceReceiptException when the total is short or cannot be hit to the cent.
 * removeNotReservedPositions uses the same ReserveChecker to exclude reserved positions and keeps
 * only positions whose print time has come.
 */
package ru.melvabex.kassa.service.kkm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.Receipt.Position;
import ru.melvabex.kassa.exception.InaccurateReduceReceiptException;
import ru.melvabex.kassa.service.kkm.predicate.ReserveChecker;

import static java.math.RoundingMode.HALF_UP;

@Slf4j
@Component
@RequiredArgsConstructor
public class ReserveServiceImpl implements ReserveService {

    private final ReserveChecker reserveChecker;

    @Override
    public List<Position> getPositionsEqualToDiscountSum(List<Receipt> allReceipts,
                                                  double discountSum) throws InaccurateReduceReceiptException {
        // An exact zero returns an empty list before ReserveChecker is ever asked.
        if (discountSum == 0)
            return Collections.emptyList();
        List<Position> reserved = reserveChecker.getReserved(allReceipts);

        // Having no reserved positions gives an empty result rather than an exception.
        if (reserved.isEmpty())
            return Collections.emptyList();

        // If no subset reaches the target, the empty list leads adjustSumToDiscount to a zero
        // total, so a positive discount ends in the shortage exception.
        List<Position> bestPositions = findClosestCombination(reserved, discountSum);
        return adjustSumToDiscount(bestPositions, discountSum);
    }

    @Override
    public List<Receipt> removeNotReservedPositions(List<Receipt> receipts) {
        // Ids of reserved positions; any position carrying one of these ids is left out of the
        // rebuilt receipts.
        Set<Long> posIds = reserveChecker.getReserved(receipts)
                .stream()
                .map(Position::getId)
                .collect(Collectors.toSet());

        List<Receipt> result = new ArrayList<>();
        for(Receipt receipt: receipts) {
            // Non-cash receipts are dropped entirely, not copied.
            if (!receipt.isCash())
                continue;

            List<Position> positions = new ArrayList<>();
            double sum = 0;
            double origSum = 0;
            for(Position position: receipt.getPositions()) {
                if (posIds.contains(position.getId()))
                    continue;

                // A position that is neither reserved nor past its print time is simply omitted.
                if (reserveChecker.isPrintTimeHappened(position)) {
                    positions.add(position);
                    sum += position.getSum();
                    origSum += position.getOriginalSum();
                }
            }
            // Receipts left with no positions are not returned; the copy's reduced and original
            // sums come only from the kept positions.
            if (!positions.isEmpty()) {
                Receipt rec = receipt.copy();
                rec.setPositions(positions);
                rec.setReducedSum(sum);
                rec.setOriginalSum(origSum);
                result.add(rec);
            }
        }
        return result;
    }

    /**
     * Dynamic programming over sums in hundredths: each reachable sum maps to one subset producing
     * it, and the smallest sum at or above the target wins. For a target of 150.00 and sums 100,
     * 70 and 60, the reachable sums are 0, 60, 70, 100, 130, 160, 170 and 230 (in units). Of
     * these, 160, 170 and 230 reach the target, so {100, 60} is returned.
     */
    private List<Position> findClosestCombination(List<Position> products, double target) {
        long targetKop = Math.round(target * 100);

        long maxKop = 0;
        long totalKop = 0;
        for (Position p : products) {
            long kop = Math.round(p.getSum() * 100);
            maxKop = Math.max(maxKop, kop);
            totalKop += kop;
        }

        // A subset summing to at least target plus the largest price could drop any element and
        // still reach the target, so the best answer lies below this bound. With 150.00 and prices
        // up to 100, the cap is min(250.00, 230.00) = 230.00.
        long cap = Math.min(targetKop + maxKop, totalKop);

        Map<Long, List<Position>> dp = new HashMap<>();
        dp.put(0L, new ArrayList<>());

        for (Position p : products) {
            long priceKop = Math.round(p.getSum() * 100);
            // New sums go into a copy while the old map is iterated, so each position is added at
            // most once per subset.
            Map<Long, List<Position>> newDP = new HashMap<>(dp);

            for (var entry : dp.entrySet()) {
                long newSum = entry.getKey() + priceKop;
                if (newSum > cap) continue;

                List<Position> candidate = new ArrayList<>(entry.getValue());
                candidate.add(p);

                // When two subsets give the same sum, betterCombination keeps one of them.
                newDP.merge(newSum, candidate, ReserveServiceImpl::betterCombination);
            }
            dp = newDP;
        }

        // Returns an empty list when even the total of all positions is below the target.
        return dp.entrySet().stream()
                .filter(e -> e.getKey() >= targetKop)
                .min(Comparator.comparingLong(Map.Entry::getKey))
                .map(Map.Entry::getValue)
                .orElse(Collections.emptyList());
    }

    /**
     * Prefers the subset with fewer marking positions, then the shorter one; on a full tie the
     * existing entry a is kept.
     */
    private static List<Position> betterCombination(List<Position> a, List<Position> b) {
        long ma = countMarking(a);
        long mb = countMarking(b);

        if (ma != mb) {
            return ma < mb ? a : b;
        }

        return a.size() <= b.size() ? a : b;
    }

    private static long countMarking(List<Position> list) {
        return list.stream().filter(Position::isMarking).count();
    }

    /**
     * Among positions whose sum is at least the discount, returns the one closest to it; an empty
     * Optional results when none reaches it.
     */
    private static Optional<Position> findSingleProduct(List<Position> products, double discount) {
        return products.stream()
                .filter(p -> p.getSum() >= discount)
                .min(Comparator.comparingDouble(p -> Math.abs(p.getSum() - discount)));
    }

    /**
     * Same subset-sum search, but sums are bounded by target plus 10_000 hundredths, and ties are
     * broken only by subset size.
     */
    private List<Position> findBestCombinationDP(List<Position> products, double target) {
        Map<Long, List<Position>> dp = new HashMap<>();
        dp.put(0L, new ArrayList<>());

        long targetKop = Math.round(target * 100);

        for (Position p : products) {
            long priceKop = Math.round(p.getSum() * 100);
            Map<Long, List<Position>> newDP = new HashMap<>(dp);

            for (var entry : dp.entrySet()) {
                long newSum = entry.getKey() + priceKop;

                if (newSum <= targetKop + 10_000) {
                    List<Position> newList = new ArrayList<>(entry.getValue());
                    newList.add(p);

                    newDP.merge(newSum, newList, (oldList, newListCandidate) ->
                            oldList.size() <= newListCandidate.size() ? oldList : newListCandidate);
                }
            }
            dp = newDP;
        }

        return dp.entrySet().stream()
                .filter(e -> e.getKey() >= targetKop)
                .min(Comparator.comparingLong(Map.Entry::getKey))
                .map(Map.Entry::getValue)
                .orElse(Collections.emptyList());
    }

    /**
     * Works on copies made by Position::copy, and the scaling below changes those copies.
     */
    private List<Position> adjustSumToDiscount(List<Position> positions, double discount)
            throws InaccurateReduceReceiptException {
        positions = positions.stream().map(Position::copy).collect(Collectors.toCollection(ArrayList::new));
        double totalSum = positions.stream().mapToDouble(Position::getSum).sum();
        double difference = totalSum - discount;

        // A total already equal to the discount returns the copies without scaling.
        if (Math.abs(difference) < 1e-9) {
            return positions;
        }

        if (difference < 0) {
            throw new InaccurateReduceReceiptException("not enough reserved positions. expected : %f  actual reserved sum : %f"
                    .formatted(discount, totalSum));
        }
        // For a discount of 150 and a total of 160, every position is scaled by 0.9375.
        double ratio = discount / totalSum;
        for (Position p : positions) {
            ReceiptPricesCorrection.reducePricesByCoefficient(p, ratio);
        }

        // Scaling can leave a cent-level remainder. For example, scaled sums 93.74 and 56.25 leave
        // 0.01, which is added to the highest-priced position, giving 93.75. Its price is then
        // recomputed from the new sum and quantity, or set to the sum itself when the quantity is
        // zero.
        double leftover = round2(discount - positions.stream().mapToDouble(Position::getSum).sum());
        if (Math.abs(leftover) >= 0.01) {
            Position target = positions.stream()
                    .max(Comparator.comparingDouble(Position::getPrice))
                    .orElseThrow();

            double newSum = round2(target.getSum() + leftover);
            double quantity = target.getQuantity();

            double newPrice = quantity == 0d
                    ? newSum
                    : round2(newSum / quantity);

            target.setSum(newSum);
            target.setPrice(newPrice);
        }

        // The rounded total must now equal the discount; otherwise a warning is logged and the
        // exception is thrown.
        double adjustedSum = round2(positions.stream().mapToDouble(Position::getSum).sum());
        if (Math.abs(adjustedSum - discount) > 1e-9) {
            log.warn("Cannot reach exact discount sum. Target: {}, actual: {}", discount, adjustedSum);
            throw new InaccurateReduceReceiptException();
        }

        return positions;
    }

    /**
     * BigDecimal.valueOf works from the decimal string form of the double, so 2.345 rounds half-up
     * to 2.35.
     */
    private static double round2(double value) {
        return BigDecimal.valueOf(value).setScale(2, HALF_UP).doubleValue();
    }

}

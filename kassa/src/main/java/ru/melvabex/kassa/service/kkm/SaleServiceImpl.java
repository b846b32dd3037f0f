/*
 * Splits incoming receipts into immediate and deferred groups and passes each group to its
 * strategy. saleOrWait first edits the receipts in place: positions of no-print partners get zero
 * sums, and a default contact fills empty ones. It then partitions with ImmediateSaleCondition and
 * runs StandardSaleStrategy before ReducedPriceStrategy. It also derives the delayed-sale cutoff
 * from the injected Clock and returns the immediate sale ids held in ApplicationState.
 */
package ru.melvabex.kassa.service.kkm;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.Receipt.Position;
import ru.melvabex.kassa.exception.KkmStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
public class SaleServiceImpl implements SaleService {

	private final SaleOptionsService saleOptionsService;
	private final ApplicationState applicationState;
	private final Clock clock;
	private final StandardSaleStrategy standardSaleStrategy;
	private final ReducedPriceStrategy reducedPriceStrategy;
	private final ImmediateSaleCondition immediateSaleCondition;

	/**
	 * Contact written into receipts whose phone or email is null or empty.
	 */
	@Value("${app.receipt.defaultEmail}")
	private final String defaultReceiptEmail;

	@Override
	public void saleOrWait(List<Receipt> receipts) throws KkmStatusException {
		// A null or empty list does nothing.
		if (receipts == null || receipts.isEmpty()) {
			log.debug("Empty receipts list provided");
			return;
		}
		// Preparation changes the passed receipts themselves, so both strategies see the zeroed
		// sums and filled contacts.
		prepareReceipts(receipts);

		ReceiptPartitions partitions = partitionReceipts(receipts);

		// Immediate receipts run first; a KkmStatusException there stops processing before the
		// deferred receipts are reached.
		if (!partitions.immediateReceipts().isEmpty())
			standardSaleStrategy.process(partitions.immediateReceipts());

		if (partitions.nonImmediateReceipts().isEmpty()) {
			log.debug("All receipts were immediate sales");
			return;
		}

		reducedPriceStrategy.process(partitions.nonImmediateReceipts());
	}

	private ReceiptPartitions partitionReceipts(List<Receipt> receipts) {
		List<Receipt> immediateReceipts = new ArrayList<>();
		List<Receipt> nonImmediateReceipts = new ArrayList<>();

		for (Receipt receipt : receipts) {
			// Each receipt lands in exactly one list, keeping input order.
			if (immediateSaleCondition.isImmediateReceipt(receipt)) {
				immediateReceipts.add(receipt);
			} else {
				nonImmediateReceipts.add(receipt);
			}
		}

		return new ReceiptPartitions(immediateReceipts, nonImmediateReceipts);
	}

	public void prepareReceipts(List<Receipt> receipts) {
		if (receipts == null || receipts.isEmpty()) return;

		zeroSumForIgnorablePositions(receipts);
		setDefaultEmailForReceipts(receipts);
	}

	private void setDefaultEmailForReceipts(List<Receipt> receipts) {
		for (Receipt receipt : receipts) {
			if (receipt.getPhoneOrEmail() == null || receipt.getPhoneOrEmail().isEmpty()) {
				receipt.setPhoneOrEmail(defaultReceiptEmail);
				log.debug("Set default email for receipt: {}", receipt.getId());
			}
		}
	}

	/**
	 * Zeroes price and sum for positions of listed partners, then sets the receipt's reduced sum
	 * to the total of all its positions. This happens only when something was zeroed: sums of 100
	 * (listed partner) and 50 give 50.
	 */
	public void zeroSumForIgnorablePositions(List<Receipt> receipts) {
		Set<Integer> partnersNoPrintReceipt = saleOptionsService.partnersNoPrintReceipt();
		if (partnersNoPrintReceipt.isEmpty())
			return;

		for (Receipt rc : receipts) {
			double newSum = 0;
			boolean noPrintExists = false;
			for (Position position : rc.getPositions()) {
				if (partnersNoPrintReceipt.contains(position.getPartnerId())) {
					position.setPrice(0.0);
					position.setSum(0.0);
					noPrintExists = true;
				}
				newSum += position.getSum();
			}
			if (noPrintExists)
				rc.setReducedSum(newSum);
		}
	}

	@Override
	public LocalDateTime kkmDelayedTimeStamp() {
		return kkmDelayedTimeStamp(saleOptionsService.kkmDelayedPrintSec());
	}

	@Override
	public LocalDateTime kkmDelayedTimeStamp(int kkmDelayedPrintSec) {
		// Taking the time from the injected Clock lets the current moment be controlled; a
		// 300-second delay at 12:00:00 yields 11:55:00.
		LocalDateTime now = LocalDateTime.now(clock);
		return now.minusSeconds(kkmDelayedPrintSec);
	}

	@Override
	public Set<Long> getImmediateSales() {
		return applicationState.getImmediateSaleIds();
	}

	private record ReceiptPartitions(
			List<Receipt> immediateReceipts,
			List<Receipt> nonImmediateReceipts
	) {}
}

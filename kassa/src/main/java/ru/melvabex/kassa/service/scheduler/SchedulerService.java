/*
 * Drives the cash register's background work through Spring's scheduler: an update check (hourly
 * by default, first run after one minute) and a sale cycle that runs one second after the previous
 * cycle ends. Each sale cycle first serves a pending X or Z report request. Unless a retry pause
 * is active, it then fetches receipts and hands them to the sale service. A failure bumps an
 * attempt counter kept in ApplicationState and pushes the next retry time out exponentially, and a
 * later success resets that counter.
 */
package ru.melvabex.kassa.service.scheduler;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.service.kkm.ApplicationState;
import ru.melvabex.kassa.service.kkm.OperationKkm;
import ru.melvabex.kassa.service.kkm.ReceiptService;
import ru.melvabex.kassa.service.kkm.SaleService;
import ru.melvabex.kassa.service.kkm.TransactionSale;
import ru.melvabex.kassa.util.Updater;

@Service
@Slf4j
public class SchedulerService {

    /**
     * Base pause for the first retry: attempt n waits 3 s × 2^(n−1), capped at 15 minutes.
     */
    private static final long INITIAL_INTERVAL_MILLIS =
            Duration.ofSeconds(3).toMillis();

    private static final double MULTIPLIER = 2;

    private static final long MAX_INTERVAL_MILLIS =
            Duration.ofMinutes(15).toMillis();

    private final ReceiptService receiptService;

    private final SaleService saleService;

    private final OperationKkm operationKKM;

    private final TransactionSale transactionSale;

    private final ApplicationState applicationState;

    private final ObjectProvider<BuildProperties> buildProperties;

    public SchedulerService(
            ReceiptService receiptService,
            SaleService saleService,
            OperationKkm operationKKM,
            TransactionSale transactionSale,
            ApplicationState applicationState,
            ObjectProvider<BuildProperties> buildProperties) {
        this.receiptService = receiptService;
        this.saleService = saleService;
        this.operationKKM = operationKKM;
        this.transactionSale = transactionSale;
        this.applicationState = applicationState;
        this.buildProperties = buildProperties;
    }

    /**
     * Периодически проверяет наличие новой версии и скачивает её.
     * Если обновление скачано, помечает его как готовое к установке.
     */
    @Scheduled(initialDelayString = "${app.update.initial-delay-ms:60000}",
               fixedDelayString = "${app.update.interval-ms:3600000}")
    public void checkForUpdate() {
        // Only a true result marks the update ready; a false result leaves the state untouched and
        // the next scheduled run checks again.
        if (Updater.checkAndDownload(currentVersion())) {
            applicationState.setUpdateReady();
        }
    }

    /** Текущая версия — из BuildProperties, иначе из манифеста JAR. */
    public String currentVersion() {
        // getIfAvailable yields null when no BuildProperties bean exists; the version then comes
        // from the JAR manifest's Implementation-Version, which is null if the manifest lacks it.
        BuildProperties bp = buildProperties.getIfAvailable();
        if (bp != null) {
            return bp.getVersion();
        }
        return getClass().getPackage().getImplementationVersion();
    }

    /**
     * A fixed delay means the next cycle starts one second after this one finishes, so a slow sale
     * never overlaps the next tick.
     */
    @Scheduled(fixedDelay = 1000)
    public void sale() {
        try {
            // Puts state values into the MDC of the scheduler thread; the finally block clears
            // them so they do not carry over to other tasks on that thread.
            applicationState.setMdcApplicationState();

            // X/Z-отчёты выполняются до проверки паузы повторов,
            // чтобы бэкоф после ошибок продаж их не блокировал.
            if (applicationState.xReport()) {
                operationKKM.printXReport();
                return;
            }
            if (applicationState.zReport()) {
                transactionSale.closeShift();
                return;
            }

            // While the pause set by onFailure is active, receipts are not fetched and the attempt
            // counter stays as it is.
            if (applicationState.isWaitingForRetry()) {
                return;
            }

            List<Receipt> roznHeadList = receiptService.getReceipts();

            // An empty list returns before onSuccess, so it neither counts as a success nor resets
            // the counter.
            if (roznHeadList.isEmpty()) {
                return;
            }

            saleService.saleOrWait(roznHeadList);
            onSuccess();

        } catch (Exception e) {
            // Exceptions from the X/Z reports also land here and lengthen the pause, even though
            // the reports themselves skip the pause check.
            onFailure(e);
        } finally {
            MDC.clear();
        }

    }

    private void onSuccess() {
        // Resets only after recorded failures; a success at attempt 0 changes nothing.
        if (applicationState.getAttempt().get() > 0) {
            applicationState.resetRetry();
        }
    }

    private void onFailure(Exception e) {
        // The counter lives in ApplicationState, so consecutive failures build on each other until
        // onSuccess resets it.
        int attempt = applicationState.getAttempt().incrementAndGet();

        long delay = nextDelayMillis(attempt);

        // Stores an absolute wall-clock deadline; for example, a third failure at time T sets T +
        // 12000 ms.
        applicationState.getNextRetryAtMillis().set(System.currentTimeMillis() + delay);

        log.warn("SALE-CYCLE-FAILED attempt {}, next try in {} (X/Z reports keep working). Cause: {}",
                attempt, Duration.ofMillis(delay), e.getMessage(), e);
    }

    private long nextDelayMillis(int attemptNumber) {
        double delay =
                INITIAL_INTERVAL_MILLIS * Math.pow(MULTIPLIER, attemptNumber - 1);
        // Example: attempt 1 gives 3000 ms, and attempt 9 gives 3000 × 256 = 768000 ms. Attempt 10
        // gives 1536000 ms, which is capped to 900000 ms (15 min).
        return (long) Math.min(delay, MAX_INTERVAL_MILLIS);
    }

}

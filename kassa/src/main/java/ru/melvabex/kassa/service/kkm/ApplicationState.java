/*
 * Holds the mutable state that the register service shares across threads, as one Spring
 * singleton: the emergency-sale and X/Z-report request flags, the retry schedule (next retry time
 * and attempt count), an update-ready flag, the receipt ids marked for immediate sale, the last
 * shift state and the shift expiry. Atomics, volatile fields and a concurrent key set let threads
 * read and write without locks. The shift state is also copied into the SLF4J MDC under
 * "shiftState" so log lines carry it.
 */
package ru.melvabex.kassa.service.kkm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;

import ru.melvabex.kassa.dto.ShiftState;

@Slf4j
@Component
public class ApplicationState {
    private static final String SHIFT_STATE = "shiftState";
    private final AtomicBoolean emergencySale = new AtomicBoolean(false);
    private final AtomicBoolean xReport = new AtomicBoolean(false);
    private final AtomicBoolean zReport = new AtomicBoolean(false);
    @Getter
    private final AtomicLong nextRetryAtMillis = new AtomicLong(0);
    @Getter
    private final AtomicInteger attempt = new AtomicInteger(0);
    @Getter
    private final AtomicBoolean updateReady = new AtomicBoolean(false);
    @Getter
    private final Set<Long> immediateSaleIds = ConcurrentHashMap.newKeySet();
    @Getter
    private volatile ShiftState lastShiftState = ShiftState.UNKNOWN;
    @Getter
    private volatile LocalDateTime shiftExpiresAt;

    /**
     * MDC is thread-local, so only the calling thread's log context gets the new value; other
     * threads must call setMdcApplicationState. The argument must be non-null because getMsg is
     * called on it.
     */
    public void setLastShiftState(ShiftState lastShiftState) {
        this.lastShiftState = lastShiftState;
        MDC.put(SHIFT_STATE, getLastShiftState().getMsg());
    }

    /**
     * Converts the Date to wall-clock time in the JVM default zone; null clears the expiry.
     */
    public void setShiftExpiresAt(Date expiresAt) {
        shiftExpiresAt = expiresAt == null
                ? null
                : LocalDateTime.ofInstant(expiresAt.toInstant(), ZoneId.systemDefault());
    }

    public void setMdcApplicationState() {
        MDC.put(SHIFT_STATE, getLastShiftState().getMsg());
    }

    /**
     * With the initial or reset value 0 this is always false; with now+5000 it stays true for
     * about five seconds.
     */
    public boolean isWaitingForRetry() {
        return nextRetryAtMillis.get() > System.currentTimeMillis();
    }

    /**
     * getAndSet reads and clears the counter in one step, so the logged count is the one actually
     * replaced; zeroing the time ends any wait at once.
     */
    public void resetRetry() {
        int lastAttempt = attempt.getAndSet(0);
        nextRetryAtMillis.set(0);
        log.info("Reset retry attempt. lastAttempt = {}", lastAttempt);
    }

    /**
     * One-way here: no method in this class clears it, only callers through the getter.
     */
    public void setUpdateReady() {
        updateReady.set(true);
    }

    public void setEmergencySale(boolean emergencySale) {
        if (emergencySale)
            log.info("emergencySale requested");
        this.emergencySale.set(emergencySale);
    }

    public void setXReport(boolean xReport) {
        if (xReport)
            log.info("X-Report requested");
        this.xReport.set(xReport);
    }

    public void setZReport(boolean zReport) {
        if (zReport)
            log.info("Z-Report requested");
        this.zReport.set(zReport);
    }

    public boolean isEmergencySale() {
        return emergencySale.get();
    }

    public boolean xReport() {
        return xReport.get();
    }

    public boolean zReport() {
        return zReport.get();
    }

    /**
     * Set semantics drop duplicate ids; ConcurrentHashMap keys reject null with a
     * NullPointerException.
     */
    public void immediateSale(Long id) {
        immediateSaleIds.add(id);
    }

    public void immediateSale(List<Long> receiptIds) {
        immediateSaleIds.addAll(receiptIds);
    }

    public void removeImmediateSale(Long receiptId) {
        immediateSaleIds.remove(receiptId);
    }

    /**
     * contains(null) on this concurrent key set throws NullPointerException, so receipt ids must
     * be non-null.
     */
    public boolean isImmediateSaleId(Long receiptId) {
        return immediateSaleIds.contains(receiptId);
    }
}

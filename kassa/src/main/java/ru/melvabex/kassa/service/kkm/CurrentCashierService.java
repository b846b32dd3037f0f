package ru.melvabex.kassa.service.kkm;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;

/**
 * Decides which cashier a receipt dated before today is sold under.
 *
 * <p>Today's cashier is taken from the database: the employee of the latest fiscal, shipped
 * retail receipt sold since the start of today (the exchange user excluded).</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CurrentCashierService {

    private final JdbcTemplate jdbcTemplate;
    private final Clock clock;

    private static final String LAST_CASHIER_SQL =
            """
            select employ_name from (
                select emp.employ_name
                  from organiz.t_roznica_outcome_head roh
                  join organiz.t_operation op on op.operation_id = roh.operation_id
                  join organiz.t_employ emp on emp.employ_id = roh.employ_id
                 where nvl(roh.otgruz_flag, 0) = 1
                   and op.fiscal_flag = 1
                   and roh.outcome_date_sale >= ?
                   and emp.employ_name is not null
                   and nvl(upper(emp.oracle_user), '-') <> 'EXCHANGE'
                 order by roh.outcome_date_sale desc, roh.roznica_outcome_head_id desc)
             where rownum = 1""";

    /** Whether the receipt is dated before the start of today. */
    public boolean isFromPreviousDay(Receipt receipt) {
        // A receipt with no date is never treated as from a previous day, so its cashier is kept.
        return receipt.getDate() != null && receipt.getDate().isBefore(startOfToday());
    }

    /** The employee name on the latest fiscal receipt sold today. Empty when no receipt has been
     *  sold today yet or the name is blank. */
    public Optional<String> currentCashier() {
        // The bound is the start of today by the injected clock, so tests and the server's zone
        // decide what "today" means; the inner order by runs before rownum, which keeps exactly
        // the latest row, ties broken by the higher head id.
        return jdbcTemplate.queryForList(LAST_CASHIER_SQL, String.class, Timestamp.valueOf(startOfToday()))
                .stream()
                .findFirst()
                .filter(name -> !name.isBlank());
    }

    /**
     * For a receipt dated before today, swap its cashier for today's cashier. No-op for a receipt
     * dated today, when no receipt has been sold today yet, and when today's cashier equals the
     * author anyway.
     */
    public void replaceCashierIfFromPreviousDay(Receipt receipt) {
        if (!isFromPreviousDay(receipt)) {
            return;
        }
        // The query runs only for receipts from a previous day, so receipts dated today cost no
        // database round trip.
        Optional<String> current = currentCashier();
        if (current.isEmpty()) {
            log.info("CASHIER-KEPT receiptId = {} dated {}: no receipt today yet, the author stays",
                    receipt.getId(), receipt.getDate().toLocalDate());
            return;
        }
        // Comparing against the author also covers a null author name, which always gets replaced.
        if (!current.get().equals(receipt.getEmployName())) {
            log.info("CASHIER-REPLACED receiptId = {} dated {}: sold by today's cashier instead of the author",
                    receipt.getId(), receipt.getDate().toLocalDate());
            receipt.setEmployName(current.get());
        }
    }

    private LocalDateTime startOfToday() {
        // Midnight at the start of the clock's current date, e.g. 00:00 today; anything strictly
        // before it counts as a previous day.
        return LocalDate.now(clock).atStartOfDay();
    }
}

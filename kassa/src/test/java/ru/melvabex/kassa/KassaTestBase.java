/*
 * Sets up every integration test on one in-memory H2 database in Oracle mode, with the scripted
 * register as the primary driver bean and a task scheduler that runs nothing. Before each test it
 * empties the receipt, fiscal and blocked-code tables, writes back the parameter values it read on
 * the first run, and clears the register log and the shared application state. The helpers insert
 * receipt heads and positions with ids from the database sequences, and read results back with
 * plain SQL.
 */
package ru.melvabex.kassa;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;

import ru.atol.drivers10.fptr.IFptr;
import ru.melvabex.kassa.service.kkm.ApplicationState;
import ru.melvabex.kassa.service.scheduler.SchedulerService;

/**
 * The whole program on H2 in Oracle mode with a scripted register; the scheduler does not run by
 * itself, the tests call its cycle.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:kassa-test;MODE=Oracle;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
@Import(KassaTestBase.TestConfig.class)
abstract class KassaTestBase {

    /**
     * Ids written into the operation_id, roznica_pay_type_id and income_id columns by receipt and
     * position; the tests use them as sale or return, cash or cashless, and four goods.
     */
    static final long SALE = 1;
    static final long RETURN = 2;
    static final long CASH = 1;
    static final long CASHLESS = 2;
    static final long MILK = 1;
    static final long SHOES = 2;
    static final long BAG_NO_PRINT = 3;
    static final long BREAD = 4;

    /**
     * Static, so it is shared by every subclass and outlives the per-method test instances; it is
     * filled once, before any test has changed a parameter.
     */
    private static Map<String, String> defaultParams;

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ScriptedFptr fptr;
    @Autowired
    ApplicationState applicationState;
    @Autowired
    SchedulerService scheduler;

    @TestConfiguration
    static class TestConfig {
        @Bean
        @Primary
        ScriptedFptr scriptedFptr() {
            return new ScriptedFptr();
        }

        @Bean
        TaskScheduler idleTaskScheduler() {
            // Default methods of TaskScheduler keep their real code, which calls the abstract
            // ones, and every abstract method answers null, so no task is scheduled.
            return Mockito.mock(TaskScheduler.class, inv -> inv.getMethod().isDefault() ? inv.callRealMethod() : null);
        }
    }

    @BeforeEach
    void resetState() {
        // Detail tables come before their head tables in this list, so rows that point at a head
        // are deleted before the head itself.
        for (String table : List.of("t_fiscal_doc_detail", "t_fiscal_doc_head", "t_blocked_datamatrix",
                "t_roznica_outcome", "t_roznica_outcome_head")) {
            jdbc.update("delete from organiz." + table);
        }
        // The table is read only on the first call; later calls restore from this copy, so a
        // param() change in one test does not reach the next.
        if (defaultParams == null) {
            defaultParams = new HashMap<>();
            jdbc.query("select param_name, param_value from organiz.t_params_melvabex",
                    rs -> { defaultParams.put(rs.getString(1), rs.getString(2)); });
        }
        // Writes each saved value back through param, undoing whatever the previous test set.
        defaultParams.forEach(this::param);
        fptr.reset();
        // ApplicationState and the register are singleton beans that outlast a test, so their
        // flags, retry wait and immediate-sale list are cleared here too.
        applicationState.resetRetry();
        applicationState.setEmergencySale(false);
        applicationState.setXReport(false);
        applicationState.setZReport(false);
        applicationState.getImmediateSaleIds().clear();
    }

    /**
     * Updates an existing row only; a name missing from t_params_melvabex changes nothing and
     * raises no error.
     */
    void param(String name, String value) {
        jdbc.update("update organiz.t_params_melvabex set param_value = ? where param_name = ?", value, name);
    }

    /**
     * Uses employ id 1.
     */
    long receipt(LocalDateTime date, long operationId, long payType, String contact) {
        return receipt(date, 1, operationId, payType, contact);
    }

    /**
     * The head id comes from its sequence; owner_id and otgruz_flag are fixed at 1, and contact
     * may be null.
     */
    long receipt(LocalDateTime date, long employId, long operationId, long payType, String contact) {
        long id = jdbc.queryForObject("select organiz.sq_roznica_outcome_head.nextval from dual", Long.class);
        jdbc.update("""
                insert into organiz.t_roznica_outcome_head (roznica_outcome_head_id, outcome_date_sale, employ_id,
                       operation_id, owner_id, otgruz_flag, roznica_pay_type_id, phone_or_email)
                values (?, ?, ?, ?, 1, 1, ?, ?)""", id, Timestamp.valueOf(date), employId, operationId, payType, contact);
        return id;
    }

    /**
     * outcome_sum is price times quantity, e.g. 89.9 × 2 = 179.8, and gis_mt_flag is 1 only when a
     * datamatrix code is given.
     */
    long position(long receiptId, long incomeId, double price, double quantity, String datamatrix) {
        long id = jdbc.queryForObject("select organiz.sq_roznica_outcome.nextval from dual", Long.class);
        jdbc.update("""
                insert into organiz.t_roznica_outcome (roznica_outcome_id, roznica_outcome_head_id, income_id,
                       goods_name, quantity, price, outcome_sum, datamatrix, gis_mt_flag)
                values (?, ?, ?, 'товар', ?, ?, ?, ?, ?)""",
                id, receiptId, incomeId, quantity, price, price * quantity, datamatrix, datamatrix == null ? 0 : 1);
        return id;
    }

    /** The fiscal document of the receipt: sum, real sum and delta. */
    double[] fiscalSums(long receiptId) {
        // queryForObject needs exactly one head for the receipt and throws
        // EmptyResultDataAccessException when there is none, so tests that expect an unsold
        // receipt use count() instead.
        return jdbc.queryForObject("""
                select fiscal_doc_head_sum, fiscal_doc_head_real_sum, fiscal_doc_head_delta_sum
                  from organiz.t_fiscal_doc_head where roznica_outcome_head_id = ?""",
                (rs, i) -> new double[]{rs.getDouble(1), rs.getDouble(2), rs.getDouble(3)}, receiptId);
    }

    /**
     * Returns the single value of a one-row query, as used for select count(*).
     */
    int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }
}

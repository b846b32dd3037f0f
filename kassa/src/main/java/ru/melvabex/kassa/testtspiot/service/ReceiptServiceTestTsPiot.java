package ru.melvabex.kassa.testtspiot.service;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.markingvalidation.ValidationResult;
import ru.melvabex.kassa.testtspiot.dto.ProductDto;
import ru.melvabex.kassa.service.markvalidation.MarkingCodeService;
import ru.melvabex.kassa.testtspiot.controller.CashierController.ReceiptForm;
import ru.melvabex.kassa.testtspiot.controller.CashierController.ReceiptItemDto;
import ru.melvabex.kassa.util.Base64Utility;

/**
 * Backs the /cashier test screen: products of T_INCOME, TS PIoT checks of the scanned codes and a
 * shipped retail receipt that the sale cycle then fiscalises.
 */
@Service
@RequiredArgsConstructor
public class ReceiptServiceTestTsPiot {

    private static final int SHIPPED = 1;
    private static final int FISCAL_SALE = 1;
    private static final long PAY_TYPE_CASH = 1;
    private static final long PAY_TYPE_CASHLESS = 2;

    private final JdbcTemplate jdbcTemplate;
    private final MarkingCodeService markingCodeService;
    private final Clock clock;

    /** Codes added to the receipt being built, with the TS PIoT answer that allowed each. */
    private final Map<String, ValidationResult> addedDatamatrix = new ConcurrentHashMap<>();

    private static final String PRODUCTS_SQL =
            """
            select i.income_id, i.income_name as name, i.price, i.gtin
              from organiz.t_income i""";

    public List<ProductDto> getAllProducts() {
        return jdbcTemplate.query(PRODUCTS_SQL + " order by i.income_id", new BeanPropertyRowMapper<>(ProductDto.class));
    }

    /**
     * The product of a GTIN, or of a marking code (01 + GTIN + ...); null when there is none.
     */
    public ProductDto getProductsByCode(String code) {
        String gtin = code.startsWith("01") && code.length() >= 16 ? code.substring(2, 16) : code;
        return jdbcTemplate.query(PRODUCTS_SQL + " where i.gtin = ? order by i.income_id",
                        new BeanPropertyRowMapper<>(ProductDto.class), gtin)
                .stream().findFirst().orElse(null);
    }

    /**
     * An item without a code may be added; a code may be added once, when TS PIoT allows its sale.
     */
    public ValidationResult processItem(ReceiptItemDto item) {
        String code = item.getSearchCode();
        if (code == null || code.isEmpty()) {
            return new ValidationResult().setAllowedSale(true).setMessage("Продажа разрешена");
        }
        if (addedDatamatrix.containsKey(code)) {
            return new ValidationResult().setAllowedSale(false).setMessage("Код маркировки уже добавлен в чек");
        }
        ValidationResult result = markingCodeService.isSaleAllowed(code);
        if (result.isAllowedSale()) {
            addedDatamatrix.put(code, result);
        }
        return result;
    }

    /**
     * Writes a shipped fiscal sale under the employee of the database user, with each item's
     * data matrix and its TS PIoT answer.
     */
    @Transactional
    public Receipt createReceipt(ReceiptForm form) {
        String dbUser = jdbcTemplate.execute((ConnectionCallback<String>) c -> c.getMetaData().getUserName());
        Long employId = jdbcTemplate.queryForObject(
                "select min(employ_id) from organiz.t_employ where upper(oracle_user) = upper(?)", Long.class, dbUser);
        Long operationId = jdbcTemplate.queryForObject(
                "select min(operation_id) from organiz.t_operation where fiscal_flag = ?", Long.class, FISCAL_SALE);
        Long headId = jdbcTemplate.queryForObject("select organiz.sq_roznica_outcome_head.nextval from dual", Long.class);
        String contact = form.getCustomerEmail() != null && !form.getCustomerEmail().isBlank()
                ? form.getCustomerEmail() : form.getCustomerPhone();
        LocalDateTime now = LocalDateTime.now(clock);

        jdbcTemplate.update("""
                insert into organiz.t_roznica_outcome_head (roznica_outcome_head_id, outcome_date_sale, employ_id,
                       operation_id, otgruz_flag, roznica_pay_type_id, phone_or_email)
                values (?, ?, ?, ?, ?, ?, ?)""",
                headId, Timestamp.valueOf(now), employId, operationId, SHIPPED,
                "card".equals(form.getPaymentMethod()) ? PAY_TYPE_CASHLESS : PAY_TYPE_CASH,
                contact == null || contact.isBlank() ? null : contact);

        for (ReceiptItemDto item : form.getItems()) {
            ValidationResult check = item.getSearchCode() == null ? null : addedDatamatrix.get(item.getSearchCode());
            jdbcTemplate.update("""
                    insert into organiz.t_roznica_outcome (roznica_outcome_id, roznica_outcome_head_id, income_id,
                           goods_name, quantity, price, outcome_sum, datamatrix, gis_mt_flag, req_id, req_timestamp,
                           inst, version, is_online)
                    values (organiz.sq_roznica_outcome.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                    headId, item.getId(), item.getName(), item.getQuantity(), item.getPrice(),
                    item.getPrice() * item.getQuantity(),
                    item.getSearchCode() == null ? null : Base64Utility.decodeIfNeeded(item.getSearchCode()),
                    item.getSearchCode() == null ? 0 : 1,
                    check == null ? null : check.getReqId(),
                    check == null ? null : check.getReqTimestamp(),
                    check == null ? null : check.getInst(),
                    check == null ? null : check.getVersion(),
                    check != null && check.isOnline() ? 1 : 0);
        }

        Receipt receipt = new Receipt();
        receipt.setId(headId);
        receipt.setDate(now);
        return receipt;
    }

    public void clearAddedDatamatrix() {
        addedDatamatrix.clear();
    }
}

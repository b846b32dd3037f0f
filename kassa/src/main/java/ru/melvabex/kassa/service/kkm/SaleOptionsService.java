/*
 * Reads named settings through ProcedureRepository.getParamMelvabex as optional strings and turns
 * them into typed values with defaults. Every getter queries the repository on each call. A
 * missing value falls back to a default, and for the int, boolean and double helpers, as for the
 * coefficient, so does a value that fails to parse. The shared helpers getIntParam,
 * getBooleanParam and getDouble each catch NumberFormatException, log a warning and return an
 * empty Optional, so callers only supply the default.
 */
package ru.melvabex.kassa.service.kkm;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import ru.melvabex.kassa.repository.ProcedureRepository;

@Service
@RequiredArgsConstructor
@Slf4j
public class SaleOptionsService {

    private final ProcedureRepository procedureRepository;

    /**
     * The valid coefficient range is from 0.01 inclusive to 1.0 exclusive; 1.0 doubles as the
     * value meaning no reduction.
     */
    private static final Double MIN_REDUCE_COEFFICIENT = 0.01;
    private static final Double MAX_REDUCE_COEFFICIENT = 1.0;
    private static final String DOLYA_NACENKI_DELAYED = "DOLYA_NACENKI_DELAYED";
    private static final String KKM_DELAYED_PRINT_TIME = "KKM_DELAYED_PRINT_TIME";
    private static final String PRICE_DELAYED_REDUCE_ACTIVE = "PRICE_DELAYED_REDUCE_ACTIVE";
    private static final String DAILY_GOAL_FOR_REDUCING_SUM = "DAILY_GOAL_FOR_REDUCING_SUM";
    private static final String PARTNER_NO_PRINT_RECEIPT = "PARTNER_NO_PRINT_RECEIPT";
    private static final String MAX_PRICE_FOR_RESERVE_POSITIONS = "MAX_PRICE_FOR_RESERVE_POSITIONS";
    private static final String MAX_SUM_RESERVE = "MAX_SUM_RESERVE";
    private static final String OLD_RECEIPT_DAYS_THRESHOLD = "OLD_RECEIPT_DAYS_THRESHOLD";
    private static final String REVALIDATE_MARKING_TIME = "REVALIDATE_MARKING_TIME";
    private static final String TSPIOT_ACTIVE = "TSPIOT_ACTIVE";

    /**
     * A decimal comma is turned into a dot, so "0,3" reads as 0.3. Out-of-range values such as 1.5
     * or 0.005, a missing setting, and unparsable text all give 1.0.
     */
    public double getReduceCoefficient() {
        try {
            Optional<Double> coefficient = procedureRepository.getParamMelvabex(DOLYA_NACENKI_DELAYED)
                    .map(m -> m.replace(',','.'))
                    .map(Double::parseDouble);

            return coefficient
                    .filter(coef -> coef >= MIN_REDUCE_COEFFICIENT && coef < MAX_REDUCE_COEFFICIENT)
                    .orElse(MAX_REDUCE_COEFFICIENT);
        } catch (NumberFormatException ex) {
            log.warn("wrong format of reduce price coefficient %s"
                    .formatted(DOLYA_NACENKI_DELAYED));
        }
        return MAX_REDUCE_COEFFICIENT;
    }

    /**
     * The delay is in seconds and defaults to 0.
     */
    public Integer kkmDelayedPrintSec() {
        return getIntParam(KKM_DELAYED_PRINT_TIME)
                .orElse(0);
    }

    /**
     * Expects integers separated by semicolons, so "12;15" gives {12, 15}. Only the whole string
     * is trimmed, so "12; 15" or an empty value fails to parse and yields an empty set.
     */
    public Set<Integer> partnersNoPrintReceipt() {
        try {
            return procedureRepository.getParamMelvabex(PARTNER_NO_PRINT_RECEIPT)
                    .map(String::trim)
                    .map(s -> Arrays.stream(s.split(";"))
                            .map(Integer::parseInt)
                            .collect(Collectors.toSet()))
                    .orElse(Set.of());

        } catch (NumberFormatException ex) {
            log.warn("wrong format of reduce price coefficient %s"
                    .formatted(PARTNER_NO_PRINT_RECEIPT));
        }
        return Set.of();
    }

    /**
     * Negative numbers are filtered out, so "-5" behaves like a missing value and the caller's
     * default applies.
     */
    private Optional<Integer> getIntParam(String paramName) {
        try {
            return procedureRepository.getParamMelvabex(paramName)
                    .map(Integer::parseInt)
                    .filter(coef -> coef >= 0);

        } catch (NumberFormatException ex) {
            log.warn("wrong format of int param %s"
                    .formatted(paramName));
        }
        return Optional.empty();
    }

    /**
     * Unlike the coefficient, no comma replacement happens here, so "0,5" fails and gives an empty
     * Optional.
     */
    public Optional<Double> getDouble(String paramName) {
        try {
            return procedureRepository.getParamMelvabex(paramName)
                    .map(Double::parseDouble);

        } catch (NumberFormatException ex) {
            log.warn("Wrong format of double param %s. %s"
                    .formatted(paramName, ex.getMessage()));
        }
        return Optional.empty();
    }

    /**
     * Requires the flag set to 1 and a coefficient below 1.0; an invalid coefficient falls back to
     * 1.0 and so also disables reduction.
     */
    public Boolean reducingPriceEnabled() {
        return getBooleanParam(PRICE_DELAYED_REDUCE_ACTIVE).orElse(false)
                && getReduceCoefficient() < MAX_REDUCE_COEFFICIENT;
    }

    /**
     * Only the integer 1 means true; other integers mean false, and non-integer text gives an
     * empty Optional.
     */
    private Optional<Boolean> getBooleanParam(String paramName) {
        try {
            return procedureRepository.getParamMelvabex(paramName)
                    .map(Integer::parseInt)
                    .map(val -> val.equals(1));

        } catch (NumberFormatException ex) {
            log.warn("wrong format value for %s, it should be 0 or 1"
                    .formatted(paramName));
        }
        return Optional.empty();
    }

    /**
     * With no setting, the goal is Double.MAX_VALUE.
     */
    public double dailyGoalForReducingSum() {
        return getDouble(DAILY_GOAL_FOR_REDUCING_SUM).orElse(Double.MAX_VALUE);
    }

    /**
     * Defaults to 500 when the setting is missing or unparsable.
     */
    public Double getMaxPriceForReservePositions() {
        return getDouble(MAX_PRICE_FOR_RESERVE_POSITIONS).orElse(500.);
    }

    /**
     * Defaults to 1 000 000 when the setting is missing or unparsable.
     */
    public Double getMaxReserveSum() {
        return getDouble(MAX_SUM_RESERVE).orElse(1_000_000.);
    }

    /**
     * Defaults to 2 days, including when the stored value is negative.
     */
    public Integer getOldReceiptDaysThreshold() {
        return getIntParam(OLD_RECEIPT_DAYS_THRESHOLD).orElse(2);
    }

    public boolean tspiotActive() {
        return getBooleanParam(TSPIOT_ACTIVE).orElse(false);
    }

    /**
     * Defaults to 86400 seconds, i.e. 24 hours.
     */
    public long revalidateMarkSeconds() {
        return getIntParam(REVALIDATE_MARKING_TIME).orElse(86400);
    }
}

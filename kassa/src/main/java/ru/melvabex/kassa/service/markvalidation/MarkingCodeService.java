/*
 * Decides whether a marked item may be sold by checking its code through MarkValidation and
 * turning the response into a ValidationResult with a message and the request metadata.
 * isSaleAllowed applies an ordered chain of rules, and the first matching rule decides the result.
 * recheckExpiredMarkValidations reruns that check for every marked position of a receipt once any
 * position's last check is older than the configured revalidation period. It updates allowed
 * positions in place and, on a refusal, records the code through BlockedDatamatrixService and
 * throws. The class keeps no state of its own beyond its injected collaborators.
 */
package ru.melvabex.kassa.service.markvalidation;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.ShiftState;
import ru.melvabex.kassa.dto.markingvalidation.Code;
import ru.melvabex.kassa.dto.markingvalidation.CodesResponse;
import ru.melvabex.kassa.dto.markingvalidation.CodesResponseWithArray;
import ru.melvabex.kassa.dto.markingvalidation.ValidationResult;
import ru.melvabex.kassa.exception.PermissionDataMatrixException;
import ru.melvabex.kassa.service.kkm.ApplicationState;
import ru.melvabex.kassa.service.kkm.SaleOptionsService;

@Slf4j
@Service
@RequiredArgsConstructor
public class MarkingCodeService {

    private final MarkValidation markingCodeClient;
    private final BlockedDatamatrixService blockedDatamatrixService;
    private final SaleOptionsService saleOptionsService;
    private final ApplicationState applicationState;

    public ValidationResult isSaleAllowed(String datamatrixCode) {

        ResponseEntity<CodesResponseWithArray> result = markingCodeClient.codesCheck(datamatrixCode);
        CodesResponseWithArray response = result.getBody();

        // Status 203 is tested before anything else, so the sale is allowed without reading the
        // body at all. Because no CodesResponse is passed, that result carries no reqId, timestamp
        // or online flag.
        if (result.getStatusCode().isSameCodeAs(HttpStatusCode.valueOf(203))) {
            return allowedSaleResult("Продажа разрешена. Аварийный режим тс пиот.");
        }

        if (result.getStatusCode().isError()) {
            return forbiddenSaleResult(null , "ТС ПИоТ HttpStatus = %d".formatted(result.getStatusCode().value()));
        }

        if(Objects.isNull(response)) {
            return forbiddenSaleResult(null, "ТС ПИоТ codesResponse is null.");
        }

        List<CodesResponse> codesResponses = response.getCodesResponse();
        if (codesResponses.isEmpty()) {
            return forbiddenSaleResult(null, "Не найдена информация от ТС ПИОТ");
        }

        // Only the first response entry and its first code are examined. Any further entries are
        // ignored.
        CodesResponse codesResponse = codesResponses.get(0);

        if (codesResponse.getCodes() == null || codesResponse.getCodes().isEmpty()) {
            return forbiddenSaleResult(codesResponse, "Отстуствует Codes в ответе ТС ПИТО");
        }
        Code code = codesResponse.getCodes().get(0);

        if (codesResponse.isCheckedOffline()) {
            // при проверке в оффлайн режиме продажа разрешена, если код не заблокирован
            return code.isBlocked() ? forbiddenSaleResult(codesResponse,"Запрет продажи товара, заблокированного или приостановленного для реализации по решению органов власти") :
                                      allowedSaleResult(codesResponse, "Продажа разрешена. Проверено оффлайн.");
        }

        // In online mode the checks run in order, so a code that is both not utilised and sold is
        // refused with the not-utilised message, not the sold one.
        if(!code.isUtilised()){
            return forbiddenSaleResult(codesResponse, "Запрет продажи товара при отсутствии в информационной системе мониторинга сведений о его нанесении");
        }

        // Example: utilised=true, realizable=false, sold=false is refused here. With sold=true
        // this rule is skipped and the next rule refuses it as sold.
        if(!code.isRealizable() && !code.isSold() && code.isUtilised() ){
            return forbiddenSaleResult(codesResponse, "Запрет продажи товара при отсутствии в информационной системе мониторинга сведений о его вводе в оборот");
        }
        if(code.isSold()){
            return forbiddenSaleResult(codesResponse, "Запрет продажи товара, который на момент проверки выведен из оборота");
        }
        if (code.isBlocked()) {
            return forbiddenSaleResult(codesResponse,"Запрет продажи товара, заблокированного или приостановленного для реализации по решению органов власти");
        }
        // A missing expiry date skips this rule. Otherwise the date is compared with the current
        // time at the moment of the check.
        if (code.getExpireDate()!= null && Instant.now().isAfter(code.getExpireDate())) {
            return forbiddenSaleResult(codesResponse,"Продажа товара с истекшим сроком годности");
        }
        if(!code.isVerified()){
            return forbiddenSaleResult(codesResponse, "Запрет продажи товара с некорректным кодом проверки");
        }

        //5.6. Продажа товара, сведения о маркировке средствами идентификации которого в информационной системе мониторинга отсутствуют
        if(!code.isFound()){
            return allowedSaleResult(codesResponse, "5.6. Продажа товара, сведения о маркировке средствами идентификации которого отсутствуют в информационной системе мониторинга");
        }

        return allowedSaleResult(codesResponse);

    }

    /**
     * With a null response only allowedSale and message are set, so online, inst, reqId,
     * reqTimestamp and version keep their defaults. online is the inverse of the offline-check
     * flag.
     */
    private ValidationResult forbiddenSaleResult(CodesResponse codesResponse, String message) {
        ValidationResult res = new ValidationResult()
                .setAllowedSale(false)
                .setMessage(message);

        if (codesResponse != null) {
            res.setOnline(!codesResponse.isCheckedOffline())
                    .setInst(codesResponse.getInst())
                    .setReqId(codesResponse.getReqId())
                    .setReqTimestamp(codesResponse.getReqTimestamp())
                    .setVersion(codesResponse.getVersion());
        }

        return res;
    }

    private ValidationResult allowedSaleResult(String message) {
        return allowedSaleResult(null, message);
    }

    private ValidationResult allowedSaleResult(CodesResponse codesResponse) {
        return allowedSaleResult(codesResponse, "Продажа разрешена");
    }

    /**
     * Fills the same metadata as the forbidden variant, so allowed and refused results can be
     * handled the same way downstream.
     */
    private ValidationResult allowedSaleResult(CodesResponse codesResponse, String message) {
        ValidationResult res = new ValidationResult()
                .setAllowedSale(true)
                .setMessage(message);

        if (codesResponse != null) {
            res.setOnline(!codesResponse.isCheckedOffline())
                    .setInst(codesResponse.getInst())
                    .setReqId(codesResponse.getReqId())
                    .setReqTimestamp(codesResponse.getReqTimestamp())
                    .setVersion(codesResponse.getVersion());
        }

        return res;
    }

    /**
     * Expiry is judged per receipt: one stale position causes every marking position to be
     * rechecked. Positions before a refused one are already updated when the exception is thrown.
     */
    public void recheckExpiredMarkValidations(Receipt receipt) {
        List<Receipt.Position> positions = receipt.getPositions();
        boolean isPermitExpired = hasPermitExpired(receipt);
        for (Receipt.Position position : positions) {
            if (isPermitExpired && position.isMarking() ) {

                // The shift state is tested only when a recheck is actually needed. A receipt with
                // no stale timestamps, or with no marking positions, passes even with a closed
                // shift.
                if(ShiftState.OPENED != applicationState.getLastShiftState()) {
                    throw new IllegalStateException("Shift is closed, cannot recheck expired mark validation for position " + position.getId());
                }

                String datamatrix = position.getDatamatrix();

                ValidationResult result = isSaleAllowed(datamatrix);

                // Copying the new reqTimestamp restarts the position's revalidation clock. After
                // an emergency-mode 203 result it becomes null, which isPermitExpired treats as
                // not expired.
                if (result.isAllowedSale()) {
                    position.setOnline(result.isOnline());
                    position.setReqId(result.getReqId());
                    position.setVersion(result.getVersion());
                    position.setInst(result.getInst());
                    position.setReqTimestamp(result.getReqTimestamp());
                } else {
                    // The blocked record is saved before the throw, and in its own transaction, so
                    // it survives the exception.
                    blockedDatamatrixService.save(result, position);
                    throw new PermissionDataMatrixException("%s positionId = %d positionName = %s".formatted(result.getMessage(), position.getId(), position .getName()));
                }
            }
        }
    }

    /**
     * Stops at the first expired position. An empty receipt yields false.
     */
    private boolean hasPermitExpired(Receipt receipt) {
        for (Receipt.Position position : receipt.getPositions()) {
            if (isPermitExpired(position.getReqTimestamp())) return true;
        }
        return false;
    }

    /**
     * The timestamp is read as epoch milliseconds in text form. Example: with
     * revalidateMarkSeconds 300, a check 600 seconds ago is expired, while one exactly 300 seconds
     * ago is not, because the comparison is strict and toSeconds truncates. A null or non-numeric
     * value counts as not expired.
     */
    private boolean isPermitExpired(String reqTimestamp) {
        if(reqTimestamp == null) return false;
        try {
            Instant lastRequestTime = Instant.ofEpochMilli(Long.parseLong(reqTimestamp));
            Instant now = Instant.now();
            Duration duration = Duration.between(lastRequestTime, now);
            return duration.toSeconds() > saleOptionsService.revalidateMarkSeconds();
        } catch (NumberFormatException e) {
            log.warn("NumberFormatException", e);
            return false;
        }
    }
}

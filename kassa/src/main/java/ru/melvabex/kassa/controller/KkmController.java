/*
 * Exposes the /kkm HTTP endpoints. The report and sale endpoints only set a flag or hand ids to
 * ApplicationState and return at once, so their response says nothing about what the device did.
 * The status endpoint gathers a snapshot from ApplicationState, OperationKkm and SaleService into
 * one map. The tspiot-info endpoint returns the TS PIoT info answer as MarkValidation gives it.
 */
package ru.melvabex.kassa.controller;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.melvabex.kassa.exception.KkmStatusException;
import ru.melvabex.kassa.service.kkm.ApplicationState;
import ru.melvabex.kassa.service.kkm.OperationKkm;
import ru.melvabex.kassa.service.kkm.SaleService;
import ru.melvabex.kassa.service.markvalidation.MarkValidation;

/**
 * Requests to the KKT: the scheduler carries out the reports and sales within a second.
 */
@RestController
@RequestMapping("/kkm")
@RequiredArgsConstructor
public class KkmController {

    private final ApplicationState applicationState;
    private final OperationKkm operationKkm;
    private final SaleService saleService;
    private final MarkValidation markValidation;

    @PostMapping("/x-report")
    public void xReport() {
        // Only sets the flag and returns; the HTTP response does not wait for the report to be
        // printed.
        applicationState.setXReport(true);
    }

    @PostMapping("/z-report")
    public void zReport() {
        applicationState.setZReport(true);
    }

    @PostMapping("/emergency-sale")
    public void emergencySale(@RequestParam boolean enabled) {
        // The enabled parameter is required, so a request without it is rejected during binding
        // before this method runs.
        applicationState.setEmergencySale(enabled);
    }

    @PostMapping("/immediate-sale")
    public void immediateSale(@RequestBody List<Long> receiptIds) {
        // The ids come from a JSON array in the request body, for example [15, 16].
        applicationState.immediateSale(receiptIds);
    }

    @GetMapping("/status")
    public Map<String, Object> status() {
        KkmStatusException lastError = operationKkm.getLastError();
        // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put below.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("shiftState", operationKkm.getLastShiftState());
        status.put("shiftExpiresAt", applicationState.getShiftExpiresAt());
        // Only the message is exposed, and the value is null when OperationKkm holds no error.
        status.put("lastError", lastError == null ? null : lastError.getMessage());
        status.put("serialNumber", operationKkm.getSerialNumber());
        // get() reads the value current at the moment of the request.
        status.put("updateReady", applicationState.getUpdateReady().get());
        status.put("immediateSales", saleService.getImmediateSales());
        return status;
    }

    @GetMapping("/tspiot-info")
    public ResponseEntity<JsonNode> tspiotInfo() {
        return markValidation.getInfo();
    }
}

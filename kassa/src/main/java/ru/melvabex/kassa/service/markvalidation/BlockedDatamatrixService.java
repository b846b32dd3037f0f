/*
 * Records a marking code whose sale was refused, copying the check's request metadata and the
 * receipt position's id and code into a BlockedDatamatrix entity. A failed write is logged and
 * never reaches the caller.
 */
package ru.melvabex.kassa.service.markvalidation;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.markingvalidation.ValidationResult;
import ru.melvabex.kassa.entity.BlockedDatamatrix;
import ru.melvabex.kassa.repository.BlockedDatamatrixRepository;

@Slf4j
@Service
@RequiredArgsConstructor
public class BlockedDatamatrixService {

    private final BlockedDatamatrixRepository blockedDatamatrixRepository;

    /**
     * REQUIRES_NEW runs the insert in its own transaction, so it can commit even if the caller's
     * transaction later rolls back. Errors from the mapping or the repository call are logged and
     * not rethrown.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void save(ValidationResult result, Receipt.Position position) {
        try {
            BlockedDatamatrix blockedDatamatrix = toBlockedDatamatrix(result, position);
            blockedDatamatrixRepository.save(blockedDatamatrix);
        } catch (Exception ex) {
            log.error("Saving blockedDatamatrix failure", ex);
        }
    }

    private BlockedDatamatrix toBlockedDatamatrix(ValidationResult result, Receipt.Position position) {
        // The boolean online flag is stored as 1 or 0. The position id goes into roznicaOutcomeId.
        return BlockedDatamatrix.builder()
                .reqId(result.getReqId())
                .reqTimestamp(result.getReqTimestamp())
                .version(result.getVersion())
                .inst(result.getInst())
                .online(result.isOnline() ? 1 : 0)
                .message(result.getMessage())
                .roznicaOutcomeId(position.getId())
                .datamatrix(position.getDatamatrix())
                .build();
    }
}

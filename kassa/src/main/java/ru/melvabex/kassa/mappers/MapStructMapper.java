/*
 * Declares how MapStruct builds a FiscalDocHead and its FiscalDocDetail rows from a Receipt and
 * the fiscal data read back from the KKT; the generated implementation is a Spring bean. Target
 * fields without a source are left unset, with no build warning. After the head is filled,
 * linkDetails points every detail back at it. toLocalDateTime converts each Date field into a
 * LocalDateTime.
 */
package ru.melvabex.kassa.mappers;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.ReportingPolicy;

import ru.melvabex.kassa.dto.FiscalReceiptInfo;
import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.entity.FiscalDocDetail;
import ru.melvabex.kassa.entity.FiscalDocHead;

@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface MapStructMapper {

    /**
     * The fiscal document of a sold receipt: its printed sum, its real sum, their difference, the
     * fiscal data from the KKT and a detail per position.
     */
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "receiptId", source = "receipt.id")
    @Mapping(target = "operationId", source = "receipt.operationId")
    @Mapping(target = "fiscalDocHeadSum", source = "receipt.reducedSum")
    @Mapping(target = "fiscalDocHeadRealSum", source = "receipt.originalSum")
    @Mapping(target = "fiscalDocHeadDeltaSum", expression = "java(receipt.getOriginalSum() - receipt.getReducedSum())")
    @Mapping(target = "fiscalTerminalDate", source = "info.fiscalTerminalDatetime")
    @Mapping(target = "fiscalSessionNumber", source = "info.fiscalTerminalSessionNumber")
    @Mapping(target = "details", source = "receipt.positions")
    FiscalDocHead receiptToFiscalDoc(Receipt receipt, FiscalReceiptInfo info);

    /**
     * Source names are read relative to the position: payTypeId comes from its receipt and
     * roznOutcomeId from the position's own id. The head is left unset here and filled in by
     * linkDetails.
     */
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "head", ignore = true)
    @Mapping(target = "payTypeId", source = "receipt.payTypeId")
    @Mapping(target = "roznOutcomeId", source = "id")
    FiscalDocDetail positionToDetail(Receipt.Position position);

    @AfterMapping
    default void linkDetails(@MappingTarget FiscalDocHead head) {
        // Guards against a head that was built without any details.
        if (head.getDetails() != null) {
            head.getDetails().forEach(detail -> detail.setHead(head));
        }
    }

    default LocalDateTime toLocalDateTime(Date date) {
        // The conversion uses the JVM's default time zone, so the same Date yields a different
        // LocalDateTime on a machine set to another zone.
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}

/*
 * Holds one receipt and its positions as mutable data, with each position pointing back to its
 * receipt. copy() makes a deep copy whose new positions point to the new receipt, so setting
 * fields on the copy or its positions leaves the source unchanged. The is* methods classify the
 * receipt by comparing the nullable operationCode and payTypeId with fixed codes, and by whether
 * any position carries a datamatrix.
 */
package ru.melvabex.kassa.dto;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A retail receipt read from T_ROZNICA_OUTCOME_HEAD with its positions from T_ROZNICA_OUTCOME.
 */
@Getter
@Setter
@ToString
public class Receipt {

    private static final long FISCAL_FLAG_SALE = 1;
    private static final long FISCAL_FLAG_RETURN = 2;
    private static final long PAY_TYPE_CASH = 1;
    private static final long PAY_TYPE_CASHLESS = 2;

    private Long id;
    private LocalDateTime date;
    private String employName;
    private Long operationId;
    /** FISCAL_FLAG of the receipt's operation: 1 sale, 2 return. */
    private Long operationCode;
    /** ROZNICA_PAY_TYPE_ID: 1 cash, 2 cashless. */
    private Long payTypeId;
    private String phoneOrEmail;
    private String comment;
    private String headStr;
    private String footerStr;
    private String markingSubjectId;
    private boolean paperReceipt;
    /**
     * The mapper writes originalSum as the fiscal document's real sum and reducedSum as its
     * printed sum, and stores their difference as the delta. For example, 120.0 and 100.0 give a
     * delta of 20.0.
     */
    private double originalSum;
    private double reducedSum;
    /**
     * Starts empty, so copy() and isMarking() also work on a receipt with no positions;
     * isMarking() then returns false.
     */
    private List<Position> positions = new ArrayList<>();

    /**
     * Copies the receipt and its positions; the copied positions belong to the copy.
     */
    public Receipt copy() {
        Receipt copy = new Receipt();
        copy.id = id;
        copy.date = date;
        copy.employName = employName;
        copy.operationId = operationId;
        copy.operationCode = operationCode;
        copy.payTypeId = payTypeId;
        copy.phoneOrEmail = phoneOrEmail;
        copy.comment = comment;
        copy.headStr = headStr;
        copy.footerStr = footerStr;
        copy.markingSubjectId = markingSubjectId;
        copy.paperReceipt = paperReceipt;
        copy.originalSum = originalSum;
        copy.reducedSum = reducedSum;
        // Position.copy() keeps the old receipt reference, so without setReceipt the copies would
        // still point at the source receipt.
        for (Position position : positions) {
            Position positionCopy = position.copy();
            positionCopy.setReceipt(copy);
            copy.positions.add(positionCopy);
        }
        return copy;
    }

    public boolean isMarking() {
        return positions.stream().anyMatch(Position::isMarking);
    }

    public boolean isSale() {
        // The long constant is boxed to Long, and Objects.equals returns false for a null code
        // instead of throwing. A code of 3 is neither a sale nor a return.
        return Objects.equals(operationCode, FISCAL_FLAG_SALE);
    }

    public boolean isReturnOfCheck() {
        return Objects.equals(operationCode, FISCAL_FLAG_RETURN);
    }

    public boolean isCash() {
        return Objects.equals(payTypeId, PAY_TYPE_CASH);
    }

    public boolean isCashless() {
        return Objects.equals(payTypeId, PAY_TYPE_CASHLESS);
    }

    /**
     * The back-reference is left out of toString because Receipt's toString prints its positions;
     * including it would recurse without end.
     */
    @Getter
    @Setter
    @ToString(exclude = "receipt")
    public static class Position {
        private Long id;
        private Receipt receipt;
        private String name;
        private double quantity;
        private double price;
        private double sum;
        private double originalSum;
        private Integer partnerId;
        private Integer ndsSize;
        private String datamatrix;
        private boolean gisMt;
        private Integer productInPack;
        private String reqId;
        /** Time of the TS PIoT check, epoch milliseconds as text. */
        private String reqTimestamp;
        private String inst;
        private String version;
        private boolean online;

        /**
         * Copies the position; the copy keeps the same receipt.
         */
        public Position copy() {
            Position copy = new Position();
            copy.id = id;
            // A position copied on its own still belongs to the original receipt until setReceipt
            // is called on it.
            copy.receipt = receipt;
            copy.name = name;
            copy.quantity = quantity;
            copy.price = price;
            copy.sum = sum;
            copy.originalSum = originalSum;
            copy.partnerId = partnerId;
            copy.ndsSize = ndsSize;
            copy.datamatrix = datamatrix;
            copy.gisMt = gisMt;
            copy.productInPack = productInPack;
            copy.reqId = reqId;
            copy.reqTimestamp = reqTimestamp;
            copy.inst = inst;
            copy.version = version;
            copy.online = online;
            return copy;
        }

        public boolean isMarking() {
            // A null or empty datamatrix means unmarked, but a string of spaces counts as marked.
            return datamatrix != null && !datamatrix.isEmpty();
        }
    }
}

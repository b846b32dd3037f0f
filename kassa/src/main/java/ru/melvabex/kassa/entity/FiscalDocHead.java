/*
 * Maps the head of a fiscal document in ORGANIZ.T_FISCAL_DOC_HEAD: receipt and outcome ids, the
 * document sums, and counters reported by the fiscal terminal. Its details list is the inverse
 * side of FiscalDocDetail.head, so every detail must point back to this head for the link to be
 * stored. Cascades run both ways: persisting a head persists its listed details, and persisting a
 * detail persists its head.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

@Getter @Setter
@Entity
@Table(name = "T_FISCAL_DOC_HEAD", schema = "ORGANIZ")
public class FiscalDocHead {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seqFiscalDocHead")
    @SequenceGenerator(name = "seqFiscalDocHead", schema = "ORGANIZ", sequenceName = "SQ_FISCAL_DOC_HEAD", allocationSize = 1)
    @Column(name = "FISCAL_DOC_HEAD_ID")
    private Long id;

    @Column(name = "ROZNICA_OUTCOME_HEAD_ID")
    private Long receiptId;

    /**
     * Hibernate fills this with the current time on insert and on each update, which keeps the
     * non-null column satisfied without a setter call.
     */
    @UpdateTimestamp
    @Column(name = "FISCAL_DOC_HEAD_DATETIME", nullable = false)
    private Timestamp fiscalDocHeadDateTime;

    /**
     * This sum and the real and delta sums below are primitive doubles that default to 0.0, so
     * their non-null columns are always given a value.
     */
    @Column(name = "FISCAL_DOC_HEAD_SUM", nullable = false)
    private double fiscalDocHeadSum;

    @Column(name = "FISCAL_TERMINAL_NUMBER")
    private String fiscalTerminalNumber;

    @Column(name = "FISCAL_TERMINAL_DATETIME")
    private LocalDateTime fiscalTerminalDate;

    @Column(name = "FISCAL_TERMINAL_SESSION_NUMBER")
    private Double fiscalSessionNumber;

    @Column(name = "FISCAL_TERMINAL_DOC_NUMBER")
    private String fiscalTerminalDocNumber;

    /**
     * A new head starts with status 15 unless a setter or a loaded row replaces it.
     */
    @Column(name = "DOCUMENT_STATUS_ID", nullable = false)
    private Long documentStatusId = 15L;

    @Column(name = "FISCAL_TERMINAL_ACCUMULAT_SUM")
    private Double fiscTerminalAccumulatSum;

    @Column(name = "FISCAL_DOC_HEAD_REAL_SUM", nullable = false)
    private double fiscalDocHeadRealSum;

    @Column(name = "FISCAL_DOC_HEAD_DELTA_SUM", nullable = false)
    private double fiscalDocHeadDeltaSum;

    @Column(name = "FISCAL_DOC_HEAD_COMMENT")
    private String fiscalDocHeadComment;

    @Column(name = "FLAG_SEND")
    private Long flagSend;

    @Column(name = "FISCAL_SIGN")
    private String fiscalSign;

    @Column(name = "FISCAL_SERIAL")
    private String fiscalSerial;

    @Column(name = "FISCAL_REG_NUM")
    private String fiscalRegNum;

    /**
     * The terminal counters from here down are boxed Doubles, so an absent reading is stored as
     * null rather than 0.
     */
    @Column(name = "FISCAL_TERMINAL_SELL_CNT")
    private Double fiscalTerminalSellCnt;

    @Column(name = "FISCAL_TERMINAL_SELL_SUM")
    private Double fiscalTerminalSellSum;

    @Column(name = "FISCAL_TERMINAL_CASH")
    private Double fiscalTerminalCash;

    @Column(name = "FISCAL_TERMINAL_ELECTR")
    private Double fiscalTerminalElectr;

    @Column(name = "FISCAL_TERMINAL_OTHER")
    private Double fiscalTerminalOther;

    @Column(name = "FISCAL_TERMINAL_SELL_CNT_RTRN")
    private Double fiscalTerminalSellCntRtrn;

    @Column(name = "FISCAL_TERMINAL_SELL_SUM_RTRN")
    private Double fiscalTerminalSellSumRtrn;

    @Column(name = "FISCAL_TERMINAL_CASH_RTRN")
    private Double fiscalTerminalCashRtrn;

    @Column(name = "FISCAL_TERMINAL_ELECTR_RTRN")
    private Double fiscalTerminalElectrRtrn;

    @Column(name = "FISCAL_TERMINAL_OTHER_RTRN")
    private Double fiscalTerminalOtherRtrn;

    @Column(name = "OUTCOME_HEAD_ID")
    private Long outcomeHeadId;

    @Column(name = "OPERATION_ID")
    private Long operationId;

    /**
     * CascadeType.ALL also removes the listed details when the head is removed. The field has no
     * initializer, so on a newly constructed head it is null until set.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "head")
    private List<FiscalDocDetail> details;
}

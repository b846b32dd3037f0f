/*
 * Maps one detail line of a fiscal document in ORGANIZ.T_FISCAL_DOC_DETAIL, tied to its
 * FiscalDocHead through FISCAL_DOC_HEAD_ID and carrying a pay type id and two sums. This side owns
 * the foreign key, so a detail is linked only when its head field is set; adding it to the head's
 * details list alone writes no link.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "T_FISCAL_DOC_DETAIL", schema = "ORGANIZ")
public class FiscalDocDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seqFiscalDocDetail")
    @SequenceGenerator(name = "seqFiscalDocDetail", schema = "ORGANIZ", sequenceName = "SQ_FISCAL_DOC_DETAIL", allocationSize = 1)
    @Column(name = "FISCAL_DOC_DETAIL_ID")
    private Long id;

    /**
     * Persisting a detail also persists its head; removing a detail does not remove the shared
     * head or its sibling details.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "FISCAL_DOC_HEAD_ID", nullable = false)
    private FiscalDocHead head;

    @Column(name = "ROZNICA_PAY_TYPE_ID")
    private Long payTypeId;

    /**
     * Primitive doubles, so both sums are stored as 0.0 when never set.
     */
    @Column(name = "FISCAL_DOC_DETAIL_SUM")
    private double sum;

    @Column(name = "FISCAL_DOC_DETAIL_REAL_SUM")
    private double originalSum;

    @Column(name = "ROZNICA_OUTCOME_ID")
    private Long roznOutcomeId;

}

/*
 * Maps one row of ORGANIZ.T_BLOCKED_DATAMATRIX, holding a datamatrix string with its outcome id, a
 * message and request details. Lombok supplies accessors and a builder that builds through the
 * all-arguments constructor, while JPA uses the no-arguments one. The only behaviour is a
 * pre-persist hook that stamps the creation time.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "T_BLOCKED_DATAMATRIX", schema = "ORGANIZ")
public class BlockedDatamatrix {

    /**
     * allocationSize 1 makes each insert take one value from SQ_BLOCKED_DATAMATRIX, so ids follow
     * the sequence step by step.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seqBlockedDatamatrix")
    @SequenceGenerator(name = "seqBlockedDatamatrix", schema = "ORGANIZ", sequenceName = "SQ_BLOCKED_DATAMATRIX", allocationSize = 1)
    @Column(name = "BLOCKED_DATAMATRIX_ID")
    private Long id;

    @Column(name = "DATAMATRIX", length = 2000)
    private String datamatrix;

    @Column(name = "ROZNICA_OUTCOME_ID")
    private Long roznicaOutcomeId;

    @Column(name = "MESSAGE", length = 2000)
    private String message;

    @Column(name = "REQ_ID")
    private String reqId;

    @Column(name = "REQ_TIMESTAMP")
    private String reqTimestamp;

    @Column(name = "INST")
    private String inst;

    @Column(name = "VERSION")
    private String version;

    /**
     * Primitive int, so an unset flag is stored as 0 rather than null.
     */
    @Column(name = "IS_ONLINE")
    private int online;

    @Column(name = "CREATE_DATE")
    private LocalDateTime createDate;

    @PrePersist
    protected void onCreate() {
        // Keeps a date supplied through the builder or setter; only a null one is replaced with
        // the current local time.
        if (createDate == null) {
            createDate = LocalDateTime.now();
        }
    }
}

/*
 * Maps ORGANIZ.T_FISCAL_CASHLESS_DEPT keyed by a caller-given int id; sum is only readable, and
 * lastModified is set to the current time whenever Hibernate updates the row.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.Getter;

import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(schema = "ORGANIZ", name = "T_FISCAL_CASHLESS_DEPT")
public class FiscalCashlessDept {

    @Id
    private int id;

    @Getter
    private double sum;

    @UpdateTimestamp
    private Timestamp lastModified;


    public FiscalCashlessDept(int id) {
        this.id = id;
    }

    /**
     * No-arguments constructor used by JPA when loading rows.
     */
    public FiscalCashlessDept() {
    }

    @PreUpdate
    public void updateLastModified() {
        lastModified = new Timestamp(System.currentTimeMillis());
    }

}

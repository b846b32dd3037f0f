/*
 * Maps ORGANIZ.T_OPERATION rows to a read-only JPA entity, because Lombok generates getters here
 * but no setters.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

@Entity
@Table(name = "T_OPERATION", schema = "ORGANIZ")
@Getter
public class Operation {

    @Id
    @Column(name = "OPERATION_ID")
    private long id;

    @Column(name = "OPERATION_NAME")
    private String name;

    @Column(name = "FISCAL_FLAG")
    private long fiscalFlag;

    /**
     * This field is a boxed Long, so unlike the primitive fields it can hold a NULL column value
     * as null.
     */
    @Column(name = "OPERATION_MIRROR_ID")
    private Long operationMirrorId;
}

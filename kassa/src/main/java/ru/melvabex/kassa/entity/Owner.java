/*
 * Maps ORGANIZ.T_OWNER rows to a getter-only JPA entity, where each owner links to one Partner.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;

@Entity
@Table(name = "T_OWNER", schema = "ORGANIZ")
@Getter
public class Owner {

    @Id
    @Column(name = "OWNER_ID")
    private Long id;

    @Column(name = "OWNER_NAME")
    private String name;

    /**
     * The join goes through the PARTNER_ID column, which is declared non-nullable, so every owner
     * refers to a partner, and many owners may share one.
     */
    @ManyToOne
    @JoinColumn(name = "PARTNER_ID", nullable = false)
    private Partner partner;
}

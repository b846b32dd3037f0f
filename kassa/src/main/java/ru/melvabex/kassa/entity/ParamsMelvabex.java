/*
 * Maps ORGANIZ.T_PARAMS_MELVABEX rows to a getter-only JPA entity, holding name and value pairs
 * tied to a partner.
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
@Table(name = "T_PARAMS_MELVABEX", schema = "ORGANIZ")
@Getter
public class ParamsMelvabex {

    @Id
    @Column(name = "PARAM_ID")
    private Long id;

    @Column(name = "PARAM_NAME")
    private String name;

    @Column(name = "PARAM_VALUE")
    private String value;

    /**
     * Unlike the join in Owner, this PARTNER_ID column is not declared non-nullable, so a
     * parameter may have no partner.
     */
    @ManyToOne
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;
}

/*
 * Maps ORGANIZ.T_PARAMS rows to a getter-only JPA entity, holding name and value settings grouped
 * by section name with an optional application id.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

@Entity
@Table(name = "T_PARAMS", schema = "ORGANIZ")
@Getter
public class Params {

    @Id
    @Column(name = "PARAM_ID")
    private long id;

    @Column(name = "PARAM_NAME")
    private String paramName;

    @Column(name = "PARAM_VALUE")
    private String paramValue;

    /**
     * This field is boxed, so a row without an application id reads as null.
     */
    @Column(name = "APPLICATION_ID")
    private Long applicationId;

    @Column(name = "PARAM_SECTION_NAME")
    private String paramSectionName;
}

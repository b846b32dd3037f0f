/*
 * Maps ORGANIZ.T_PARTNER rows to a JPA entity that Owner and ParamsMelvabex reference. Only the
 * marking subject id has a Lombok getter, so id and name have none.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

@Entity
@Table(name = "T_PARTNER", schema = "ORGANIZ")
public class Partner {

    @Id
    @Column(name = "PARTNER_ID")
    private Long id;

    @Column(name = "PARTNER_NAME")
    private String partnerName;

    @Getter
    @Column(name = "MARKING_SUBJECT_ID")
    private String markingSubjectId;

}

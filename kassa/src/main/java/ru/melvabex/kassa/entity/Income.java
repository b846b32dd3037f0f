/*
 * Maps rows of the ORGANIZ.T_INCOME table to a JPA entity with a long key and two int columns, all
 * readable and writable through Lombok getters and setters.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "T_INCOME", schema = "ORGANIZ")
@Getter
@Setter
public class Income {

    @Id
    @Column(name = "INCOME_ID")
    private long id;

    @Column(name = "EXT_INCOME_NDS_SIZE")
    private int incomeNdsSize;

    @Column(name = "EXT_PARTNER_ID")
    private int partnerId;
}

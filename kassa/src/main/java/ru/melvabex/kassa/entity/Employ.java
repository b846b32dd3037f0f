/*
 * Read-only mapping of ORGANIZ.T_EMPLOY: only getters exist and the id is not generated, so rows
 * are loaded rather than created here.
 */
package ru.melvabex.kassa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

@Getter
@Entity
@Table(name = "T_EMPLOY", schema = "ORGANIZ")
public class Employ {

    @Id
    @Column(name = "EMPLOY_ID")
    private Long id;

    @Column(name = "EMPLOY_NAME")
    private String name;

    @Column(name = "ORACLE_USER")
    private String oracleUser;

}

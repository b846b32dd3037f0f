/*
 * Spring Data JPA repository of BlockedDatamatrix rows keyed by Long, inherited methods only.
 */
package ru.melvabex.kassa.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.melvabex.kassa.entity.BlockedDatamatrix;

public interface BlockedDatamatrixRepository extends JpaRepository<BlockedDatamatrix, Long> {
}

package ru.melvabex.kassa.repository;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

import ru.melvabex.kassa.entity.FiscalDocHead;

public interface FiscalDocHeadRepository extends JpaRepository<FiscalDocHead, Long> {

    /**
     * Sum of the deltas of the fiscal documents written in the range; empty when there are none.
     */
    @Query(value = """
            select sum(h.fiscal_doc_head_delta_sum)
              from organiz.t_fiscal_doc_head h
             where h.fiscal_doc_head_datetime between ?1 and ?2""", nativeQuery = true)
    Optional<Double> getDeltaSumForDate(LocalDateTime from, LocalDateTime to);
}

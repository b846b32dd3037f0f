/*
 * Reads single settings by name from ParamsMelvabex. Because it extends the bare Repository, only
 * the declared query is exposed, with no save or delete.
 */
package ru.melvabex.kassa.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

import ru.melvabex.kassa.entity.ParamsMelvabex;

public interface ProcedureRepository extends Repository<ParamsMelvabex, Long> {

    /**
     * PARAM_VALUE of the T_PARAMS_MELVABEX row with that name.
     */
    @Query("select p.value from ParamsMelvabex p where p.name = :name")
    Optional<String> getParamMelvabex(String name);
}

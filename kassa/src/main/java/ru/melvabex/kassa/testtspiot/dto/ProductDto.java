package ru.melvabex.kassa.testtspiot.dto;

import lombok.Data;

/**
 * A product of T_INCOME as the test screen lists it.
 */
@Data
public class ProductDto {
    private Long incomeId;
    private String name;
    private Double price;
    private String gtin;
}

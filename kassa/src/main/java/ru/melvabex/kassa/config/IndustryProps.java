package ru.melvabex.kassa.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Industry requisites of marked goods (tags 1262-1264): mdlp for medicines, product for goods
 * checked through TS PIoT.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "app.industry")
public class IndustryProps {
    private IndustryProp mdlp = new IndustryProp();
    private IndustryProp product = new IndustryProp();

    @Getter
    @Setter
    public static class IndustryProp {
        /** Tag 1262, the federal authority's id. */
        private String id;
        /** Tag 1263, the date of the founding document. */
        private String date;
        /** Tag 1264, the number of the founding document. */
        private String number;
    }
}

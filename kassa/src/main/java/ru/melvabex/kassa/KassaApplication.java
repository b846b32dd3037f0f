/*
 * Starts the Spring Boot application with scheduled tasks enabled, and binds the
 * @ConfigurationProperties classes found in this package and below by scanning.
 */
package ru.melvabex.kassa;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@ConfigurationPropertiesScan
public class KassaApplication {

    public static void main(String[] args) {
        SpringApplication.run(KassaApplication.class, args);
    }
}

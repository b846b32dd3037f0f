/*
 * Supplies shared beans: a system-default-zone clock, a RestTemplate built from Spring Boot's
 * builder, and the device driver. The driver is FptrTest under the local profile and the real Fptr
 * otherwise.
 */
package ru.melvabex.kassa.config;

import java.time.Clock;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.client.RestTemplate;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;
import ru.melvabex.kassa.service.kkm.FptrTest;

@Configuration
public class KassaConfig {

    @Bean
    public Clock clock() {
        return Clock.systemDefaultZone();
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /** Device stand-in for a run without a cash register. */
    @Bean
    @Profile("local")
    public IFptr testFptr() {
        return new FptrTest();
    }

    /**
     * The two profile conditions exclude each other, so exactly one IFptr bean exists for any set
     * of active profiles.
     */
    @Bean
    @Profile("!local")
    public IFptr fptr() {
        return new Fptr();
    }
}

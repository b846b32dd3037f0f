/*
 * Unchecked exception that wraps a cause together with an HTTP status code, which callers read
 * through a Lombok getter.
 */
package ru.melvabex.kassa.exception;

import lombok.Getter;

import org.springframework.http.HttpStatusCode;

@Getter
public class CodeValidationException extends RuntimeException {

    private final HttpStatusCode statusCode;

    public CodeValidationException(HttpStatusCode statusCode, Throwable throwable) {
        super(throwable);
        this.statusCode = statusCode;
    }

}

package ru.melvabex.kassa.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Shift state of the KKT as last read from the device.
 */
@Getter
@RequiredArgsConstructor
public enum ShiftState {
    OPENED("Смена открыта"),
    CLOSED("Смена закрыта"),
    EXPIRED("Смена истекла"),
    UNKNOWN("Состояние смены неизвестно");

    private final String msg;
}

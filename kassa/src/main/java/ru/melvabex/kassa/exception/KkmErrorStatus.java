/*
 * Defines the fixed set of cash-register failures, each pairing a Russian message for display with
 * a category. The category separates conditions the operator can clear at the till (expired shift,
 * open drawer, no paper, open cover, unclosed document) from technical failures. Callers identify
 * a failure by the constant itself, because no numeric code is attached, and read its text and
 * category through the two getters.
 */
package ru.melvabex.kassa.exception;

/**
 * Коды и сообщения ошибок ККТ с категорией ошибки.
 */
public enum KkmErrorStatus {
    QUERY_FAILED("Не удалось получить статус ККТ", Category.TECHNICAL),
    REGISTRATION_POSITION_FAILED("Не зарегистрировать позицию чека", Category.TECHNICAL),
    CANCEL_FAILED("Не удалось выполнить отмену чека", Category.TECHNICAL),
    SHIFT_EXPIRED("Смена истекла. Закройте смену!", Category.OPERATOR),
    CASHDRAWER_OPENED("Денежный ящик открыт", Category.OPERATOR),
    PAPER_EMPTY("Бумага закончилась", Category.OPERATOR),
    COVER_OPENED("Крышка открыта", Category.OPERATOR),
    PRINTER_CONNECTION_LOST("Потеряно соединение с печатным механизмом", Category.TECHNICAL),
    PRINTER_ERROR("Невосстановимая ошибка печатного механизма", Category.TECHNICAL),
    CUT_ERROR("Ошибка отрезчика", Category.TECHNICAL),
    PRINTER_OVERHEAT("Перегрев печатного механизма", Category.TECHNICAL),
    KKM_BLOCKED("ККТ заблокирована из-за ошибок", Category.TECHNICAL),

    MARKING_VALIDATION_FAILED("Ошибка проверки маркированного товара", Category.TECHNICAL),
    MARKING_CODE_REJECTED("Маркированный товар отклонен при проверке ккт", Category.TECHNICAL),
    MARKING_ACCEPT_FAILED("MARKING_ACCEPT_FAILED", Category.TECHNICAL),
    OPERATOR_LOGIN_FAILED("Не удалось зарегистрировать кассира", Category.TECHNICAL),
    REPORT_FAILED("ККТ отказала в печати отчёта", Category.TECHNICAL),
    SHIFT_OPEN_FAILED("Не удалось открыть смену", Category.TECHNICAL),
    OPEN_RECEIPT_FAILED("Не удалось открыть чек", Category.TECHNICAL),
    RECEIPT_TOTAL_FAILED("Не удалось зарегистрировать итог чека", Category.TECHNICAL),
    CLOSE_RECEIPT_FAILED("Не удалось закрыть чек", Category.TECHNICAL),
    DOCUMENT_IS_NOT_CLOSED("Не удалось закрыть документ", Category.OPERATOR),
    FRPT_OPEN_FAILED("Не удалось подключиться к ККТ", Category.TECHNICAL);

    /**
     * Two-way split: only five constants are OPERATOR, and every other constant is TECHNICAL.
     */
    public enum Category {
        OPERATOR, TECHNICAL
    }

    /**
     * Both fields are final and set once in the constructor, so each constant's message and
     * category never change at run time.
     */
    private final String message;
    private final Category category;

    KkmErrorStatus(String message, Category category) {
        this.message = message;
        this.category = category;
    }

    /**
     * Returns the message exactly as declared on the constant, with no formatting or localisation
     * applied.
     */
    public String getMessage() {
        return message;
    }

    public Category getCategory() {
        return category;
    }

}

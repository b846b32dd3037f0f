package ru.melvabex.kassa.service.kkm;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.exception.KkmStatusException;

public interface SaleService {

    /**
     * Маршрутизация чеков по стратегиям:
     * - Немедленная продажа → StandardSaleStrategy
     * - Остальные чеки → ReducedPriceStrategy
     * @param receipts - чеки для обработки
     */
    void saleOrWait(List<Receipt> receipts) throws KkmStatusException;

    /**
     * Получить таймстамп для разделения транзакций на отложенные и немедленные,
     * т.е. текущий момент минус KKM_DELAYED_PRINT_TIME (из настроек) секунд
     * @return LocalDateTime - момент времени отложенной продажи
     */
    LocalDateTime kkmDelayedTimeStamp();

    /**
     * Получить таймстамп для разделения транзакций на отложенные и немедленные,
     * т.е. текущий момент минус кастомное время в секундах {@code kkmDelayedPrintSec}
     * @param kkmDelayedPrintSec - на сколько задержать печать
     * @return LocalDateTime - момент времени отложенной продажи
     */
    LocalDateTime kkmDelayedTimeStamp(int kkmDelayedPrintSec);

    /**
     * Ids of sales marked for immediate printing, taken from the application state.
     */
    Set<Long> getImmediateSales();
}

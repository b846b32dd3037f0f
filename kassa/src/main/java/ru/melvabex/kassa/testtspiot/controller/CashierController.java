/*
 * Serves a cashier web page and JSON endpoints for building a receipt item by item. The page lists
 * every product from ReceiptServiceTestTsPiot. Scanning looks a product up by a code that may
 * arrive Base64-encoded and returns it as a one-unit item. Items that pass the service's
 * validation are kept in the HTTP session under "receiptItems", and the add, list and remove
 * endpoints read and rewrite that list. Finalization builds the receipt from the items in the
 * request body, not the session, then clears the session list and calls clearAddedDatamatrix on
 * the service.
 */
package ru.melvabex.kassa.testtspiot.controller;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.melvabex.kassa.dto.Receipt;
import ru.melvabex.kassa.dto.markingvalidation.ValidationResult;
import ru.melvabex.kassa.testtspiot.dto.ProductDto;
import ru.melvabex.kassa.testtspiot.service.ReceiptServiceTestTsPiot;
import ru.melvabex.kassa.util.Base64Utility;

@Controller
@RequestMapping("/cashier")
@RequiredArgsConstructor
public class CashierController {

    private final ReceiptServiceTestTsPiot productService;

    /**
     * Страница создания нового чека
     */
    @GetMapping("/new-receipt")
    public String showNewReceiptForm(Model model) {
        // An empty form object is bound to the template for the receipt being assembled.
        model.addAttribute("receiptForm", new ReceiptForm());

        // Загружаем все доступные товары
        List<ReceiptItemDto> products = productService.getAllProducts().stream()
                .map(product -> {
                    // Each product becomes a one-unit item whose total equals its price. The
                    // product's income id becomes the item id and its GTIN becomes the barcode.
                    ReceiptItemDto item = new ReceiptItemDto();
                    item.setId(product.getIncomeId());
                    item.setName(product.getName());
                    item.setPrice(product.getPrice());
                    item.setBarcode(product.getGtin());
                    item.setQuantity(1);
                    item.setTotal(product.getPrice());
                    return item;
                })
                .collect(Collectors.toCollection(ArrayList::new));

        model.addAttribute("availableProducts", products);

        return "cashier/new-receipt";
    }

    /**
     * API endpoint для поиска товара по отсканированному коду
     */
    @GetMapping("/scan-product")
    @ResponseBody
    public ResponseEntity<ReceiptItemDto> scanProduct(
            @RequestParam String searchCode) {

        // The code is first passed through decodeIfNeeded, then Java-style backslash escapes are
        // turned into the characters they denote, so the lookup sees the raw code.
        searchCode = Base64Utility.decodeIfNeeded(searchCode);
        searchCode = StringEscapeUtils.unescapeJava(searchCode);

        ProductDto product = productService.getProductsByCode(searchCode);

        // An unknown code answers 404 with an empty body.
        if (product == null) {
            return ResponseEntity.notFound().build();
        }

        ReceiptItemDto item = new ReceiptItemDto();
        item.setId(product.getIncomeId());
        item.setName(product.getName());
        item.setPrice(product.getPrice());
        item.setBarcode(product.getGtin());
        item.setQuantity(1);
        item.setTotal(product.getPrice());
        // The decoded, unescaped code is sent back Base64-encoded using the platform default
        // charset, so any control characters survive the JSON round trip.
        item.setSearchCode(Base64.getEncoder().encodeToString(searchCode.getBytes()));

        System.out.printf("item: %s\n", item);

        return ResponseEntity.ok(item);
    }

    /**
     * API endpoint для проверки и добавления товара в чек
     */

    @PostMapping("/add-to-receipt")
    @ResponseBody
    public ResponseEntity<?> addToReceipt(
            @RequestBody ReceiptItemDto itemDto,
            HttpSession session) {

        try {
            // Получаем текущие товары чека из сессии
            List<ReceiptItemDto> receiptItems = getReceiptItemsFromSession(session);

            // Validation decides the outcome. A rejected item still gets a 200 response, with
            // success false, the service's message, and the unchanged count and total.
            ValidationResult validateResult = productService.processItem(itemDto);

            Map<String, Object> response = new HashMap<>();
            if(validateResult.isAllowedSale()) {
                // Добавляем товар
                receiptItems.add(itemDto);

                // Сохраняем обратно в сессию
                session.setAttribute("receiptItems", receiptItems);

                response.put("success", true);
                response.put("message", "Товар добавлен в чек");
                response.put("itemCount", receiptItems.size());
                // The total is recomputed from price × quantity of every item, not from the items'
                // own total fields.
                response.put("totalAmount", calculateTotal(receiptItems));
            } else {
                response.put("success", false);
                response.put("error", validateResult.getMessage());
                response.put("itemCount", receiptItems.size());
                response.put("totalAmount", calculateTotal(receiptItems));
            }

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Any exception, including one from validation, yields a 500. String.valueOf turns a
            // null message into "null" because Map.of rejects null values.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of(
                            "success", false,
                            "error", String.valueOf(e.getMessage())
                    ));
        }
    }

    /**
     * API endpoint для получения текущих товаров чека
     */
    @GetMapping("/get-receipt-items")
    @ResponseBody
    public ResponseEntity<List<ReceiptItemDto>> getReceiptItems(HttpSession session) {

        List<ReceiptItemDto> items = getReceiptItemsFromSession(session);
        return ResponseEntity.ok(items);
    }

    /**
     * API endpoint для создания фискального чека
     */
    @PostMapping("/finalize-receipt")
    @ResponseBody
    public ResponseEntity<?> finalizeReceipt(
            @RequestBody ReceiptForm receiptForm,
            HttpSession session) {

        try {
            // Получаем товары из формы
            List<ReceiptItemDto> items = receiptForm.getItems();

            if (items == null || items.isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(Map.of("success", false, "error", "Чек пуст"));
            }

            // The session is cleared only after createReceipt returns. If it throws, the session
            // items and the service state stay as they were.
            Receipt receipt = productService.createReceipt(receiptForm);

            // Очищаем сессию
            session.removeAttribute("receiptItems");
            productService.clearAddedDatamatrix();

            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "receiptId", receipt.getId(),
                    "message", "Чек успешно создан"));

        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("success", false, "error", String.valueOf(e.getMessage())));
        }
    }


    /**
     * API endpoint для удаления товара из чека
     */
    @DeleteMapping("/remove-item/{index}")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> removeItem(
            @PathVariable int index,
            HttpSession session) {

        List<ReceiptItemDto> items = getReceiptItemsFromSession(session);

        // An out-of-range index is ignored, and the response still reports success with the
        // current count.
        if (index >= 0 && index < items.size()) {
            // Because index is a primitive int, this calls remove(int) and removes by position,
            // not by matching an object.
            items.remove(index);
            session.setAttribute("receiptItems", items);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("totalItems", items.size());

        return ResponseEntity.ok(response);
    }

    // Вспомогательные методы
    @SuppressWarnings("unchecked")
    private List<ReceiptItemDto> getReceiptItemsFromSession(HttpSession session) {
        // A List attribute is copied, so a caller that changes the result must store it back.
        // Anything else, including null, is replaced in the session by a new empty list, which is
        // returned directly. The cast is unchecked, so the element types are not verified.
        Object sessionItems = session.getAttribute("receiptItems");

        if (sessionItems instanceof List) {
            try {
                List<ReceiptItemDto> items = (List<ReceiptItemDto>) sessionItems;
                return new ArrayList<>(items);
            } catch (ClassCastException e) {
                // Если каст не удался, создаем новый список
                List<ReceiptItemDto> newItems = new ArrayList<>();
                session.setAttribute("receiptItems", newItems);
                return newItems;
            }
        } else {
            // Если атрибут не список (или null), создаем новый
            List<ReceiptItemDto> newItems = new ArrayList<>();
            session.setAttribute("receiptItems", newItems);
            return newItems;
        }
    }

    private Double calculateTotal(List<ReceiptItemDto> items) {
        // A null price or quantity throws NullPointerException on unboxing. For example, items
        // 100.0×2 and 50.5×1 give 250.5.
        return items.stream().mapToDouble(item -> item.getPrice()*item.getQuantity()).sum();
    }

    // DTO классы
    @Data
    public static class ReceiptForm {
        private String paymentMethod;
        private String customerEmail;
        private String customerPhone;
        private List<ReceiptItemDto> items;
    }

    @Data
    public static class ReceiptItemDto {
        private Long id;
        private String name;
        private String barcode;
        private Double price;
        private Integer quantity;
        /**
         * Set to the price when an item is created with quantity 1; calculateTotal does not read
         * it.
         */
        private Double total;
        private String searchCode;  // Отсканированный код в Base64
    }
}

/*
 * Keeps items in memory by id, saving them on POST and returning them on GET, with an empty map
 * for an unknown id; the library's aspect audits each call.
 */
package com.callenor.example;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every call is audited by the library's aspect: nothing here refers to auditing.
 */
@RestController
public class ItemController {
    /**
     * ConcurrentHashMap because requests run on several threads; a POST to an existing id replaces
     * the stored item.
     */
    private final Map<String, Map<String, Object>> items = new ConcurrentHashMap<>();

    @PostMapping("/items/{id}")
    public Map<String, Object> save(@PathVariable String id, @RequestBody Map<String, Object> item) {
        items.put(id, item);
        return item;
    }

    @GetMapping("/items/{id}")
    public Map<String, Object> read(@PathVariable String id) {
        return items.getOrDefault(id, Map.of());
    }
}

package com.callenor.audit;

import com.callenor.audit.model.JsonPrinterStyle;
import com.callenor.audit.util.AuditAnnotationIntrospector;
import com.callenor.audit.util.AuditIgnore;
import com.callenor.audit.util.AuditIgnoreFilterMixin;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Builds the mappers behind every JSON the library writes or reads. Instants are written as
 * ISO-8601 text, unknown properties are ignored when reading, and members marked with either
 * AuditIgnore annotation are left out.
 */
public final class ObjectMapperFactory {
    private ObjectMapperFactory() {}

    /**
     * Leaves out properties whose field or accessor carries util.AuditIgnore.
     */
    private static final SimpleBeanPropertyFilter AUDIT_IGNORE_FILTER = new SimpleBeanPropertyFilter() {
        @Override
        protected boolean include(PropertyWriter writer) {
            return writer.getAnnotation(AuditIgnore.class) == null;
        }
    };

    public static ObjectMapper create() {
        ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setAnnotationIntrospector(new AuditAnnotationIntrospector())
                .addMixIn(Object.class, AuditIgnoreFilterMixin.class);
        objectMapper.setFilterProvider(new SimpleFilterProvider().addFilter("AuditIgnoreFilter", AUDIT_IGNORE_FILTER));
        return objectMapper;
    }

    public static ObjectWriter createWrite(JsonPrinterStyle jsonPrinterStyle) {
        ObjectMapper objectMapper = create();
        return jsonPrinterStyle == JsonPrinterStyle.PRETTY_PRINT
                ? objectMapper.writerWithDefaultPrettyPrinter()
                : objectMapper.writer();
    }
}

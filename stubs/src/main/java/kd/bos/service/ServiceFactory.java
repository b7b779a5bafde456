/*
 * Stand-in for the host platform's API (not the platform): the platform's services by their interface; one
 * with no implementation here fails.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IInteService.class, new InteServiceImpl());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No service " + type.getName());
        }
        return type.cast(service);
    }
}

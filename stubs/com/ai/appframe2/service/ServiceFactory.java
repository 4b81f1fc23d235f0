package com.ai.appframe2.service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the application framework's service factory, which no registry serves. It holds
 * only the member this library calls: getService gives one instance, kept for later calls, of the
 * class that the classpath resource services.properties names for a service interface name.
 */
public class ServiceFactory {

    private static final Map<String, Object> services = new HashMap<String, Object>();

    public static synchronized Object getService(String name) throws Exception {
        Object service = services.get(name);
        if (null == service) {
            Properties properties = new Properties();
            try (InputStream is = ServiceFactory.class.getClassLoader().getResourceAsStream("services.properties")) {
                properties.load(is);
            }
            String className = properties.getProperty(name);
            if (null == className)
                throw new IllegalArgumentException("services.properties names no class for " + name);
            service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            services.put(name, service);
        }
        return service;
    }
}

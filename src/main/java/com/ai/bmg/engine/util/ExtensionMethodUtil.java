package com.ai.bmg.engine.util;

import java.lang.reflect.Method;

public class ExtensionMethodUtil {

    /**
     * The public method of that name whose parameter types match, in order, the types in
     * paramString: comma-separated "Type name" pairs, each type by its simple or its full name. A
     * null or empty paramString means no parameters.
     */
    public static Method getClassMethod(Class clazz, String methodName, String paramString)
            throws NoSuchMethodException {
        String[] typeNames = null == paramString || paramString.trim().isEmpty() ? new String[0]
                : paramString.split(",");
        for (int i = 0; i < typeNames.length; i++)
            typeNames[i] = typeNames[i].trim().split(" ")[0];
        for (Method method : clazz.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(methodName) || types.length != typeNames.length)
                continue;
            boolean matched = true;
            for (int i = 0; i < types.length && matched; i++)
                matched = types[i].getSimpleName().equals(typeNames[i]) || types[i].getName().equals(typeNames[i]);
            if (matched)
                return method;
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName + "(" + paramString + ")");
    }
}

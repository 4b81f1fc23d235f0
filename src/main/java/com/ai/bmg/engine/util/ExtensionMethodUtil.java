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
        String[] paramPair = null == paramString || paramString.trim().isEmpty() ? new String[0]
                : paramString.split(",");
        for (Method method : clazz.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(methodName) || types.length != paramPair.length)
                continue;
            boolean matched = true;
            for (int i = 0; i < types.length && matched; i++) {
                String typeName = paramPair[i].trim().split(" ")[0];
                matched = types[i].getSimpleName().equals(typeName) || types[i].getName().equals(typeName);
            }
            if (matched)
                return method;
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName + "(" + paramString + ")");
    }
}

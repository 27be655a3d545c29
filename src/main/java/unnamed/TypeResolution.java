/*
 * Works out the parameterized form of a supertype as seen from a concrete type. It walks the class
 * hierarchy to reach that supertype's generic form, then lets Gson's resolver substitute the type
 * variables bound along the way.
 */
package unnamed;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class TypeResolution {
    /**
     * The generic form of supertype as seen from context, its type variables resolved; for
     * Map.class and HashMap<String, Integer> that is Map<String, Integer>.
     */
    public static Type supertypeOf(Type context, Class<?> rawType, Class<?> supertype) {
        return $Gson$Types.resolve(context, rawType, genericSupertype(context, rawType, supertype));
    }

    private static Type genericSupertype(Type context, Class<?> rawType, Class<?> supertype) {
        // Depth-first: interfaces are tried before the superclass, following the first one
        // assignable to supertype, and the generic form at each step becomes the context of the
        // next. If nothing matches, the raw supertype is returned.
        if (rawType == supertype) {
            return context;
        }
        Type[] interfaces = rawType.getGenericInterfaces();
        Class<?>[] rawInterfaces = rawType.getInterfaces();
        // getGenericInterfaces and getInterfaces list interfaces in the same declaration order, so
        // index i pairs each raw interface with its generic form.
        for (int i = 0; i < rawInterfaces.length; i++) {
            if (supertype.isAssignableFrom(rawInterfaces[i])) {
                return genericSupertype(interfaces[i], rawInterfaces[i], supertype);
            }
        }
        Class<?> superclass = rawType.getSuperclass();
        if (superclass != null && supertype.isAssignableFrom(superclass)) {
            return genericSupertype(rawType.getGenericSuperclass(), superclass, supertype);
        }
        return supertype;
    }
}

package unnamed;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

/**
 * Finds how to make a new instance of a requested type, maps included.
 */
public final class ConstructorLookup {
    private final ConstructorConstructor constructors =
            new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList());

    public <T> InstanceFactory<T> get(TypeToken<T> type) {
        ObjectConstructor<T> constructor = this.constructors.get(type);
        return constructor::construct;
    }
}

// Stand-in for MMOItems' type registry.
package net.Indyuce.mmoitems.manager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.Indyuce.mmoitems.api.Type;

public class TypeManager {
    private final Map<String, Type> types = new LinkedHashMap<>();

    public TypeManager(Collection<String> ids) {
        ids.forEach(id -> types.put(id, new Type(id)));
    }

    /** Null for an unknown type. */
    public Type get(String id) {
        return types.get(id);
    }
}

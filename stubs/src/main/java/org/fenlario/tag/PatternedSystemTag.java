// Stand-in for the host platform's patterned system tag: tokens on a resource, kept as
// SystemTagVO rows of the in-memory database.
package org.fenlario.tag;

import java.util.Map;

import org.fenlario.core.db.Q;

public class PatternedSystemTag {
    final String tag;
    final Class<?> resourceClass;

    public PatternedSystemTag(String tag, Class<?> resourceClass) {
        this.tag = tag;
        this.resourceClass = resourceClass;
    }

    public SystemTagCreator newSystemTagCreator(String resourceUuid) {
        return new SystemTagCreator(this, resourceUuid);
    }

    public String getTokenByResourceUuid(String resourceUuid, String token) {
        Map<String, String> tokens = Q.New(SystemTagVO.class).eq("tag", tag).eq("resourceUuid", resourceUuid)
                .select("tokens").findValue();
        return tokens == null ? null : tokens.get(token);
    }

    public String getTokenByResourceUuid(String resourceUuid, Class<?> resourceClass, String token) {
        return resourceClass == this.resourceClass ? getTokenByResourceUuid(resourceUuid, token) : null;
    }
}

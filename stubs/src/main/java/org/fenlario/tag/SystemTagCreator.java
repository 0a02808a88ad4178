// Stand-in for the host platform's system tag creator.
package org.fenlario.tag;

import java.util.Map;

import org.fenlario.core.Platform;
import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.db.Q;

public class SystemTagCreator {
    public boolean inherent;
    public boolean ignoreIfExisting;

    private final PatternedSystemTag systemTag;
    private final String resourceUuid;
    private Map<String, String> tokens;

    SystemTagCreator(PatternedSystemTag systemTag, String resourceUuid) {
        this.systemTag = systemTag;
        this.resourceUuid = resourceUuid;
    }

    public void setTagByTokens(Map<String, String> tokens) {
        this.tokens = tokens;
    }

    // one tag of a pattern per resource: it replaces the existing one unless ignoreIfExisting
    public void create() {
        String uuid = systemTag.tag + "@" + resourceUuid;
        if (ignoreIfExisting && Q.New(SystemTagVO.class).eq("uuid", uuid).select("uuid").findValue() != null) {
            return;
        }
        SystemTagVO vo = new SystemTagVO();
        vo.uuid = uuid;
        vo.tag = systemTag.tag;
        vo.resourceUuid = resourceUuid;
        vo.tokens = tokens;
        Platform.getComponentLoader().getComponent(DatabaseFacade.class).persistAndRefresh(vo);
    }
}

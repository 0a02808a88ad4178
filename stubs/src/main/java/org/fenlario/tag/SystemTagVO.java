// Stand-in for the host platform's row of a system tag: the tokens of one patterned tag on one
// resource.
package org.fenlario.tag;

import java.util.Map;

public class SystemTagVO {
    String uuid;
    String tag;
    String resourceUuid;
    Map<String, String> tokens;
}

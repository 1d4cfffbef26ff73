/*
 * Carries one access right entry from JSON, with its name, active flag, label and detail text,
 * each field bound to the JSON key in its annotation.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class UserAccess implements Serializable {
    public static final String ACCESS_RIGHT_MAP_LAYER = "Map Layer";

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "AccessRight")
    public String accessRight;

    @JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "IsActive")
    public boolean isActive;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Label")
    public String label;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Detail")
    public String detail;

    public UserAccess() {

    }

    /**
     * Stores the given url in detail; accessRight stays null and isActive false.
     */
    public UserAccess(String label, String url) {
        this();
        this.label = label;
        this.detail = url;
    }
}

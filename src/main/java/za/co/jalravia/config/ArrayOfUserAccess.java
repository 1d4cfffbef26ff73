/*
 * Holds the user's access rights parsed from a JSON array and picks map layers out of them by
 * access-right prefix.
 */
package za.co.jalravia.config;

import java.util.ArrayList;
import java.util.List;

import za.co.jalravia.domains.UserAccess;
import za.co.jalravia.utils.JSONUtil;

public class ArrayOfUserAccess {
	@JSONUtil.field (type = JSONUtil.FieldType.JSONARRAY)
	private UserAccess[] accessRights;
	
	/**
	 * Keeps active map-layer rights and drops those ending in ArcGISDynamic and those with a null
	 * right; accessRights must be non-null here.
	 */
	public List<UserAccess> getMapLayers(){
		List<UserAccess> mapLayers = new ArrayList<UserAccess>();
		
		for (UserAccess ua : accessRights){
			if (ua.accessRight != null){
				if (ua.accessRight.startsWith(UserAccess.ACCESS_RIGHT_MAP_LAYER)){
					if (ua.isActive && !ua.accessRight.endsWith("ArcGISDynamic")){
						mapLayers.add(ua);
					}
				}
			}
		}
		
		return mapLayers;
	}
	
	/**
	 * Prefers the layer labelled "Map" and otherwise takes the first one from getMapLayers; for
	 * example, layers labelled Satellite then Street give Satellite. Returns null when there are
	 * no rights or no layers.
	 */
	public UserAccess getDefaultMapLayer(){
		UserAccess ua = null;
		
		if (accessRights != null && accessRights.length > 0) {
			List<UserAccess> mapLayers = getMapLayers();
			for (UserAccess a : mapLayers) {
				if ("Map".equals(a.label)) {
					ua = a;
					break;
				}
			}

			if (ua == null && mapLayers.size() > 0) {
				ua = mapLayers.get(0);
			}
		}
		
		return ua;
	}
	
	/**
	 * Unlike getMapLayers, inactive and ArcGISDynamic layers can match here; entries with a null
	 * access right are skipped, map layers with a null label throw.
	 */
	public UserAccess getMapLayer(CharSequence label){
		UserAccess retval = null;
		
		if (accessRights != null && accessRights.length > 0){
			for (UserAccess ua : accessRights){
				if (ua.accessRight != null && ua.accessRight.startsWith(UserAccess.ACCESS_RIGHT_MAP_LAYER)) {
                    if (ua.label.equals(label)) {
                        retval = ua;
                        break;
                    }
				}
			}
		}
		
		return retval;
	}
}

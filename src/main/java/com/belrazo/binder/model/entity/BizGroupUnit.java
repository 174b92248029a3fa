/*
 * Represents an organization unit whose child units are fetched with a RETRIEVE_LIST request and
 * collected into a cached list that later calls reuse and extend. A returned id is added only when
 * findSubUnit finds no child with that id, so repeated calls do not duplicate children. Children
 * are never removed. getParent builds a new handle from the parent id property.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BizGroupUnit extends EntityBase {
    /**
     * Created on the first getSubUnits call. The same list instance is returned and extended on
     * every later call.
     */
    private List<BizGroupUnit> subUnits;

    /**
     * Linear scan comparing entity ids. It returns null when the list is null or empty.
     */
    private BizGroupUnit findSubUnit(String id) {
        if (this.subUnits == null || this.subUnits.isEmpty()) return null;

        for (BizGroupUnit unit : this.subUnits) {
            if (StringUtils.equals(unit.getId(), id)) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Reads the "id" stored property, which is separate from the entity id returned by getId().
     */
    public String getUnitId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public List<BizGroupUnit> getSubUnits() {
        if (subUnits == null) {
            this.subUnits = new ArrayList<BizGroupUnit>();
        }

        final String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(this.getObjectId());
        req.setItemId(super.getId());
        req.addDataItem("property", "org_units");

        final MxBinderSdk binderSdk = this.mBinderSdk;
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String strCookie) {

                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = jsonResponse.getDatas();
                    if (data != null) {
                        List<JsonResponseData> list = data.datasWithKey("org_units");
                        for (JsonResponseData e : list) {
                            String id = e.stringValueWithKey("id");
                            // Ids that are already present are skipped, so the existing handle is
                            // kept and not duplicated.
                            BizGroupUnit unit = findSubUnit(id);
                            if(unit == null) {
                                BizGroupUnit subUnit = new BizGroupUnit();
                                subUnit.setObjectId(BizGroupUnit.this.getObjectId());
                                subUnit.setId(id);
                                subUnits.add(subUnit);
                            }
                        }
                    }
                }
            }
        });

        return subUnits;
    }

    /**
     * Builds a new handle on every call from whatever getProperty returns for "parent", without
     * checking for an empty id.
     */
    public BizGroupUnit getParent() {
        String parentId = super.getProperty("parent");
        BizGroupUnit parent = new BizGroupUnit();
        parent.setObjectId(this.getObjectId());
        parent.setId(parentId);
        return parent;
    }

    public float getOrderNumber() {
        // A missing order_number becomes Float.MAX_VALUE, which places such units last in an
        // ascending sort.
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}

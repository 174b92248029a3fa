/*
 * Checklist entity whose creator and tasks are built as fresh handles from stored ids on every
 * call, each tied to this checklist's object id.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BinderChecklist extends EntityBase {

    /**
     * Returns null when checklist_creator is empty.
     */
    public BinderMember getCreator() {
        String createid = super.getProperty("checklist_creator");
        BinderMember member = null;
        if (!StringUtils.isEmpty(createid)) {
            member = new BinderMember();
            member.setId(createid);
            member.setObjectId(mObjectId);
        }
        return member;
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Returns an empty list rather than null when the tasks property is absent; task order follows
     * the stored id array.
     */
    public List<ChecklistTask> getTasks() {

        List<ChecklistTask> ret = new ArrayList<ChecklistTask>();

        ArrayList<String> list = super.getPropertyStringArrayValue("tasks");
        if (list != null) {
            Iterator<String> i = list.iterator();
            while (i.hasNext()) {
                String tmpId = i.next();
                EntityBase tmpPage = new ChecklistTask();
                tmpPage.setId(tmpId);
                tmpPage.setObjectId(mObjectId);
                ret.add((ChecklistTask) tmpPage);
            }
        }
        return ret;
    }
}

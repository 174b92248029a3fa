/*
 * Reads a checklist template's name, creator and task list from stored properties.
 */
package com.belrazo.binder.model.entity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChecklistTemplate extends  EntityBase{

    public ChecklistTemplate(){}

    public String getName(){
        return super.getProperty("name");
    }

    /**
     * Builds a new member handle on every call, with no caching. It returns null when
     * "checklist_creator" is empty.
     */
    public BinderMember getCreator(){

        BinderMember member = null;

        String checklistCreatorID = super.getProperty("checklist_creator");
        if (!StringUtils.isEmpty(checklistCreatorID)){
            member = new BinderMember();
            member.setId(checklistCreatorID);
            member.setObjectId(mObjectId);
        }

        return member;
    }

    /**
     * Returns the "tasks" string array exactly as getPropertyStringArrayValue gives it.
     */
    public List<String> getTasks(){
        return super.getPropertyStringArrayValue("tasks");
    }
}

/*
 * Plain bean holding a type, a text of mo ids, the time it was added and the operating user, each
 * with a getter and a setter.
 */
package com.ai.toptea.sysm.pm;

import java.sql.Timestamp;

public class ForbidenTypeInfo {
    /**
     * The String fields start as empty strings rather than null; addDate stays null until set.
     */
    private String type = "";
    private String moIds = "";
    private Timestamp addDate;
    private String operUser = "";

    public Timestamp getAddDate() {
        return addDate;
    }

    public void setAddDate(Timestamp addDate) {
        this.addDate = addDate;
    }

    public String getMoIds() {
        return moIds;
    }

    public void setMoIds(String moIds) {
        this.moIds = moIds;
    }

    public String getOperUser() {
        return operUser;
    }

    public void setOperUser(String operUser) {
        this.operUser = operUser;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

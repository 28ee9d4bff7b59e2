package com.melvavan.client.models.protocols;

import java.io.Serializable;

/**
 * Serializable profile record. gender holds one of the GENDER_ constants below.
 */
public class BasicProfile implements Serializable {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_UNKNOWN = 3;
    public String realName;
    public String city;
    public String province;
    public String country;
    public String hospital;
    public String post;
    public String selfDescription;
    public int    gender;
    public int    departmentId;
    
    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o != null && o instanceof BasicProfile) {
            BasicProfile that = (BasicProfile) o;
            // Every string field of this object is compared with equals, so each must be non-null
            // here. gender and departmentId compare by value.
            if ((this.realName.equals(that.realName)) &&
                (this.country.equals(that.country)) &&
                (this.province.equals(that.province)) && 
                (this.city.equals(that.city)) &&
                (this.hospital.equals(that.hospital)) &&
                (this.post.equals(that.post)) &&
                (this.selfDescription.equals(that.selfDescription)) &&
                (this.gender == that.gender) &&
                (this.departmentId == that.departmentId)) {
                res = true;
            }
        }
        return res;
    }
}

/*
 * Holds a user's basic profile in public, serializable fields and compares two profiles field by
 * field. Two profiles are equal only when every string field matches null-safely and gender and
 * departmentId hold the same values.
 */
package com.melvavan.client.models.protocols;

import android.text.TextUtils;

import java.io.Serializable;

public class BasicProfile implements Serializable {
    /**
     * Codes meant for the gender field; nothing in this class checks that gender holds one of
     * them.
     */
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
        // Starts false, so a null argument or an object that is not a BasicProfile returns false
        // without any field being read.
        boolean res = false;
        if (o != null && o instanceof BasicProfile) {
            BasicProfile that = (BasicProfile) o;
            // String fields compare null-safely, so an unset field equals only an unset one.
            // gender and departmentId compare by value.
            if (TextUtils.equals(this.realName, that.realName) &&
                TextUtils.equals(this.country, that.country) &&
                TextUtils.equals(this.province, that.province) &&
                TextUtils.equals(this.city, that.city) &&
                TextUtils.equals(this.hospital, that.hospital) &&
                TextUtils.equals(this.post, that.post) &&
                TextUtils.equals(this.selfDescription, that.selfDescription) &&
                (this.gender == that.gender) &&
                (this.departmentId == that.departmentId)) {
                res = true;
            }
        }
        return res;
    }
}

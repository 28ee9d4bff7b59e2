/*
 * Holds a user's profile as public mutable fields, with the avata kept as a RemoteFileInfo and
 * gender as an int; the class declares three constants, valued 1 to 3, for that gender field.
 */
package com.melvavan.client.models.protocols;

public class UserProfile {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_UNKNOWN = 3;

    public String mobileNumber;
    public String email;
    public int gender;
    public String realName;
    public String country;
    public String province;
    public String city;
    public String hospital;
    public int departmentId;
    public String post;
    public String selfDescription;
    public int historicalSessionNum;
    public int salonNum;
    public int following;
    public RemoteFileInfo avataFile;
    public String antiQuestion;

    public UserProfile() {}
}

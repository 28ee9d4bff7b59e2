/*
 * Plain data holder for a video's gender code, two dates, frame rate and modality, with constants
 * for the gender codes.
 */
package com.melvavan.client.models;

import java.util.Date;

public class VideoAttributes {
    public int gender; // 1--male, 2--female, 3--unknown
    public Date imageDate;
    public Date patientDob;
    public int frameRate;
    public String modality;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_UNKNOWN = 3;
}

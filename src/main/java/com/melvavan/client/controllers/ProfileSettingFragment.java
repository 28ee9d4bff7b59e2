/*
 * Presents a profile editing form and converts between it and the profile model objects. The
 * country, province, city and hospital spinners cascade: each selection listener fills or hides
 * the next one. The hospital list is read from an XML resource by parseArray, using a city index
 * summed across provinces. An avatar comes from the camera or the gallery, goes through
 * ImageCropActivity, and the cropped path is kept in avataFilePath. updateCurrentProfile writes a
 * UserProfile into the fields, and getProfile validates them and reads them back, or returns null;
 * on recreation the unvalidated form, avatar path and camera file go through the Bundle and are
 * copied back onto the ProfileManager user profile.
 */
package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.ChineseCitiesInformation;
import com.melvavan.client.models.CountryCodeInformation;
import com.melvavan.client.models.PathManager;
import com.melvavan.client.models.ProfileManager;
import com.melvavan.client.models.protocols.BasicProfile;
import com.melvavan.client.models.protocols.RemoteFileInfo;
import com.melvavan.client.models.protocols.UserProfile;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.utils.FileUtils;
import com.melvavan.client.views.DToast;
import com.melvavan.client.views.ItemListDialog;
import com.melvavan.client.views.NoDefaultSpinner;
import com.melvavan.client.views.RemoteImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A fragment show the view that perform profile setting.
 */
public class ProfileSettingFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct from each other.
     */
    private static final int TAKE_PIC_ACTION_CODE = 1;  // Activity result code
    private static final int PICK_PIC_ACTION_CODE = 2;  // Activity result code
    private static final int CROP_IMAGE_ACTION_CODE = 3;  // Activity result code

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; both sides must
     * use the same constants.
     */
    private static final String SAVED_PARAM_PROFILE = "profile";
    private static final String SAVED_PARAM_AVATA_PATH = "avata_path";
    private static final String SAVED_PARAM_TAKEN_FILE = "taken_file";
    
    private NoDefaultSpinner genderSpinner;
    private NoDefaultSpinner countrySpinner;
    private NoDefaultSpinner provinceSpinner;
    private NoDefaultSpinner citySpinner;
    private NoDefaultSpinner hospitalSpinner;
    private EditText fNameEditText, lNameEditText, hospitalEditText, postEditText,  descriptionEditText;
    private NoDefaultSpinner specialtySpinner;
    private RemoteImageView avataSettingView;
    /**
     * Path of the last image returned by ImageCropActivity; null until a crop succeeds or a saved
     * state restores one.
     */
    private String avataFilePath;
    /**
     * Target file handed to the camera app. It is kept in a field and in the saved state because
     * the result arrives later in onActivityResult, possibly after this fragment was recreated.
     */
    private File photoTaken;

    /**
     * Null when no avatar has been cropped in this form.
     */
    public String getAvataFilePath() {
        return avataFilePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_setting, container, false);
        genderSpinner = (NoDefaultSpinner) view.findViewById(R.id.gender_spinner);
        countrySpinner = (NoDefaultSpinner) view.findViewById(R.id.country_spinner);
        provinceSpinner = (NoDefaultSpinner) view.findViewById(R.id.province_spinner);
        citySpinner = (NoDefaultSpinner) view.findViewById(R.id.city_spinner);
        hospitalSpinner = (NoDefaultSpinner) view.findViewById(R.id.hospital_spinner);
        fNameEditText = (EditText) view.findViewById(R.id.fname_edit_text);
        lNameEditText = (EditText) view.findViewById(R.id.lname_edit_text);
        hospitalEditText = (EditText) view.findViewById(R.id.hospital_edit_text);
        postEditText = (EditText) view.findViewById(R.id.post_edit_text);
        descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);
        specialtySpinner = (NoDefaultSpinner) view.findViewById(R.id.specialty_spinner);
        avataSettingView = (RemoteImageView) view.findViewById(R.id.avata_setting_view);

        // Initialize UI
        String[] genders = { getString(R.string.gender_male), getString(R.string.gender_female) };
        genderSpinner.setContentList(genders);
        
        // Index 0 of this list is treated below as the country whose provinces and cities come
        // from ChineseCitiesInformation; every other index uses the free-text hospital field.
        countrySpinner.setContentList(CountryCodeInformation.countryName);
        
        countrySpinner.setOnSelectionChangeListener(new NoDefaultSpinner.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selection) {
                DLog.operationRecord(ProfileSettingFragment.this, "Select Country [" + selection + "]");
                // The first country shows the province chain and the post field. Any other country
                // hides them and clears the post text and province selection, so stale post text
                // is not saved. A negative selection changes nothing.
                if (selection == 0) {
                    provinceSpinner.setContentList(ChineseCitiesInformation.provinces);
                    provinceSpinner.setVisibility(View.VISIBLE);
                    postEditText.setVisibility(View.VISIBLE);
                    hospitalEditText.setVisibility(View.GONE);
                } else if (selection > 0) {
                    provinceSpinner.setVisibility(View.GONE);
                    postEditText.setVisibility(View.GONE);
                    postEditText.setText("");
                    provinceSpinner.setCurrentSelectedIndex(-1);
                    
                    hospitalEditText.setVisibility(View.VISIBLE);
                }
            }
        });
        
        provinceSpinner.setOnSelectionChangeListener(new NoDefaultSpinner.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selection) {
                DLog.operationRecord(ProfileSettingFragment.this, "Select Province [" + selection + "]");
                // The city is reset first so that an index chosen under the previous province does
                // not outlive the list it belonged to.
                citySpinner.setCurrentSelectedIndex(-1);
                if (selection >= 0) {
                    citySpinner.setContentList(ChineseCitiesInformation.cities[selection]);
                    citySpinner.setVisibility(View.VISIBLE);
                } else {
                    citySpinner.setVisibility(View.GONE);
                }
            }
        });
        
        citySpinner.setOnSelectionChangeListener(new NoDefaultSpinner.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selection) {
                DLog.operationRecord(ProfileSettingFragment.this, "Select City [" + selection + "]");
                hospitalSpinner.setCurrentSelectedIndex(-1);
                if (selection >= 0) {
                    // Hospitals are listed per city in one flat sequence, so the overall city
                    // index is the number of cities in all earlier provinces plus this selection.
                    // For example, with 3 cities in province 0 and 5 in province 1, city 1 of
                    // province 2 gives 3 + 5 + 1 = 9.
                    int index = 0;
                    for (int i = 0; i < provinceSpinner.getCurrentSelectedIndex(); i++) {
                        index += ChineseCitiesInformation.cities[i].length;
                    }
                    index += selection;
                    hospitalSpinner.setContentList(parseArray(index));
                    hospitalSpinner.setVisibility(View.VISIBLE);
                } else {
                    hospitalSpinner.setVisibility(View.GONE);
                }
            }
        });
        
        // Specialty index i corresponds to departmentId i + 1 in getProfileAllowEmpty and
        // updateCurrentProfile.
        specialtySpinner.setContentList(getResources().getStringArray(R.array.specialalities));
        
        view.findViewById(R.id.avata_setting_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(ProfileSettingFragment.this, "Click avata setting frame");
                
                String[] strings = {
                        getResources().getString(R.string.action_take_picture),
                        getResources().getString(R.string.action_from_gallery)
                };

                ItemListDialog itemListDialog = new ItemListDialog(getActivity());
                itemListDialog.setTitle(R.string.select_picture);
                itemListDialog.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_on_list_dialog, strings),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DLog.operationRecord(ProfileSettingFragment.this, "Select list [" + which + "]");
                        
                        // Select picture from gallery or camera
                        if (which == 1) {  // from gallery
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                            photoPickerIntent.setType("image/*");
                            startActivityForResult(photoPickerIntent, PICK_PIC_ACTION_CODE);
                        } else if (which == 0) {  // from camera
                            // Before capture picture, check if have SD card
                            try {
                                // The temporary file is created only to reserve a path on external
                                // storage, then deleted so that just its path is handed to the
                                // camera. Any exception here ends with a toast and no camera
                                // launch.
                                photoTaken = PathManager.getInstance()
                                        .createTemporaryFileExternalStorage("picture", ".jpg");
                                photoTaken.delete();
                            } catch (Exception e) {
                                DToast.showToast(getActivity(),
                                        getResources().getString(R.string.error_sd_card),
                                        Toast.LENGTH_LONG);
                                return;
                            }
                            
                            // Launch camera activity
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full image to photoTaken's path, and the
                            // result handling crops from that path rather than from the returned
                            // intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTaken));
                            startActivityForResult(intent, TAKE_PIC_ACTION_CODE);
                        }
                    }});
                itemListDialog.show();
            }
        });
        
        SoftKeyboardHelper.setupKeyboardHandler(view);
        
        // Restore the layout from last instance
        if (savedInstanceState != null) {
            // The avatar path and camera file are restored first, so a camera or crop result
            // arriving after recreation still finds them.
            avataFilePath = savedInstanceState.getString(SAVED_PARAM_AVATA_PATH);
            photoTaken = (File) savedInstanceState.getSerializable(SAVED_PARAM_TAKEN_FILE);
            
            // The saved values are written onto the profile object returned by ProfileManager and
            // then displayed; fields that BasicProfile does not carry keep that object's values.
            UserProfile userProfile = ProfileManager.getInstance().getUserProfile();
            BasicProfile savedProfile = 
                    (BasicProfile) savedInstanceState.getSerializable(SAVED_PARAM_PROFILE);
            userProfile.realName = savedProfile.realName;
            userProfile.gender = savedProfile.gender;
            userProfile.country = savedProfile.country;
            userProfile.province = savedProfile.province;
            userProfile.city = savedProfile.city;
            userProfile.hospital = savedProfile.hospital;
            userProfile.post = savedProfile.post;
            userProfile.selfDescription = savedProfile.selfDescription;
            userProfile.departmentId = savedProfile.departmentId;
            // With a cropped avatar pending, the avatar info is replaced by a new RemoteFileInfo.
            // The earlier remote file info is then no longer what updateCurrentProfile checks
            // before loading a remote image over the local one.
            if (avataFilePath != null) {
                userProfile.avataFile = new RemoteFileInfo();
                avataSettingView.setImageFilePath(avataFilePath);
            }
            updateCurrentProfile(userProfile);
        }
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // The profile is stored without validation so that partly filled forms survive recreation.
        outState.putSerializable(SAVED_PARAM_PROFILE, getProfileAllowEmpty());
        outState.putString(SAVED_PARAM_AVATA_PATH, avataFilePath);
        outState.putSerializable(SAVED_PARAM_TAKEN_FILE, photoTaken);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Update ui accroding to current user profile.
     * <code>userProfile</code> should NOT be null, or else {@link NullPointerException} may throw.
     * @param userProfile
     */
    public void updateCurrentProfile(UserProfile userProfile) {
        // First and last name are joined with "$$", as written by getProfileAllowEmpty; empty parts
        // are kept. With only one part it goes to the last name field.
        String[] names = userProfile.realName.split("\\$\\$", -1);
        if (names.length >= 2) {
            fNameEditText.setText(names[0]);
            lNameEditText.setText(names[1]);
        } else if (names.length > 0) {
            lNameEditText.setText(names[0]);
        }
        
        // Gender code 1 selects the first spinner item and 2 the second. Any other code, including
        // the 3 written when nothing is chosen, shows no selection.
        switch (userProfile.gender) {
        case 1:
            genderSpinner.setCurrentSelectedIndex(0);
            break;
        case 2:
            genderSpinner.setCurrentSelectedIndex(1);
            break;
        default:
            genderSpinner.setCurrentSelectedIndex(-1);
            break;
        }
        
        // An unmatched country name is shown as spinner text with no index, which validateInput
        // accepts unless it equals the country placeholder label.
        countrySpinner.setIndexAccordingtoItem(userProfile.country);
        if (countrySpinner.getCurrentSelectedIndex() < 0)
            countrySpinner.setText(userProfile.country);
        
        // The layout is chosen by whether a province is stored, not by the country index;
        // getProfileAllowEmpty writes an empty province for every country except the first.
        if (userProfile.province.isEmpty()) {  // Not chinese
            hospitalEditText.setVisibility(View.VISIBLE);
            hospitalEditText.setText(userProfile.hospital);
            
            provinceSpinner.setVisibility(View.GONE);
            citySpinner.setVisibility(View.GONE);
            hospitalSpinner.setVisibility(View.GONE);
        } else {  // Chinese
            // These are set in province, city, hospital order, the same order in which the
            // selection listeners build each next list. The province uses a prefix match, while
            // city and hospital need an exact item.
            provinceSpinner.setVisibility(View.VISIBLE);
            provinceSpinner.setIndexStartsWithItem(userProfile.province);
            citySpinner.setVisibility(View.VISIBLE);
            citySpinner.setIndexAccordingtoItem(userProfile.city);
            hospitalSpinner.setVisibility(View.VISIBLE);
            hospitalSpinner.setIndexAccordingtoItem(userProfile.hospital);
            // A hospital not in the list is kept as free text, as for the country.
            if (hospitalSpinner.getCurrentSelectedIndex() < 0) {
                hospitalSpinner.setText(userProfile.hospital);
            }
            hospitalEditText.setVisibility(View.GONE);
        }
        
        // departmentId 0, written when no specialty is chosen, becomes index -1, which means no
        // selection.
        specialtySpinner.setCurrentSelectedIndex(userProfile.departmentId - 1);
        postEditText.setText(userProfile.post);
        descriptionEditText.setText(userProfile.selfDescription);
        
        // A remote avatar is loaded only for a positive fid; otherwise the view keeps what it
        // already shows, such as a restored local file.
        if (userProfile.avataFile.fid > 0) {
            avataSettingView.setRemoteSource(userProfile.avataFile.fid, userProfile.avataFile.fileSize);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (TAKE_PIC_ACTION_CODE == requestCode) {  // Picture has been taken
            if (Activity.RESULT_OK == resultCode) {
                // Uses the path recorded before launch, because EXTRA_OUTPUT was set and the data
                // intent is not read.
                startCropingImage(photoTaken.getAbsolutePath());
            }
        } else if (PICK_PIC_ACTION_CODE == requestCode) {  // File Selected
            if (resultCode == Activity.RESULT_OK) {
                // The gallery returns a content URI, and its MediaStore DATA column gives the file
                // path that the crop activity needs.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // No cursor, no row or no path column means the path could not be resolved; the user
                // is told and no crop starts.
                String filePath = FileUtils.firstString(cursor, filePathColumn[0]);
                if (filePath == null) {
                    DToast.showToast(getActivity(),
                            getString(R.string.select_file_failed_prompt),
                            Toast.LENGTH_LONG);
                } else {
                    startCropingImage(filePath);
                }
            }
        } else if (CROP_IMAGE_ACTION_CODE == requestCode) {  // Picture has been cropped
            if (resultCode == Activity.RESULT_OK) {
                // "dst_file_path" here and "src_file_path" in startCropingImage are the extras
                // exchanged with ImageCropActivity. Results with other request codes, and non-OK
                // results, are ignored.
                avataFilePath = data.getStringExtra("dst_file_path");
                avataSettingView.setImageFilePath(avataFilePath);
            }
        }
    }
    
    /**
     * Every picture, whether from the camera or the gallery, goes through this crop step, and only
     * its result sets avataFilePath.
     */
    private void startCropingImage(String srcFileName) {
        Intent intent = new Intent(getActivity(), ImageCropActivity.class);
        intent.putExtra("src_file_path", srcFileName);
        startActivityForResult(intent, CROP_IMAGE_ACTION_CODE);
    }
    
    /**
     * Collects the hospital names of the city at the given overall index from the hospitals XML.
     */
    private String[] parseArray(int indexOfCity) {
        ArrayList<String> strList = new ArrayList<String>();
        XmlResourceParser xrp = getResources().getXml(R.xml.hospitals);
        // status tracks element depth: it rises by 1 on each start tag and falls by 1 on each end
        // tag. Text at depth 3 is a hospital entry, and each end tag seen at depth 2 closes one
        // city.
        int status = 0;

        try {
            while(xrp.next() != XmlResourceParser.END_DOCUMENT) {
                switch (xrp.getEventType()) {
                case XmlResourceParser.START_TAG:
                    status++;
                    break;
                case XmlResourceParser.TEXT:
                    // Text is collected only while indexOfCity has counted down to 0, that is,
                    // inside the requested city. Once that city closes, the counter goes negative
                    // and later text is skipped. For index 2, the hospitals of the third depth-2
                    // element are returned.
                    if (indexOfCity == 0 && status == 3)
                        strList.add(xrp.getText());
                    break;
                case XmlResourceParser.END_TAG:
                    if (status == 2)
                        --indexOfCity;
                    status--;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse or read error, the names collected so far are returned, possibly none;
            // the parser is closed either way.
            e.printStackTrace();
        } finally {
            xrp.close();
        }
        return strList.toArray(new String[strList.size()]);
    }
    
    /**
     * Reads the form into a BasicProfile without any checks. It is used both for saving state and,
     * after validateInput, by getProfile.
     */
    private BasicProfile getProfileAllowEmpty() {
        BasicProfile userProfile = new BasicProfile();
        userProfile.realName = fNameEditText.getText().toString();
        // The names are always joined with "$$", so an empty first name gives "$$last", which
        // updateCurrentProfile splits back into an empty first name and the last name.
        userProfile.realName += "$$" + lNameEditText.getText().toString();
        switch (genderSpinner.getCurrentSelectedIndex()) {
        case 0:
            userProfile.gender = 1;
            break;
        case 1:
            userProfile.gender = 2;
            break;
        default:
            // 3 marks that no gender was chosen.
            userProfile.gender = 3;
            break;
        }
        // The country is taken as the spinner's text, so placeholder or unmatched text is stored
        // as it is.
        userProfile.country = countrySpinner.getText().toString();
        // The province, city and hospital spinners are read only for the first country. For the
        // others, province and city are empty, which updateCurrentProfile uses to choose the
        // layout.
        if (countrySpinner.getCurrentSelectedIndex() == 0) {
            userProfile.province = provinceSpinner.getText().toString();
            userProfile.city = citySpinner.getText().toString();
            userProfile.hospital = hospitalSpinner.getText().toString();
        } else {
            userProfile.province = "";
            userProfile.city = "";
            userProfile.hospital = hospitalEditText.getText().toString();
        }
        // No specialty chosen gives -1 + 1 = 0.
        userProfile.departmentId = specialtySpinner.getCurrentSelectedIndex() + 1;
        userProfile.post = postEditText.getText().toString();
        userProfile.selfDescription = descriptionEditText.getText().toString();
        return userProfile;
    }
    
    /**
     * Returns null when any required field is missing; the offending fields are then marked on
     * screen.
     */
    public BasicProfile getProfile() {
        if (!validateInput()) {
            return null;
        }
        
        return getProfileAllowEmpty();
    }
    
    /**
     * Every check runs without stopping at the first failure, so all invalid fields are marked at
     * once. Blank means empty after removing all whitespace. An empty error string marks a spinner
     * without a message.
     */
    private boolean validateInput() {
        boolean isSuccess = true;
        
        if (fNameEditText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
            fNameEditText.setError(getString(R.string.error_field_required));
            isSuccess = false;
        } else 
            fNameEditText.setError(null);
        if (lNameEditText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
            lNameEditText.setError(getString(R.string.error_field_required));
            isSuccess = false;
        } else 
            lNameEditText.setError(null);
        // Errors from a previous call are cleared first; the name and specialty errors are cleared
        // in their own branches.
        countrySpinner.setError(null);
        provinceSpinner.setError(null);
        citySpinner.setError(null);
        hospitalEditText.setError(null);
        hospitalSpinner.setError(null);
        genderSpinner.setError(null);

        // A country counts as missing only when nothing is selected and the text is still the
        // placeholder label, so unmatched text restored by updateCurrentProfile passes.
        if (countrySpinner.getCurrentSelectedIndex() == -1
                && countrySpinner.getText().toString().equals(getString(R.string.label_country))) {
            isSuccess = false;
            countrySpinner.setError("");
        } else if (countrySpinner.getCurrentSelectedIndex() == 0) {
            if (provinceSpinner.getCurrentSelectedIndex() == -1) {
                isSuccess = false;
                provinceSpinner.setError("");
            } else if (citySpinner.getCurrentSelectedIndex() == -1) {
                isSuccess = false;
                citySpinner.setError("");
            } else if (hospitalSpinner.getCurrentSelectedIndex() == -1
                    && hospitalSpinner.getText().toString().equals(getString(R.string.label_hospital))) {
                isSuccess = false;
                hospitalSpinner.setError("");
            }
        } else if (hospitalEditText.getText().toString().replaceAll("\\s*", "").isEmpty()) {
            isSuccess = false;
            hospitalEditText.setError(getString(R.string.error_field_required));
        }
        
        if (genderSpinner.getCurrentSelectedIndex() == -1) {
            isSuccess = false;
            genderSpinner.setError("");
        }
        if (specialtySpinner.getCurrentSelectedIndex() == -1) {
            isSuccess = false;
            specialtySpinner.setError("");
        } else
            specialtySpinner.setError(null);
        
        return isSuccess;
    }
}

package com.melvavan.client.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melvavan.client.R;
import com.melvavan.client.models.CountryCodeInformation;
import com.melvavan.client.models.protocols.CheckMobilesRegistedTask;
import com.melvavan.client.models.protocols.RecommendSalonTask;
import com.melvavan.client.utils.DLog;
import com.melvavan.client.views.DToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick phone contacts or type a number and opens an SMS composer recommending the
 * salon to them. Numbers that belong to known users also get an in-app recommendation.
 */
public class PhoneRecommendFragment extends Fragment {
   private ParamProvider paramProvider;
   private EditText phoneNumberEditor;
   private CheckBox phoneNumberEditCheck;
   private ListView contactListView;
   /**
    * Numbers of the rows in contactListView, by position.
    */
   private final List<String> contactNumbers = new ArrayList<String>();

   private WaitingDialog waitingDialog;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         paramProvider = (ParamProvider) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString()
               + " must implement ParamProvider");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_phone_recommend,
            container, false);

      phoneNumberEditor = (EditText) view.findViewById(R.id.phone_number_editor);
      phoneNumberEditCheck = (CheckBox) view.findViewById(R.id.phone_number_edit_check);
      // Typing a number checks it; the user may uncheck it to leave it out.
      phoneNumberEditor.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            phoneNumberEditCheck.setChecked(s.length() > 0);
         }
      });

      contactListView = (ListView) view.findViewById(R.id.contact_list_view);
      contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      loadContacts();
      return view;
   }

   /**
    * Fills the list with every contact phone number, shown as name and number.
    */
   private void loadContacts() {
      List<String> labels = new LinkedList<String>();
      contactNumbers.clear();
      Cursor cursor = getActivity().getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                  ContactsContract.CommonDataKinds.Phone.NUMBER},
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
      if (cursor != null) {
         while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String number = cursor.getString(1);
            if (number != null) {
               labels.add((name == null ? "" : name + "  ") + number);
               contactNumbers.add(number);
            }
         }
         cursor.close();
      }
      contactListView.setAdapter(new ArrayAdapter<String>(getActivity(),
            R.layout.view_contact_list_item, R.id.contact_name_view, labels));
   }

   public void attemptRecommend() {
      // The views are null until onCreateView runs, so a "loading" toast is shown instead.
      if (phoneNumberEditor == null) {
         DToast.showToast(getActivity(), R.string.remind_loading, Toast.LENGTH_LONG);
      } else {
         phoneNumberEditor.setError(null);

         List<String> numbers = new LinkedList<String>();
         SparseBooleanArray checked = contactListView.getCheckedItemPositions();
         for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
               numbers.add(contactNumbers.get(checked.keyAt(i)));
            }
         }

         String typed = phoneNumberEditor.getText().toString().replaceAll("[\\s-]", "");
         boolean useTyped = phoneNumberEditCheck.isChecked() && !typed.isEmpty();
         // Without "+" the typed number must be a mobile of the first country code.
         if (useTyped && !typed.matches("\\+\\d+|1\\d{10}")) {
            phoneNumberEditor.setError(getString(R.string.error_phone_number_format));
            phoneNumberEditor.requestFocus();
         } else {
            if (useTyped) {
               numbers.add(typed);
            }
            if (numbers.isEmpty()) {
               DToast.showToast(getActivity(), R.string.remind_select_number, Toast.LENGTH_LONG);
            } else {
               doRecommend(numbers);
            }
         }
      }
   }

   private void doRecommend(final List<String> numbers) {
      List<String> mobiles = new LinkedList<String>();
      for (String number : numbers) {
         mobiles.add(toMobileAccount(number));
      }

      final CheckMobilesRegistedTask checkMobilesRegistedTask = new CheckMobilesRegistedTask();

      waitingDialog = new WaitingDialog(getActivity());
      waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            checkMobilesRegistedTask.cancel();
         }
      });
      waitingDialog.show();
      checkMobilesRegistedTask.execute(mobiles, new CheckMobilesRegistedTask.ResponseHandler() {
         @Override
         public void onSuccess(Map<Integer, String> registedMobiles) {
            // A null activity means the fragment was detached before the reply, so the result
            // is dropped.
            if (getActivity() != null) {
               waitingDialog.dismiss();
               // Registered users are also recommended in the app. The SMS composer opens in
               // either case.
               if (!registedMobiles.isEmpty()) {
                  recommendWithMelvavan(new LinkedList<Integer>(registedMobiles.keySet()));
               }
               recommendWithSms(numbers);
            }
         }

         @Override
         public void onFailure() {
            if (getActivity() != null) {
               waitingDialog.dismiss();
               DToast.showToast(getActivity(), R.string.fail_to_load_remote, Toast.LENGTH_LONG);
            }
         }
      });
   }

   /**
    * Accounts are the country code and the number in digits, as signup stores them. A number
    * without "+" is a mobile of the first country code.
    */
   private static String toMobileAccount(String number) {
      String digits = number.replaceAll("\\D", "");
      if (!number.trim().startsWith("+") && digits.length() == 11 && digits.startsWith("1")) {
         digits = CountryCodeInformation.countryCode[0] + digits;
      }
      return digits;
   }

   private void recommendWithSms(List<String> numbers) {
      List<String> recipients = new LinkedList<String>();
      for (String number : numbers) {
         recipients.add(number.replaceAll("[^+\\d]", ""));
      }
      try {
         Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
               Uri.parse("smsto:" + TextUtils.join(";", recipients)));
         smsIntent.putExtra("sms_body",
               String.format(getString(R.string.send_recommend_msg_format),
                     paramProvider.getSalonName()));
         // The host finishes only after the SMS app is launched. With no SMS app it stays open
         // and shows a toast.
         startActivity(smsIntent);
         getActivity().finish();
      } catch (ActivityNotFoundException ex) {
         DToast.showToast(getActivity(), R.string.cannot_send_sms, Toast.LENGTH_LONG);
      }
   }

   private void recommendWithMelvavan(List<Integer> drnoList) {
      RecommendSalonTask recommendSalonTask = new RecommendSalonTask();
      // The result is only logged; alreadyInMembers is not used.
      recommendSalonTask.execute(paramProvider.getSalonID(), drnoList, new RecommendSalonTask.ResponseHandler() {
         @Override
         public void onSuccess(List<Integer> alreadyInMembers) {
            DLog.info(PhoneRecommendFragment.this, "recommendSalonTask succeed");
         }

         @Override
         public void onFailure() {
            DLog.info(PhoneRecommendFragment.this, "recommendSalonTask failure");
         }
      });
   }

   public interface ParamProvider {
      int getSalonID();

      String getSalonName();
   }
}

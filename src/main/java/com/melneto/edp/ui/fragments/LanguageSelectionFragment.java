/*
 * Lists the locales the app can translate into as single-choice radio rows and pre-checks the one
 * that matches the current locale. Save applies the checked locale and closes the host activity,
 * while cancel only closes it. onAttach takes the locale manager from the host, which must be a
 * BaseActivity, and also takes an optional selection callback. onViewCreated uses both to fill the
 * adapter and the initial check. mCheckedLocale is shared by the initial selection, item taps and
 * the save button.
 */
package com.melneto.edp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;

import com.melneto.edp.EDPApp;
import com.melneto.edp.LocaleManager;
import com.melneto.edp.R;
import com.melneto.edp.api.response.ErrorResponse;
import com.melneto.edp.api.response.UserResponse;
import com.melneto.edp.ui.activities.BaseActivity;
import com.pelverio.request.ErrorListener;
import com.pelverio.request.Listener;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSelectionFragment extends ListFragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = "LanguageSelection";
    /**
     * Set in onAttach, which runs before onViewCreated reads it.
     */
    private LocaleManager mLocaleManager;
    private LanguageAdapter mLanguageAdapter;
    /**
     * The locale that save will apply. After a tap it may carry a filled-in country, so it can
     * differ from the adapter entry.
     */
    private Locale mCheckedLocale;
    /**
     * Null when the host does not implement the interface, so every use checks it first.
     */
    private onLanguageSelectedCallback mSelectedCallback;
    public interface onLanguageSelectedCallback {
        public void onLanguageSelected(Locale locale);
    }

    public static LanguageSelectionFragment newInstance() {
        return new LanguageSelectionFragment();
    }

    /**
     * Found in onCreateView; their click listeners are attached in onViewCreated.
     */
    private Button mButtonSave;
    private Button mButtonCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_select, container, false);
        mButtonSave = (Button) view.findViewById(R.id.button_save);
        mButtonCancel = (Button) view.findViewById(R.id.button_cancel);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(this);
        // Single-choice mode lets the ListView track the checked position, which getView reads to
        // set each radio button.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ArrayList<Locale> locales = mLocaleManager.getTranslatableLocales();
        Locale current = mLocaleManager.getCurrentLocale();

        // The closest translatable match for the current locale; it may be null, and then the
        // callback is skipped.
        mCheckedLocale = mLocaleManager.getTranslatedLocaleMatch(current);

        if (mCheckedLocale != null && mSelectedCallback != null) {
            mSelectedCallback.onLanguageSelected(mCheckedLocale);
        }

        mLanguageAdapter = new LanguageAdapter(getActivity());
        for(Locale locale : locales) {
            mLanguageAdapter.add(locale);
        }

        setListAdapter(mLanguageAdapter);

        // Uses the index in the locales list, which is in the same order as the adapter entries.
        getListView().setItemChecked(locales.indexOf(mCheckedLocale), true);


        mButtonSave.setOnClickListener(mSaveClickListener);
        mButtonCancel.setOnClickListener(mCancelClickListener);
    }

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The locale is applied locally before the server update, and the activity finishes at
            // once without waiting for the reply.
            mLocaleManager.setLocale(mCheckedLocale);

            EDPApp.getApi().updateLocale(new Listener<UserResponse>() {
                @Override
                public void onResponse(UserResponse response) {
                    super.onResponse(response);
                }
            }, new ErrorListener<ErrorResponse>() {
                @Override
                public void onErrorResponse(ErrorResponse errorObject) {
                    super.onErrorResponse(errorObject);
                }
            });

            getActivity().finish();
        }
    };
    
    /**
     * Closes the screen with no change; the initial callback to the host has already been sent.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // Any other host fails here, before the fragment can be used.
        if (!(activity instanceof BaseActivity)) {
            throw new IllegalStateException(
                    getClass().getSimpleName() + " can only be attached to activities extending " +
                    BaseActivity.class.getSimpleName() + " because the fragment needs to use the localeManager"
            );
        }

        // The locale manager is taken from the hosting base activity.
        mLocaleManager = ((BaseActivity) activity).getLocaleManager();

        // The callback is optional; without it, only a debug message is logged.
        if (activity instanceof onLanguageSelectedCallback) {
            mSelectedCallback = (onLanguageSelectedCallback) activity;
        } else {
            Log.d(TAG, activity.getClass().getSimpleName() + " should implement " + onLanguageSelectedCallback.class.getSimpleName() +
                    " to receive language selection callbacks!");
        }

        // The superclass is called last, after the fields are set.
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onItemClick will only be called when the user selects an item.
        getListView().setItemChecked(position, true);

        // A locale without a country takes the default country, falling back to US.
        Locale def = Locale.getDefault();
        mCheckedLocale = mLanguageAdapter.getItem(position);

        if (TextUtils.isEmpty(def.getCountry())) {
            def = new Locale(def.getLanguage(), "US");
        }

        // For example, with a device default of en_GB, picking a bare "de" gives de_GB. With a
        // bare "fr" device default, picking "es" gives es_US.
        if (TextUtils.isEmpty(mCheckedLocale.getCountry())) {
            mCheckedLocale = new Locale(mCheckedLocale.getLanguage(), def.getCountry());
        }

        // Redraws the rows so the radio buttons match the new checked position.
        mLanguageAdapter.notifyDataSetChanged();
    }

    private class LanguageAdapter extends ArrayAdapter<Locale>
    {
        public LanguageAdapter(Context context) {
            // Resource 0 is never used, because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the holder stored in their tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_language_list, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Locale locale = getItem(position);
            // Each language is named in its own language. For example, Spanish for Mexico becomes
            // "español", then "Español", then "Español, México" once a country name exists.
            String title = locale.getDisplayLanguage(locale);

            if (title.length() > 0) {
                title = title.substring(0, 1).toUpperCase(locale) + title.substring(1);
            }

            if (!TextUtils.isEmpty(locale.getDisplayCountry(locale))) {
                title+= ", " + locale.getDisplayCountry(locale);
            }

            viewHolder.radioButton.setText(title);
            // The checked state is read again on every bind, because a recycled row still holds
            // the previous row's state.
            viewHolder.radioButton.setChecked(getListView().isItemChecked(position));

            return convertView;
        }

        private class ViewHolder {
            RadioButton radioButton;

            public ViewHolder(View view) {
                radioButton = (RadioButton) view.findViewById(R.id.languageItemCheck);
            }
        }
    }
}

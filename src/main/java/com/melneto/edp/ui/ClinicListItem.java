/*
 * Shows one clinic as a list row and turns its call, directions and website buttons into view
 * intents. getView fills in the name and address. It then shows each button only when the clinic
 * field that button needs is non-empty, and makes this item that button's click listener. onClick
 * picks a URI by the clicked button's id and logs an analytics event tagged with view=list. It
 * then hands the URI to an ACTION_VIEW intent started from the button's context.
 */
package com.melneto.edp.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melneto.edp.EDPAnalytics;
import com.melneto.edp.R;
import com.melneto.edp.models.Clinic;

import java.util.HashMap;

public class ClinicListItem implements EDPListItem, View.OnClickListener {
    private Clinic mClinic;

    public ClinicListItem(Clinic clinic) {
        mClinic = clinic;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.CLINIC_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A recycled row is reused as it is, so every text and button state below is set again and
        // nothing from the clinic it showed before remains.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_clinic, null);

        TextView name = (TextView) view.findViewById(R.id.clinic_name);
        name.setText(mClinic.getName());

        TextView address = (TextView) view.findViewById(R.id.clinic_address);
        address.setText(mClinic.getFullAddress());

        View callButton = view.findViewById(R.id.button_call);
        // TextUtils.isEmpty treats null and "" alike, so a clinic without a phone number gets no
        // call button.
        if (TextUtils.isEmpty(mClinic.getPhone())) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);
        }

        View directionsButton = view.findViewById(R.id.button_directions);
        if (TextUtils.isEmpty(mClinic.getFullAddress())) {
            directionsButton.setVisibility(View.GONE);
        } else {
            directionsButton.setVisibility(View.VISIBLE);
            directionsButton.setOnClickListener(this);
        }

        View websiteButton = view.findViewById(R.id.button_website);
        if (TextUtils.isEmpty(mClinic.getMobileUrl())) {
            websiteButton.setVisibility(View.GONE);
        } else {
            websiteButton.setVisibility(View.VISIBLE);
            websiteButton.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for an id outside the three cases, and then no intent is started.
        Uri uri = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("view", "list");

        switch (v.getId()) {
            case R.id.button_call:
                if (!mClinic.getPhone().isEmpty()) {
                    EDPAnalytics.log("clinic_call", params);
                }

                // With ACTION_VIEW the tel: scheme opens the number in a dialer rather than
                // placing the call.
                uri = Uri.parse("tel:" + mClinic.getPhone());
                break;
            case R.id.button_directions:
                if (!mClinic.getFullAddress().isEmpty()) {
                    EDPAnalytics.log("clinic_get_directions", params);
                }

                // A geo URI at 0,0 with a q parameter asks a maps app to search for the address
                // text rather than open fixed coordinates. It is encoded so that a '#', '&' or '+'
                // stays part of the address.
                uri = Uri.parse("geo:0,0?q=" + Uri.encode(mClinic.getFullAddress()));
                break;
            case R.id.button_website:
                if (!mClinic.getMobileUrl().isEmpty()) {
                    EDPAnalytics.log("clinic_open_website", params);
                }

                // The mobile URL is used as given, so its own scheme decides which app opens it.
                uri = Uri.parse(mClinic.getMobileUrl());
                break;
        }

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            v.getContext().startActivity(intent);
        }
    }
}

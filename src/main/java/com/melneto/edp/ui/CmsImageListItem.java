/*
 * Shows a CMS image entry by loading its options source URL into an ImageView through the app's
 * shared Volley ImageLoader. The request container is kept as the view's tag, so rebinding a
 * recycled row can cancel the load it started for an earlier entry.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.melneto.edp.EDPApp;
import com.melneto.edp.R;
import com.melneto.edp.models.CmsPageContent;

public class CmsImageListItem implements EDPListItem {
    private CmsPageContent mPageContent;

    public CmsImageListItem(CmsPageContent pageContent) {
        mPageContent = pageContent;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.CMS_IMAGE_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_cms_image, null);

        ImageView cmsImage = (ImageView) view.findViewById(R.id.cms_image);
        // A recycled row drops the image and the pending request of the item it showed before.
        if (cmsImage.getTag() instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) cmsImage.getTag()).cancelRequest();
        }
        // Clearing the drawable keeps the previous entry's picture off screen until the new one
        // arrives.
        cmsImage.setImageDrawable(null);
        ImageLoader imageLoader = EDPApp.getImageLoader();
        // Volley's image listener is given 0 for both the default and the error image resource
        // ids.
        cmsImage.setTag(imageLoader.get(mPageContent.getOptions().getSourceUrl(), ImageLoader.getImageListener(cmsImage, 0, 0)));

        return view;
    }
}

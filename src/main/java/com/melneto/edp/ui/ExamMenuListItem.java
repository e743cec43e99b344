/*
 * Shows one exam type as a menu row with its title, optional next-date and overdue labels, and an
 * illustration picked from the exam type id. The row gets a ripple touch listener only when it is
 * first inflated; later binds on a recycled row just reset text, visibility and image.
 */
package com.melneto.edp.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melneto.edp.R;
import com.melneto.edp.models.Exam;

public class ExamMenuListItem implements EDPListItem {
    /**
     * Exam type ids that getImageResource maps to illustrations.
     */
    private static final int ID_SELF_EXAM = 0;
    private static final int ID_CLINIC_EXAM = 1;
    private static final int ID_MAMMOGRAM = 2;
    private Exam mExam;

    public ExamMenuListItem(Exam exam) {
        mExam = exam;
    }

    public Exam getExam() {
        return mExam;
    }

    @Override
    public int getViewType() {
        return ViewableArrayAdapter.RowType.EXAM_MENU_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_exam_menu, null);
            // The touch listener is attached only on first inflation, since a recycled row already
            // carries it.
            view.setOnTouchListener(new RippleDrawableTouchListener());
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView recommendation = (TextView) view.findViewById(R.id.recommendation);
        TextView overdue = (TextView) view.findViewById(R.id.overdue);
        ImageView image = (ImageView) view.findViewById(R.id.menu_image);
        ImageView overdueImage = (ImageView) view.findViewById(R.id.overdue_image);

        title.setText(mExam.getExamTypeLabel());

        // Each label is visible only when it is non-null; a recycled row hides what its last exam
        // showed.
        if (mExam.getNextDateLabel() != null) {
            recommendation.setText(mExam.getNextDateLabel());
            recommendation.setVisibility(View.VISIBLE);
        } else {
            recommendation.setVisibility(View.GONE);
        }

        // Only null hides the overdue label and its icon; an empty string still makes both
        // visible.
        if (mExam.getTimeOverdueLabel() != null) {
            overdue.setText(mExam.getTimeOverdueLabel());
            overdue.setVisibility(View.VISIBLE);
            overdueImage.setVisibility(View.VISIBLE);
        } else {
            overdue.setVisibility(View.GONE);
            overdueImage.setVisibility(View.GONE);
        }

        image.setImageResource(getImageResource());

        return view;
    }

    /**
     * Maps the exam's type id to its illustration. Any id other than the three constants leaves
     * the result at 0.
     */
    private int getImageResource() {
        int resource = 0;

        switch (mExam.getExamTypeId()) {
            case ID_SELF_EXAM:
                resource = R.drawable.self_breast_exam_illustration;
                break;
            case ID_CLINIC_EXAM:
                resource = R.drawable.clinical_breast_exam_illustration;
                break;
            case ID_MAMMOGRAM:
                resource = R.drawable.mammogram_illustration;
                break;
        }

        return resource;
    }
}

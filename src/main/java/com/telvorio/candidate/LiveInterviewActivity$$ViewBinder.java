/*
 * Binds the activity's interviewDate text view through ButterKnife: bind finds the required view
 * with id waiting_subtitle in the source and casts it to a TextView, and unbind sets the field
 * back to null.
 */
package com.telvorio.candidate;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.accelerate.R;

public class LiveInterviewActivity$$ViewBinder<T extends LiveInterviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.waiting_subtitle, "field 'interviewDate'");
    target.interviewDate = (TextView) finder.castView(view, R.id.waiting_subtitle, "field 'interviewDate'");
  }

  @Override public void unbind(T target) {
    target.interviewDate = null;
  }
}

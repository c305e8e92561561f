/*
 * ButterKnife view binder for PracticePlaybackActivity. It looks up three optional buttons and,
 * for each one found, attaches a debouncing click listener that calls continueSetup, submitAnswer
 * or reRecordAnswer on the target. Buttons missing from the layout are skipped. unbind does
 * nothing, so the listeners stay attached.
 */
package com.telvorio.candidate.baseactivities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.telvorio.accelerate.R;

public class PracticePlaybackActivity$$ViewBinder<T extends PracticePlaybackActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // PracticePlaybackActivity.continueSetup(); -- optional
    View view;
    // A null default is returned when the layout has no such view, so each button is wired only if
    // present.
    view = finder.findOptionalView(source, R.id.btnContinueSetup, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) { target.continueSetup(); }
      });
    }
    // PracticePlaybackActivity.submitAnswer(); -- optional
    view = finder.findOptionalView(source, R.id.btnSubmit, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) { target.submitAnswer(); }
      });
    }
    // PracticePlaybackActivity.reRecordAnswer(); -- optional
    view = finder.findOptionalView(source, R.id.btnReRecord, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) { target.reRecordAnswer(); }
      });
    }
  }

  @Override public void unbind(T target) { }
}

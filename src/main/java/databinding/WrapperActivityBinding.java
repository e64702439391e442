/*
 * Keeps a seek bar's maximum and progress in step with a playback view model's duration and
 * position, and exposes the web view and splash overlay found in the root view. Setting the model,
 * or a change to either observed field, marks the binding dirty and requests a rebind. The rebind
 * clears the flag and copies both current values into the seek bar.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import dk.alredor.webwrapper.R;
import dk.alredor.webwrapper.ui.wrapper.PlaybackViewModel;

public class WrapperActivityBinding extends ViewDataBinding {
  private static final int FIELD_POSITION = 0;

  private static final int FIELD_DURATION = 1;

  public final WebView mainWebView;

  public final FrameLayout splashOverlay;

  public final SeekBar seekBar;

  private PlaybackViewModel mViewModel;

  private boolean mDirty = true;

  public WrapperActivityBinding(DataBindingComponent component, View root) {
    // The 2 is the number of observed fields, one for each of FIELD_POSITION and FIELD_DURATION.
    super(component, root, 2);
    mainWebView = root.findViewById(R.id.mainWebView);
    splashOverlay = root.findViewById(R.id.splashOverlay);
    seekBar = root.findViewById(R.id.seekBar);
    setRootTag(root);
    invalidateAll();
  }

  public PlaybackViewModel getViewModel() {
    return mViewModel;
  }

  public void setViewModel(PlaybackViewModel viewModel) {
    mViewModel = viewModel;
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirty = true;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirty;
    }
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    synchronized (this) {
      mDirty = true;
    }
    return true;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirty = false;
    }
    PlaybackViewModel viewModel = mViewModel;
    ObservableInt position = viewModel == null ? null : viewModel.getPosition();
    ObservableInt duration = viewModel == null ? null : viewModel.getDuration();
    // Registering on every rebind drops the previous model's fields when the model changes, and it
    // makes later sets on the new ones reach onFieldChange.
    updateRegistration(FIELD_POSITION, position);
    updateRegistration(FIELD_DURATION, duration);
    // Max is set before progress because SeekBar clamps progress to its max. With the default max
    // of 100, a position of 110 set first would stay at 100 even after the max becomes 120.
    if (duration != null) {
      seekBar.setMax(duration.get());
    }
    if (position != null) {
      seekBar.setProgress(position.get());
    }
  }
}

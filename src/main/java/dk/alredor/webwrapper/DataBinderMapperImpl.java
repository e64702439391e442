/*
 * Generated data binding mapper for the single wrapper_activity layout. It turns the public layout
 * resource id into an internal constant, checks the root view's tag, and builds
 * WrapperActivityBinding. It also chains to the base adapters mapper through collectDependencies.
 */
package dk.alredor.webwrapper;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.WrapperActivityBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_WRAPPERACTIVITY = 1;

  /**
   * Sized for one entry. Layout ids that are absent read as 0, which the getDataBinder methods
   * treat as not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.wrapper_activity, LAYOUT_WRAPPERACTIVITY);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

   @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: an unknown layoutId gives 0, the check below fails, and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_WRAPPERACTIVITY: {
          // The tag must match exactly. Any other non-null tag throws, and a null tag throws
          // earlier.
          if("layout/wrapper_activity_0".equals(tag)) {
            return new WrapperActivityBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for wrapper_activity is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case is listed here, so after the tag check this method returns null for every layout.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // This maps the other way from the lookup table. Any other tag gives 0.
    return "layout/wrapper_activity_0".equals(tag) ? R.layout.wrapper_activity : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}

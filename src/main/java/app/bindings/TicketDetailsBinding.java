/*
 * Gives the alert details screen typed references to its 25 views that carry ids: twelve
 * description and value text pairs plus the bottom navigation bar. A static id-to-slot table
 * drives mapBindings, which fills an array from the inflated tree, and the private constructor
 * casts every slot into its field. The table, the slot count and the casts must therefore agree.
 * With no variables, the rebind requested at the end runs an empty executeBindings.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignitionpro.android.R;

/**
 * Binding of the alert details screen (screen_alert_details). The layout has no variables, so
 * there is nothing to bind.
 */
public class TicketDetailsBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  /**
   * Each description view takes an odd slot and its value view the next even one, from ticket at 1
   * and 2 up to ackat at 23 and 24.
   */
  @NonNull
  public final TextView ticketDesc;

  @NonNull
  public final TextView ticketValue;

  @NonNull
  public final TextView typeDesc;

  @NonNull
  public final TextView typeValue;

  @NonNull
  public final TextView eventDesc;

  @NonNull
  public final TextView eventValue;

  @NonNull
  public final TextView compDesc;

  @NonNull
  public final TextView compValue;

  @NonNull
  public final TextView groupDesc;

  @NonNull
  public final TextView groupValue;

  @NonNull
  public final TextView descDesc;

  @NonNull
  public final TextView descValue;

  @NonNull
  public final TextView packageDesc;

  @NonNull
  public final TextView packageValue;

  @NonNull
  public final TextView generatedDesc;

  @NonNull
  public final TextView generatedValue;

  @NonNull
  public final TextView returnedDesc;

  @NonNull
  public final TextView returnedValue;

  @NonNull
  public final TextView returnedDateDesc;

  @NonNull
  public final TextView returnedDateValue;

  @NonNull
  public final TextView ackbyDesc;

  @NonNull
  public final TextView ackbyValue;

  @NonNull
  public final TextView ackatDesc;

  @NonNull
  public final TextView ackatValue;

  /**
   * Slot 25 is the last one; the constructor asks mapBindings for 26 slots so that index 25 fits
   * after the root at 0.
   */
  @NonNull
  public final BottomNavigationView bottomNavigation;

  public TicketDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Slot 0 is the root, slots 1 to 25 the views found by id in the order of the fields.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 26, null, sViewsWithIds));
  }

  private TicketDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 0 is the number of local observable fields, and there are none.
    super(bindingComponent, root, 0);
    // The casts follow slot order; if the layout gives one of these ids a view that is not a
    // TextView, construction throws ClassCastException.
    this.ticketDesc = (TextView) bindings[1];
    this.ticketValue = (TextView) bindings[2];
    this.typeDesc = (TextView) bindings[3];
    this.typeValue = (TextView) bindings[4];
    this.eventDesc = (TextView) bindings[5];
    this.eventValue = (TextView) bindings[6];
    this.compDesc = (TextView) bindings[7];
    this.compValue = (TextView) bindings[8];
    this.groupDesc = (TextView) bindings[9];
    this.groupValue = (TextView) bindings[10];
    this.descDesc = (TextView) bindings[11];
    this.descValue = (TextView) bindings[12];
    this.packageDesc = (TextView) bindings[13];
    this.packageValue = (TextView) bindings[14];
    this.generatedDesc = (TextView) bindings[15];
    this.generatedValue = (TextView) bindings[16];
    this.returnedDesc = (TextView) bindings[17];
    this.returnedValue = (TextView) bindings[18];
    this.returnedDateDesc = (TextView) bindings[19];
    this.returnedDateValue = (TextView) bindings[20];
    this.ackbyDesc = (TextView) bindings[21];
    this.ackbyValue = (TextView) bindings[22];
    this.ackatDesc = (TextView) bindings[23];
    this.ackatValue = (TextView) bindings[24];
    this.bottomNavigation = (BottomNavigationView) bindings[25];
    ((View) bindings[0]).setTag((Object) null);
    // This attaches the binding to the root so it can be looked up from the view, after the layout
    // tag there was cleared.
    this.setRootTag(root);
    // Calls requestRebind, which schedules the empty executeBindings.
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public void invalidateAll() {
    this.requestRebind();
  }

  static {
    // Runs once at class load, before any constructor, and fills tmpSparse completely before
    // storing it in the final field.
    SparseIntArray tmpSparse = new SparseIntArray();
    tmpSparse.put(R.id.ticketDesc, 1);
    tmpSparse.put(R.id.ticketValue, 2);
    tmpSparse.put(R.id.typeDesc, 3);
    tmpSparse.put(R.id.typeValue, 4);
    tmpSparse.put(R.id.eventDesc, 5);
    tmpSparse.put(R.id.eventValue, 6);
    tmpSparse.put(R.id.compDesc, 7);
    tmpSparse.put(R.id.compValue, 8);
    tmpSparse.put(R.id.groupDesc, 9);
    tmpSparse.put(R.id.groupValue, 10);
    tmpSparse.put(R.id.descDesc, 11);
    tmpSparse.put(R.id.descValue, 12);
    tmpSparse.put(R.id.packageDesc, 13);
    tmpSparse.put(R.id.packageValue, 14);
    tmpSparse.put(R.id.generatedDesc, 15);
    tmpSparse.put(R.id.generatedValue, 16);
    tmpSparse.put(R.id.returnedDesc, 17);
    tmpSparse.put(R.id.returnedValue, 18);
    tmpSparse.put(R.id.returnedDateDesc, 19);
    tmpSparse.put(R.id.returnedDateValue, 20);
    tmpSparse.put(R.id.ackbyDesc, 21);
    tmpSparse.put(R.id.ackbyValue, 22);
    tmpSparse.put(R.id.ackatDesc, 23);
    tmpSparse.put(R.id.ackatValue, 24);
    // When adding a view, give it the next slot here, add its cast in the private constructor and
    // raise the count passed to mapBindings by one.
    tmpSparse.put(R.id.bottomNavigation, 25);
    sViewsWithIds = tmpSparse;
  }
}

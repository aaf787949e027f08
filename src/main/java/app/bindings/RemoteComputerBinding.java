/*
 * Gives the computer details screen typed references to the 23 views of its layout that carry ids,
 * so screen code can use them without looking them up. The static table maps each view id to a
 * slot, and the public constructor passes it to mapBindings, which walks the inflated tree and
 * fills an array by slot. The private constructor then casts each slot into its field, clears the
 * root's layout tag and attaches the binding to the root. It ends by requesting a rebind, which
 * has nothing to run.
 */
package app.bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignitionpro.android.R;

/**
 * Binding of the computer details screen (screen_host_details). The layout has no variables, so
 * there is nothing to bind.
 */
public class RemoteComputerBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  /**
   * Label and value views sit in pairs in consecutive slots, label first: host name 1 and 2,
   * status 3 and 4, IP 5 and 6, last online 7 and 8, last used 9 and 10, service type 11 and 12,
   * license expiry 13 and 14.
   */
  @NonNull
  public final TextView hostNameLabel;

  @NonNull
  public final TextView hostNameValue;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView statusValue;

  @NonNull
  public final TextView ipLabel;

  @NonNull
  public final TextView ipValue;

  @NonNull
  public final TextView lastOnlineLabel;

  @NonNull
  public final TextView lastOnlineValue;

  @NonNull
  public final TextView lastUsedLabel;

  @NonNull
  public final TextView lastUsedValue;

  @NonNull
  public final TextView serviceTypeLabel;

  @NonNull
  public final TextView serviceTypeValue;

  @NonNull
  public final TextView licenseExpiresLabel;

  @NonNull
  public final TextView licenseExpiresValue;

  @NonNull
  public final TextView credentialsStatus;

  @NonNull
  public final Button clearCredentialsButton;

  @NonNull
  public final TextView noteLabel;

  @NonNull
  public final TextView noteText;

  /**
   * This is the only ImageView here; each cast must match the class the layout gives that id, or
   * construction throws ClassCastException.
   */
  @NonNull
  public final ImageView noteEditButton;

  @NonNull
  public final TextView actionsTitle;

  @NonNull
  public final LinearLayout actionsContainer;

  @NonNull
  public final Button hostSessionButton;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  /**
   * The count 24 is the highest slot index, 23, plus one for the root at 0, so adding a view means
   * raising this count along with the table.
   */
  public RemoteComputerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Slot 0 is the root, slots 1 to 23 the views found by id in the order of the fields.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 24, null, sViewsWithIds));
  }

  private RemoteComputerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.hostNameLabel = (TextView) bindings[1];
    this.hostNameValue = (TextView) bindings[2];
    this.statusLabel = (TextView) bindings[3];
    this.statusValue = (TextView) bindings[4];
    this.ipLabel = (TextView) bindings[5];
    this.ipValue = (TextView) bindings[6];
    this.lastOnlineLabel = (TextView) bindings[7];
    this.lastOnlineValue = (TextView) bindings[8];
    this.lastUsedLabel = (TextView) bindings[9];
    this.lastUsedValue = (TextView) bindings[10];
    this.serviceTypeLabel = (TextView) bindings[11];
    this.serviceTypeValue = (TextView) bindings[12];
    this.licenseExpiresLabel = (TextView) bindings[13];
    this.licenseExpiresValue = (TextView) bindings[14];
    this.credentialsStatus = (TextView) bindings[15];
    this.clearCredentialsButton = (Button) bindings[16];
    this.noteLabel = (TextView) bindings[17];
    this.noteText = (TextView) bindings[18];
    this.noteEditButton = (ImageView) bindings[19];
    this.actionsTitle = (TextView) bindings[20];
    this.actionsContainer = (LinearLayout) bindings[21];
    this.hostSessionButton = (Button) bindings[22];
    this.bottomNavigation = (BottomNavigationView) bindings[23];
    ((View) bindings[0]).setTag((Object) null);
    // The line above cleared the root's layout tag; setRootTag now attaches this binding to the
    // root so it can be found again from the view.
    this.setRootTag(root);
    // Calls requestRebind, which schedules executeBindings, an empty method here.
    this.invalidateAll();
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    // Nothing is ever pending, since no variable exists to change.
    return false;
  }

  @Override
  public void invalidateAll() {
    this.requestRebind();
  }

  static {
    // SparseIntArray.put replaces the slot of an id that is already present, so each id and each
    // slot number must appear once, or a field would get another view.
    SparseIntArray tmpSparse = new SparseIntArray();
    tmpSparse.put(R.id.hostNameLabel, 1);
    tmpSparse.put(R.id.hostNameValue, 2);
    tmpSparse.put(R.id.statusLabel, 3);
    tmpSparse.put(R.id.statusValue, 4);
    tmpSparse.put(R.id.ipLabel, 5);
    tmpSparse.put(R.id.ipValue, 6);
    tmpSparse.put(R.id.lastOnlineLabel, 7);
    tmpSparse.put(R.id.lastOnlineValue, 8);
    tmpSparse.put(R.id.lastUsedLabel, 9);
    tmpSparse.put(R.id.lastUsedValue, 10);
    tmpSparse.put(R.id.serviceTypeLabel, 11);
    tmpSparse.put(R.id.serviceTypeValue, 12);
    tmpSparse.put(R.id.licenseExpiresLabel, 13);
    tmpSparse.put(R.id.licenseExpiresValue, 14);
    tmpSparse.put(R.id.credentialsStatus, 15);
    tmpSparse.put(R.id.clearCredentialsButton, 16);
    tmpSparse.put(R.id.noteLabel, 17);
    tmpSparse.put(R.id.noteText, 18);
    tmpSparse.put(R.id.noteEditButton, 19);
    tmpSparse.put(R.id.actionsTitle, 20);
    tmpSparse.put(R.id.actionsContainer, 21);
    tmpSparse.put(R.id.hostSessionButton, 22);
    tmpSparse.put(R.id.bottomNavigation, 23);
    sViewsWithIds = tmpSparse;
  }
}

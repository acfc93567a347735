/*
 * Empty ViewModel with no state or behavior of its own.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import androidx.lifecycle.ViewModel;

public class ResetAlertFragmentViewModel extends ViewModel {
}

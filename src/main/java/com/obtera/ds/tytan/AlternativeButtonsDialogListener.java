/*
 * Marker type passed to and stored by AlternativeButtonsDialog; it declares no methods.
 */
package com.obtera.ds.tytan;

public interface AlternativeButtonsDialogListener {
}

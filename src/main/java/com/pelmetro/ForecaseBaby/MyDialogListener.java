/*
 * Callback the activity implements to receive a chosen result path.
 */
package com.pelmetro.ForecaseBaby;

public interface MyDialogListener{  
    void OnOkClick(String result);  
}

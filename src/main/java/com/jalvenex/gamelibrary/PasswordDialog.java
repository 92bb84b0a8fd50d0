/*
 * Modal prompt that compares the typed text with a stored password and reports the outcome to a
 * listener. OK tests for an exact string match and calls onPassword with the outcome, showing a
 * toast on a mismatch; Cancel calls onCancel. Both buttons then dismiss the dialog, and since it
 * cannot be cancelled, the listener hears about every close made with a button.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasswordDialog extends Dialog{

    private String password;
    private OnPasswordDialogListener listener;
    private Button cancelButton;
    private Button okButton;
    private EditText passwordEditText;

    public PasswordDialog(final String password, final OnPasswordDialogListener listener, Context context) {
        super(context);
        this.setContentView(R.layout.dialog_password);
        this.password = password;
        this.listener = listener;

        // Without this, the back key could close the dialog with no listener call.
        this.setCancelable(false);
        this.setTitle("Password");

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison uses the current password, so a later setPassword counts.
                if(passwordEditText.getText().toString().equals(PasswordDialog.this.password)){
                    PasswordDialog.this.listener.onPassword(true);
                } else {
                    Toast.makeText(getContext(), "Invalid password",
                            Toast.LENGTH_SHORT).show();
                    PasswordDialog.this.listener.onPassword(false);

                }
                PasswordDialog.this.dismiss();
            }
        });
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordDialog.this.listener.onCancel();
                PasswordDialog.this.dismiss();

            }
        });

        // The field is assigned after the listeners are attached; the OK handler reads it only
        // when clicked, after the constructor has finished.
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public OnPasswordDialogListener getListener() {
        return listener;
    }

    public void setListener(OnPasswordDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onPassword receives false on a mismatch, and onCancel is called only by the Cancel button.
     */
    public interface OnPasswordDialogListener {

        public void onPassword(boolean correct);
        public void onCancel();


    }
}

/*
 * Shows a settings screen with two rows, greetings and PIN, each titled through the
 * android.R.id.title view inside it. Tapping greetings opens GreetingsActivity; tapping PIN opens
 * CreatePinActivity with the CHANGE_PIN extra set to true. The PIN row and its title are enabled
 * only when Account reports an existing, activated account.
 */
package com.valsaro.vvm.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.activity.setup.CreatePinActivity;

public class GreetingsAndPinActivity extends BaseVVMServiceProfileRetryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.greetings_and_pin_activity);

        View greetings = findViewById(R.id.greetings);
        View pin = findViewById(R.id.pin);

        TextView greetingsTextView = (TextView) greetings.findViewById(android.R.id.title);
        TextView pinTextView = (TextView) pin.findViewById(android.R.id.title);

        greetingsTextView.setText(getString(R.string.vvm_greetings_and_pin_greetings));
        pinTextView.setText(getString(R.string.vvm_greetings_and_pin_pin));

        InstrumentationCallbacks.setOnClickListenerCalled(greetings, v -> startActivity(new Intent(GreetingsAndPinActivity.this, GreetingsActivity.class)));
        InstrumentationCallbacks.setOnClickListenerCalled(pin, v -> {
            Intent changePinIntent = new Intent(GreetingsAndPinActivity.this, CreatePinActivity.class)
                    .putExtra("com.valsaro.vvm.intent.extra.CHANGE_PIN", true);
            startActivity(changePinIntent);

        });

        // Evaluated once per creation; a disabled view delivers no clicks, so the PIN listener
        // cannot fire without an activated account.
        boolean isAccountExists = Account.isAccountExistsAndActivated(this);
        pinTextView.setEnabled(isAccountExists);
        pin.setEnabled(isAccountExists);
    }

}
